/*
 * Shows the estimates in a headerless three-column table and opens one shared EstimateDialog on an
 * estimate when its row is double-clicked, first running the optional selection callback. The
 * click handler looks the estimate up in the list stored by setEntries, using the clicked row
 * number. So setEntries must run before any double-click, and the list's order must match the rows
 * the model shows. setListener hands the listener the same dialog instance used here.
 */
package com.velmerix.gui;

import com.velmerix.estimate.Estimation;
import com.velmerix.gui.components.ListTableCellRenderer;
import com.velmerix.gui.components.Messages;
import com.velmerix.gui.estimate.EstimateDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * The /Result/ portion of the main gui
 */
public class ResultsPanel extends JPanel implements ResultsView {

    private JTable table;
    private EstimateTableModel model;
    private EstimateDialog editDialog;
    private List<Estimation> entries;
    private Runnable selectionCallback;
    private EstimateActions listener;

    public ResultsPanel(JFrame parent) {
        this(parent, null);
    }

    public ResultsPanel(JFrame parent, Runnable selectionCallback) {
        this.selectionCallback = selectionCallback;

        model = new EstimateTableModel();
        table = new RowHighlightTable(model);
        table.setTableHeader(null);
        // Rows are five times the default height. With no header, the three column renderers set
        // the whole look.
        table.setRowHeight(table.getRowHeight() * 5);
        ListTableCellRenderer vinRenderer = new ListTableCellRenderer();
        vinRenderer.setAlignment(SwingConstants.LEFT);
        table.getColumnModel().getColumn(0).setCellRenderer(vinRenderer);
        ListTableCellRenderer vehicleRenderer = new ListTableCellRenderer();
        table.getColumnModel().getColumn(1).setCellRenderer(vehicleRenderer);
        ListTableCellRenderer fileRenderer = new ListTableCellRenderer();
        fileRenderer.setAlignment(SwingConstants.RIGHT);
        table.getColumnModel().getColumn(2).setCellRenderer(fileRenderer);

        //Adjust the vertical and horizontal spacing between cells to make the table look better
        table.setIntercellSpacing(new Dimension(5, 2));

        editDialog = new EstimateDialog(parent, this, Messages.getBundle().getString("tt_adj"));
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Any click count of two or more opens the dialog. rowAtPoint returns -1 for a
                // click below the last row, and that click is ignored.
                if (e.getClickCount() >= 2) {
                    Point point = e.getPoint();
                    int row = table.rowAtPoint(point);
                    if (row < 0) {
                        return;
                    }


                    // The callback runs before the dialog is filled and shown, so anything it
                    // changes is in place when the dialog opens.
                    notifyCallback();
                    editDialog.showEstimate(entries.get(row));
                    editDialog.setVisible(true);
                }
            }
        });

        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setLayout(new BorderLayout());
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    public void refresh() {
        // Only tells the table to redraw from the model's current data; the data itself is
        // replaced through setEntries.
        model.fireTableDataChanged();
    }

    public void showEstimate(Estimation est) {
        editDialog.showEstimate(est);
        editDialog.setVisible(true);
    }

    public void setEntries(List<Estimation> entries) {
        model.setEstimates(entries);
        this.entries = entries;
    }

    /**
     * @param listener to set
     */
    public void setListener(EstimateActions listener) {
        this.listener = listener;
        // The listener must not be null. It receives this panel's dialog, so both sides work on
        // one instance.
        listener.setEstimateDialog(editDialog);
    }

    private void notifyCallback() {
        if (selectionCallback != null) {
            selectionCallback.run();
        }
    }
}
