package com.velmerix.gui.estimate;

import com.velmerix.estimate.Estimation;
import com.velmerix.parts.PartsType;

import java.util.List;

import javax.swing.JTable;

/**
 * The parts lines of the open estimate, as the toolbar and the invoice dialogs see them.
 */
public interface OrderLinesView {

    /**
     * Shows only the lines of these parts types.
     */
    void setPartsTypes(List<PartsType> partsTypes);

    /**
     * Applies the discount to the selected parts types.
     */
    void setDiscount(Double discount);

    /**
     * Restores the original lines.
     */
    void refreshView();

    /**
     * Commits the changes and pushes the estimate to the trader folders.
     *
     * @return false when the changes could not be committed
     */
    boolean applyReadOnly(boolean readOnly);

    /**
     * Drops all changes.
     */
    void clearSelection();

    /**
     * Exports the lines of the estimate as a PDF.
     */
    void applySettings(Estimation estimation);

    /**
     * Reloads the lines from the estimate files.
     */
    void reloadData();

    /**
     * @return the estimate shown
     */
    Estimation getSettings();

    /**
     * Records an issued invoice on a line.
     */
    void addLine(Integer lineNum, Long inventoryId, int qty, boolean vendor, Long invoiceNumber);

    LineItemTableModel getModel();

    JTable getTable();
}
