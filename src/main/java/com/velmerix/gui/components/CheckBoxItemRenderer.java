/*
 * Draws each row of a CheckComboBox with one shared JCheckBox whose text and tick come from the
 * row's CheckComboItem; CheckComboBox reads and sets this same box when a row is toggled.
 */
package com.velmerix.gui.components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class CheckBoxItemRenderer implements ListCellRenderer {
    
    JCheckBox checkBox;
    
    public CheckBoxItemRenderer() {
        checkBox = new JCheckBox();
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus) {
        CheckComboItem item = (CheckComboItem)value;
        checkBox.setText(item.itemId);
        checkBox.setSelected(item.state);
        // A highlighted row is drawn white on red, and any other row black on white.
        checkBox.setBackground(isSelected ? Color.red : Color.white);
        checkBox.setForeground(isSelected ? Color.white : Color.black);
        return checkBox;
    }

}
