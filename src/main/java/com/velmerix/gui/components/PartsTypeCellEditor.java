/*
 * Edits a parts type cell that holds a description string. Each edit builds a new combo box of
 * every description in the supplied list and tracks the chosen PartsType, looked up by its
 * description. The chosen type's description is handed back as the cell value.
 */
package com.velmerix.gui.components;

import com.velmerix.parts.PartsType;
import com.velmerix.parts.PartsTypeHelper;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class PartsTypeCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener{
	private PartsType partsType;
	private List<PartsType> partsTypes;

	public PartsTypeCellEditor(List<PartsType> partsTypes){
		super();
		this.partsTypes = partsTypes;
	}

	@Override
	public Object getCellEditorValue() {
		return partsType.getDesc();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		// The cell text is mapped back to a PartsType so getCellEditorValue has a value even when
		// the user never changes the selection.
		this.partsType = PartsTypeHelper.getByDesc((String) value);

        JComboBox<String> comboBox = new JComboBox<>();
        for(PartsType pt: partsTypes){
        	comboBox.addItem(pt.getDesc());
        }

        comboBox.setSelectedItem(this.partsType.getDesc());
        // The listener is added after the first selection, so only user changes reach
        // actionPerformed.
        comboBox.addActionListener(this);
        return comboBox;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JComboBox<String> cb = (JComboBox<String>)e.getSource();
		partsType = PartsTypeHelper.getByDesc((String)cb.getSelectedItem());
	}
}
