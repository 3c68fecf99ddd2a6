package com.velmerix.gui.components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * This custom renderer takes a String containing
 * a concatenated string which should be contained in separate lines
 * and formats it so that it is shown as separate lines in the Application
 *
 */
public class MultiLineListRenderer extends JList<String> implements TableCellRenderer{
    /**
     * Read each time a list cell is rendered, so setAlignment takes effect on the next render.
     */
    private int aligment = SwingConstants.CENTER;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Only String[] values replace the list contents, and each element becomes one line.
        if (value instanceof String[]) {
            String[] text = (String[]) value;

            if (column == 0) {
                // Column 0 gets a tooltip with the first element, then the second element split on
                // " | ". For example "A | B" adds lines A and B. The array needs at least two
                // elements.
                String tooltip = "<html><body>" + text[0] + "<br>";
                String[] woDsc = text[1].split("\\s\\|\\s");
                for (String s : woDsc) {
                    tooltip += s + "<br>";
                }
                tooltip += "</body></html>";
                this.setToolTipText(tooltip);
            }

            this.setListData(text);
            this.setBorder(new EmptyBorder(10, 0, 0, 0));
            this.setCellRenderer((list, value1, index, isSelected1, cellHasFocus) -> {
                JLabel label = new JLabel(value1);
                label.setHorizontalAlignment(aligment);
                label.setBorder(new EmptyBorder(0, 0, 5, 0));
                return label;
            });
        }

        // White background unless the row is selected.
        setBackground(isSelected ? UIManager.getColor("Table.selectionBackground") : Color.WHITE);
        return this;
    }

    /**
     * Sets the aligment of the JList
     * @param aligment int value as defined in SwingConstants
     */
	public void setAlignment(int aligment) {
		this.aligment = aligment;
	}
}
