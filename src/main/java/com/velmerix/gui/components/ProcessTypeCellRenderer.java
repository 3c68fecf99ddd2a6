/*
 * Table renderer for ProcessType cells that shows the display name centred, with the full name as
 * its tooltip.
 */
package com.velmerix.gui.components;

import com.velmerix.ui.ProcessType;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class ProcessTypeCellRenderer extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        JLabel renderer = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The cell value must be a ProcessType; the label text set by the parent is replaced here.
        renderer.setText(((ProcessType)value).getDisplayName());
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        renderer.setToolTipText(((ProcessType)value).getFullName());
        return renderer;
    }   
}
