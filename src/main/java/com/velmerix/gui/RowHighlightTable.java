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
        if (model.getEstimate(row).isAdjusted()) {
            ret.setBackground(Color.lightGray);
        } else {
            ret.setBackground(Color.WHITE);
        }


        return super.prepareRenderer(renderer, row, column);
    }
}
