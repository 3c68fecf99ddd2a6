/*
 * Table renderer that draws a String[] cell as a vertical list, one label per entry, laid out with
 * the alignment set by setAlignment.
 */
package com.velmerix.gui.components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class ListTableCellRenderer extends JList<String> implements TableCellRenderer {

    /**
     * A SwingConstants value; 0 is SwingConstants.CENTER, so labels are centred until setAlignment
     * is called.
     */
    private int alignment = 0;
    
    public ListTableCellRenderer() {
        super();
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value instanceof String[] s) {
            setListData(s);
            // Leaves 10 pixels above the first entry, while each label adds 5 pixels below itself.
            setBorder(new EmptyBorder(10, 0, 0, 0));
            setCellRenderer((JList<? extends String> list, String value2, int index, boolean isSelected2, boolean cellHasFocus) -> {
                JLabel label = new JLabel(value2);
                // The field is read each time a label is built, so a later setAlignment changes
                // the next render.
                label.setHorizontalAlignment(alignment);
                label.setBorder(new EmptyBorder(0,0,5,0));
                return label;
            });
        }
        // Selected rows use the look-and-feel table selection colour; all others are white.
        setBackground(isSelected ? UIManager.getColor("Table.selectionBackground") : Color.WHITE);
        return this;
    }

    public void setAlignment(int align) {
        alignment = align;
    }
    
}
