/*
 * Renders a line item's quantity cell. Lines with a quantity label in the model show a number
 * taken from that label in bold red, and other lines show the plain cell value in black. Each
 * line's note, if any, becomes the tooltip. Labels are read in the form "A - B = C".
 */
package com.velmerix.gui.components;

import com.velmerix.gui.estimate.LineItemTableModel;
import com.velmerix.ui.ProcessType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the quantity of a line item; lines that have a quantity label are shown in bold red,
 * and the line's note is shown as tooltip
 *
 */
public class OrderCountRenderer extends DefaultTableCellRenderer {
    private final LineItemTableModel model;

    public OrderCountRenderer(LineItemTableModel model) {
        this.model = model;
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Rows at or past the table's row count keep the superclass rendering. The row is
        // converted to a model row because labels and notes are keyed by the line id in model
        // column 1, and column 0 holds the process type.
        if (row < table.getRowCount() && model != null) {
            int modelRow = table.convertRowIndexToModel(row);
            Integer lineId = (Integer) model.getValueAt(modelRow, 1);
            ProcessType processType = (ProcessType) model.getValueAt(modelRow, 0);
            String qtyLabel = model.getQtyLabels().get(lineId);
            String note = model.getLineNotes().get(lineId);
            if (qtyLabel != null) {
                try {
                    // Example: "5 - 2 = 3" shows 3. For a Not_To_Order line, "4 - 4 = 0" shows 4
                    // instead of 0. A label without " = " throws at parts[1] and falls back to the
                    // cell value.
                    String[] parts = qtyLabel.split(" = ");
                    String afterEq = parts[1].trim();
                    String beforeEq = parts[0].split(" - ")[0].trim();
                    if (processType == ProcessType.Not_To_Order && "0".equals(afterEq)) {
                        ((JLabel) c).setText(beforeEq);
                    } else {
                        ((JLabel) c).setText(afterEq);
                    }
                } catch (Exception e) {
                    ((JLabel) c).setText(value != null ? value.toString() : "");
                }
                c.setForeground(Color.RED);
                c.setFont(c.getFont().deriveFont(Font.BOLD));
            } else {
                // The component is reused for every cell, so colour and font are set back to black
                // and plain for unlabelled lines.
                c.setForeground(Color.BLACK);
                c.setFont(c.getFont().deriveFont(Font.PLAIN));
            }
            if (note != null) {
                ((JLabel) c).setToolTipText(note);
            } else {
                ((JLabel) c).setToolTipText(null);
            }
        }
        return c;
    }
}
