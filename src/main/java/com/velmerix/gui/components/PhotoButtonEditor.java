/*
 * Turns a table cell into a button labelled with the cell value, or "Photo" when that value is
 * null. Clicking a button labelled "Photo" ends the edit and opens that row's parts photo page in
 * the desktop browser. The page address is built from SearchState.portalUrl. The row's column-0
 * value must be a String[] whose third element is the inventory id; any other value opens nothing.
 */
package com.velmerix.gui.components;

import com.velmerix.SearchState;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;

public class PhotoButtonEditor extends DefaultCellEditor {
    private JButton button;
    private String value;
    private boolean isEditing;
    private JTable table;

    public PhotoButtonEditor(JCheckBox checkBox, JTable table) {
        super(checkBox);
        this.table = table;
        button = new JButton();
        button.setOpaque(true);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("Photo".equalsIgnoreCase(((JButton) e.getSource()).getText())) {
                    // The editing row is read before fireEditingStopped, because once the edit
                    // stops the table reports no editing row (-1).
                    int row = table.getEditingRow();
                    fireEditingStopped();
                    Object rowVal = table.getValueAt(row, 0);
                    if (rowVal instanceof String[]) {
                        String[] arr = (String[]) rowVal;
                        String inventoryId = arr[2];
                        String link = SearchState.portalUrl + "/parts-photo?inventoryId=" + inventoryId;
                        try {
                            Desktop.getDesktop().browse(new URI(link));
                        } catch (IOException | URISyntaxException e1) {
                            // A browser failure is only printed; the edit has already ended.
                            e1.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // A null value shows "Photo", so the click handler still acts on an empty cell.
        this.value = (value == null) ? "Photo" : value.toString();
        button.setText(this.value);
        isEditing = true;
        return button;
    }

    @Override
    public Object getCellEditorValue() {
        isEditing = false;
        return value;
    }

    @Override
    public boolean stopCellEditing() {
        isEditing = false;
        return super.stopCellEditing();
    }

    @Override
    protected void fireEditingStopped() {
        super.fireEditingStopped();
    }
}
