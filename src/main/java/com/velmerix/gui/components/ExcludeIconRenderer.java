/*
 * Renders a boolean table cell as a small icon loaded once from the classpath when the value is
 * true, and as an empty cell when false. One JLabel is reused for every cell, so each call sets or
 * clears the icon again.
 */
package com.velmerix.gui.components;

import com.velmerix.AppUtils;

import java.awt.Component;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * This renderer adds an icon present in exclude.jpg (resources) to 
 * a Table cell whenever that cell contains a true value
 *
 */
public class ExcludeIconRenderer extends DefaultTableCellRenderer{
	private Icon excludeIcon;
	JLabel label;

	public ExcludeIconRenderer(){
		super();
		label = new JLabel();
		// The image is scaled to 16x16 once here, so drawing a cell does no image work.
		excludeIcon = new ImageIcon(AppUtils.loadImage(getClass(),"/images/exclude.jpg").getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		label.setHorizontalTextPosition(SwingConstants.LEFT);
		if((Boolean)value){
			label.setIcon(excludeIcon);
		}else{
			label.setIcon(null);
		}
		// Blank text placed to the left of the icon (see setHorizontalTextPosition above) moves
		// the icon away from the cell's left edge.
		label.setText("      ");
		return label;
	}
}
