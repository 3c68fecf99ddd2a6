/*
 * Edits a process type cell through a combo box of three full type names and returns the chosen
 * ProcessType as the cell value. Choosing Include on a line with a quantity label shows a warning
 * when ordered has reached original. The table and view row from the last
 * getTableCellEditorComponent call are kept for that check, so the warning works only after an
 * edit has started.
 */
package com.velmerix.gui.components;

import com.velmerix.gui.estimate.LineItemTableModel;
import com.velmerix.ui.ProcessType;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Editor for process type cell
 *
 */
public class ProcessTypeCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
    private ProcessType processType;
    /**
     * The combo box offers only these three types, in this order.
     */
    private List<ProcessType> pTypes = List.of(ProcessType.Include, ProcessType.Not_To_Order,
                                                 ProcessType.Not_To_Change);
    private JTable table;
    private int row;
    private boolean isEditing = false;

    @Override
    public Object getCellEditorValue() {
        return processType;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {
        this.table = table;
        this.row = row;
        this.isEditing = true;
        // processType persists between edits, so a value that is not a ProcessType keeps the
        // previous selection.
        if(value instanceof ProcessType)
            processType = (ProcessType) value;

        JComboBox comboBox = new JComboBox<>();
        for(ProcessType type: pTypes){
            comboBox.addItem(type.getFullName());
        }

        if (processType != null) {
            comboBox.setSelectedItem(processType.getFullName());
        }
        comboBox.addActionListener(this);
        isEditing = false;
        return comboBox;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (isEditing) return;
        ProcessType selected = ProcessType.getTypeByFullName((String)((JComboBox)e.getSource()).getSelectedItem());
        if(selected != null) {
            processType = selected;
            if (selected == ProcessType.Include && table != null) {
                LineItemTableModel model = (LineItemTableModel) table.getModel();
                // The stored row is a view index, and converting it finds the right model row
                // under sorting or filtering.
                int modelRow = table.convertRowIndexToModel(row);
                Integer lineId = (Integer) model.getValueAt(modelRow, 1);
                String qtyLabel = model.getQtyLabels().get(lineId);
                if (qtyLabel != null) {
                    try {
                        // The label is read as "original - ordered = ...". Example: "3 - 3 = 0"
                        // gives original 3 and ordered 3, so the warning shows. A label that does
                        // not parse is skipped without a message.
                        String storeN = qtyLabel.split(" = ")[0];
                        String[] parts = storeN.split(" - ");
                        int original = Integer.parseInt(parts[0].trim());
                        int ordered = Integer.parseInt(parts[1].trim());
                        if (ordered >= original) {
                            JOptionPane.showMessageDialog(null, String.format("Warning: You have already ordered all of this item (Ordered: %d, Original: %d).", ordered, original), "Warning", JOptionPane.WARNING_MESSAGE);
                        }
                    } catch (Exception ignored) {}
                }
            }
        }
    }
}
