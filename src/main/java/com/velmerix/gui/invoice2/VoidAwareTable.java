/*
 * Paints voided invoice rows light gray and all others white, reading the voided flag from the
 * InvoiceTableModel the table was built with.
 */
package com.velmerix.gui.invoice2;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class VoidAwareTable extends JTable {
    private final InvoiceTableModel model;

    public VoidAwareTable(InvoiceTableModel model) {
        super(model);
        this.model = model;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        // The view row goes straight to the model, so rows must stay in model order.
        if (model.getInvoice(row).isVoided()) {
            c.setBackground(Color.lightGray);
        } else {
            c.setBackground(Color.WHITE);
        }
        return super.prepareRenderer(renderer, row, column);
    }
}
