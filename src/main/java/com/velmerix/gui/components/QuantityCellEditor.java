/*
 * Edits a quantity cell with a combo box of the numbers 1 up to a maximum. It warns when the
 * chosen number is larger than a labelled line still lets be ordered. The single combo box is
 * refilled on each edit. Its listener, added once in the constructor, uses the table and row saved
 * by the last edit.
 */
package com.velmerix.gui.components;

import com.velmerix.gui.estimate.LineItemTableModel;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Editor for quantity cell
 *
 */
public class QuantityCellEditor extends AbstractCellEditor implements TableCellEditor {
    private final JComboBox<Integer> comboBox;
    private boolean isEditing = false;
    private JTable table;
    private int row;
    private final LineItemTableModel model;

    public QuantityCellEditor(LineItemTableModel model) {
        this.model = model;
        comboBox = new JComboBox<>();
        comboBox.addActionListener(e -> {
            // Refilling and preselecting the combo box fire action events. isEditing is true while
            // that happens, so only user choices are checked.
            if (isEditing) return;
            Integer selected = (Integer) comboBox.getSelectedItem();
            if (selected != null && table != null) {
                int modelRow = table.convertRowIndexToModel(row);
                Integer lineId = (Integer) model.getValueAt(modelRow, 1);
                String qtyLabel = model.getQtyLabels().get(lineId);
                if (qtyLabel != null) {
                    try {
                        String storeN = qtyLabel.split(" = ")[0];
                        String[] parts = storeN.split(" - ");
                        int original = Integer.parseInt(parts[0].trim());
                        int ordered = Integer.parseInt(parts[1].trim());
                        // Example: label "5 - 2 = 3" gives original 5, ordered 2 and orderable 3.
                        // Choosing 4 shows the warning; choosing 3 does not.
                        int orderable = original - ordered;
                        if (selected > orderable) {
                            JOptionPane.showMessageDialog(null, String.format("Warning: You have already ordered some of this item (Ordered: %d, Original: %d, Remaining orderable: %d).", ordered, original, orderable), "Warning", JOptionPane.WARNING_MESSAGE);
                        }
                    } catch (Exception ignored) {}
                }
            }
        });
    }
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        this.table = table;
        this.row = row;
        this.isEditing = true;
        comboBox.removeAllItems();
        Integer lineId = (Integer) table.getValueAt(row, 1);
        String qtyLabel = model.getQtyLabels().get(lineId);
        // Without a label, the line item's quantity is the upper bound. With one, the number
        // before " - " is the bound, and a label that does not parse limits the choice to 1.
        int max = model.getLineItem(lineId).getQty();
        if (qtyLabel != null) {
            try {
                String storeN = qtyLabel.split(" - ")[0].trim();
                max = Integer.parseInt(storeN);
            } catch (Exception ignored) { max = 1; }
        }
        for (int i = 1; i <= max; i++) {
            comboBox.addItem(i);
        }
        // A non-numeric value preselects 1. A value above max is not in the list, so the first
        // entry, 1, stays selected.
        int current = value instanceof Number ? ((Number) value).intValue() : 1;
        comboBox.setSelectedItem(current);
        isEditing = false;
        return comboBox;
    }

    @Override
    public Object getCellEditorValue() {
        return comboBox.getSelectedItem();
    }

}
