package com.velmerix.gui.components;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * This renderer adds a Checkbox into a cell in a Table
 *
 */
public class CheckBoxCellRenderer extends JCheckBox implements TableCellRenderer{
    /**
     * Default Constructor which sets the alignment of Checkbox to middle
     */
	public CheckBoxCellRenderer(){
		super();
		setHorizontalAlignment(SwingConstants.CENTER);
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// One instance is returned for every cell, so the checked state is set again on each call;
		// a null value shows unchecked.
		this.setSelected(value == null ? false : (Boolean)value);
		return this;
	}

}
