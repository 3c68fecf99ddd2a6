/*
 * Table renderer that shows a Number right-aligned with thousands grouping and exactly two
 * decimals.
 */
package com.velmerix.gui.components;

import java.awt.Component;
import java.text.DecimalFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class DecimalCellRenderer extends DefaultTableCellRenderer {

    private static final DecimalFormat amountFormat = new DecimalFormat("#,##0.00");
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The value must be a Number; for example 1234.5 becomes "1,234.50", and the default
        // renderer then paints that text.
        String val = amountFormat.format((Number)value);
        setHorizontalAlignment(SwingConstants.RIGHT);
        return super.getTableCellRendererComponent(table, val, isSelected, hasFocus, row, column);
    }

    
}
