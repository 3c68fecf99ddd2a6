/*
 * Draws the cell as a button that is enabled and labelled "Photo" only when the value equals
 * "Photo" exactly. Any other value gives a blank, disabled button. One instance is reused for
 * every cell, so both text and enabled state are set on each call.
 */
package com.velmerix.gui.components;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class PhotoButtonRenderer extends JButton implements TableCellRenderer {
    public PhotoButtonRenderer() {
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        if (value != null && value.equals("Photo")) {
            setText("Photo");
            setEnabled(true);
        } else {
            setText("");
            setEnabled(false);
        }
        return this;
    }
}
