/*
 * Table cell editor for decimal numbers. Numeric values open in the default locale with exactly
 * two decimals, and committing parses the text back to a Double or null. Text that does not parse
 * entirely keeps the editor open, because getCellEditorValue throws and stopCellEditing turns that
 * into false.
 */
package com.velmerix.gui.components;

import java.awt.Component;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

import javax.swing.DefaultCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class NumberCellEditor extends DefaultCellEditor {
    
    public NumberCellEditor() {
        super(new JFormattedTextField());
    }
    
    @Override
    public Component getTableCellEditorComponent(
        JTable table,
        Object value,
        boolean isSelected,
        int vRow,
        int vCol) {

        // The parent fills the field from value; non-Number values keep the field's own
        // formatting.
        JFormattedTextField c = (JFormattedTextField)super.getTableCellEditorComponent(table, value, isSelected, vRow, vCol);

        if (value instanceof Number) {
            // At least one integer digit and two fraction digits, so 5 shows as 5.00 and 0.5 as
            // 0.50 in a locale using a point.
            NumberFormat f = NumberFormat.getInstance(Locale.getDefault());
            f.setMaximumFractionDigits(2);
            f.setMinimumFractionDigits(2);
            f.setMinimumIntegerDigits(1);
            c.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(f)));
            c.setHorizontalAlignment(SwingConstants.RIGHT);
            c.setValue(value);
        }

        return c;
    }

    @Override
    public boolean stopCellEditing() {
        try {
            // Parses purely as a check: a RuntimeException here means bad text, and returning
            // false keeps the cell in edit mode.
            getCellEditorValue();
            return super.stopCellEditing();
         } catch (Exception e) {
            return false;
        }
    }

    @Override
    public Object getCellEditorValue() {
        // The parent returns the text field's current text.
        String input = (String) super.getCellEditorValue();
        if (input == null) {
            return null;
        }
        // Blank text commits as null rather than zero.
        if (input.length() == 0) {
            return null;
        }
        try {
            ParsePosition pp = new ParsePosition(0);
            Number number = NumberFormat.getInstance().parse(input, pp);
            // The whole string must be consumed: "12.5x" stops at index 4 of 5 and fails, and text
            // with no number stays at 0, which fails before the null result is used.
            if (pp.getIndex() != input.length()) {
               throw new ParseException("parsing incomplete", pp.getIndex());
            }
            return number.doubleValue();
        } catch (ParseException e) {
           throw new RuntimeException(e);
        }
    }    
    
}
