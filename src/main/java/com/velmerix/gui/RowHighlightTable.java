/*
 * A JTable that colours each row's background from its estimate: grey when adjusted, white
 * otherwise, leaving selected rows to the renderer.
 */
package com.velmerix.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class RowHighlightTable extends JTable {
    private EstimateTableModel model;
    public RowHighlightTable(EstimateTableModel model) {
        super(model);
        this.model = model;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component ret = super.prepareRenderer(renderer, row, column);
        // a processed row is grey, another white; a selected row keeps the renderer's selection colour
        if (model.getEstimate(row).isAdjusted() && !isRowSelected(row)) {
            ret.setBackground(Color.lightGray);
        } else if (!isRowSelected(row)) {
            // White has to be set explicitly because the renderer component is shared between rows
            // and would otherwise keep the grey from an earlier row.
            ret.setBackground(Color.WHITE);
        }

        return ret;
    }
}
