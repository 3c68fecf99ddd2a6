/*
 * Shows a modal list of estimates in a headerless three-column table and opens a detail dialog for
 * the row the user double-clicks. The table model is filled once from the list passed to the
 * constructor. A double-click looks up the estimate by row index in that same list, runs the
 * optional callback, then hands the estimate to the EstimateDialog and shows it.
 */
package com.velmerix.gui.selection;

import com.velmerix.AppUtils;
import com.velmerix.estimate.Estimation;
import com.velmerix.gui.EstimateTableModel;
import com.velmerix.gui.RowHighlightTable;
import com.velmerix.gui.components.ListTableCellRenderer;
import com.velmerix.gui.components.WindowBounds;
import com.velmerix.gui.estimate.EstimateDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class SelectionDialog extends JDialog
{
    private JTable table;
    private EstimateTableModel model;
    private EstimateDialog detailDialog;
    /**
     * Optional; when null it is skipped. When set, it runs before each detail dialog is opened.
     */
    private Runnable selectionCallback;
    
    public SelectionDialog(final JFrame owner, final List<Estimation> estimates, final EstimateDialog detail)
    {
        this(owner, estimates, detail, null);
    }

    public SelectionDialog(final JFrame owner, final List<Estimation> estimates, final EstimateDialog detail, final Runnable selectionCallback)
    {
        super(owner, "", true);
        setIconImage(AppUtils.loadDefaultIcon(getClass()).getImage());
        
        model = new EstimateTableModel();
        model.setEstimates(estimates);
        this.detailDialog = detail;
        this.selectionCallback = selectionCallback;
        
        table = new RowHighlightTable(model);
        table.setTableHeader(null);
        // Each row is five default row heights tall; for example, 16 pixels becomes 80.
        table.setRowHeight(table.getRowHeight() * 5);
        ListTableCellRenderer firstRenderer = new ListTableCellRenderer();
        firstRenderer.setAlignment(SwingConstants.LEFT);
        // Columns 0 to 2 are left-aligned, default and right-aligned; the model needs at least
        // three columns or getColumn throws.
        table.getColumnModel().getColumn(0).setCellRenderer(firstRenderer);
        ListTableCellRenderer secondRenderer = new ListTableCellRenderer();
        table.getColumnModel().getColumn(1).setCellRenderer(secondRenderer);
        ListTableCellRenderer thirdRenderer = new ListTableCellRenderer();
        thirdRenderer.setAlignment(SwingConstants.RIGHT);
        table.getColumnModel().getColumn(2).setCellRenderer(thirdRenderer);

        table.setIntercellSpacing(new Dimension(5,2));
        
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Counts of two or more pass, so each further rapid click also opens the estimate.
                if(e.getClickCount() >= 2)
                {
                    Point p = e.getPoint();
                    int row = table.rowAtPoint(p);
                    // rowAtPoint returns -1 for a click below the last row.
                    if(row < 0) return;
                    notifyCallback();
                    // The row is used as an index into estimates, so the table's rows must stay in
                    // the list's order.
                    detail.showEstimate(estimates.get(row));
                    detail.setVisible(true);
                }
            }
        });
        setLayout(new BorderLayout());
        add(new JScrollPane(table), BorderLayout.CENTER);
        Dimension size = new Dimension(700, 400);
        setSize(size);
        setMinimumSize(size);
        setLocationRelativeTo(owner);
        // Runs after the default size is set so that saved bounds take effect; the 700 by 400
        // minimum still applies.
        WindowBounds.restoreBounds(this);
    }

    private void notifyCallback() {
        if (selectionCallback != null) {
            selectionCallback.run();
        }
    }
}
