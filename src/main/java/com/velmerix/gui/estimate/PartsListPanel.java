/*
 * Panel that shows an estimation's line items in an EstimatePanel and loads them off the event
 * thread with a SwingWorker. search stores the estimation and starts loadParts; the worker reads
 * items from the estimation's base path, and done() pushes them into the panel, the toolbar and
 * the parent window. On reaching DONE, an upload task and an info-save task are started. A status
 * dialog stays visible while loading, and onCancel cancels the running load.
 */
package com.velmerix.gui.estimate;

import com.velmerix.AppUtils;
import com.velmerix.api.EmsFileProcessor;
import com.velmerix.estimate.Estimation;
import com.velmerix.gui.api.CancelListener;
import com.velmerix.gui.api.StatusProgressDialog;
import com.velmerix.gui.ResultsView;
import com.velmerix.gui.components.MessageDialogs;
import com.velmerix.parts.PartsType;
import com.velmerix.parts.PartsTypeHelper;
import com.velmerix.sync.EmsInfoSaveTask;
import com.velmerix.sync.EmsUploadTask;
import com.velmerix.ui.LineItem;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingWorker;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PartsListPanel extends JPanel implements CancelListener {
    
    private EstimatePanel lineItemsPanel;
    private StatusProgressDialog busyDialog;
    /**
     * Most recently started load, kept so onCancel can cancel it.
     */
    private SwingWorker<Pair<List<LineItem>,String>,Integer> loadWorker;
    private List<LineItem> lineItems = new ArrayList<>();
    private List<LineItem> pendingLineItems = new ArrayList<>();
    /**
     * Estimation from the last search, reused by reload and getCurrentSearch.
     */
    private Estimation currentSearch;
    private SelectionControls toolBar;
    private OrderActions parentWindow;
    private Preferences prefs = AppUtils.getDbPrefs(AppUtils.isSystemWideInstall());

    public PartsListPanel(OrderActions parent, ResultsView resultsView, JFrame mainFrame) {
        super();
        this.parentWindow = parent;
        lineItemsPanel = new EstimatePanel(resultsView, this, mainFrame);
        lineItemsPanel.setListener(parent);
        setLayout(new BorderLayout());
        add(lineItemsPanel);
        busyDialog = MessageDialogs.getStatusDialog();
    }
    
    /**
     * Loads the line items of the estimation from its base path and shows them once loading ends.
     */
    public void loadParts(Estimation estimation, List<PartsType> partsTypes) {
        String path = AppUtils.getBasePath(estimation);
        SwingWorker<Pair<List<LineItem>,String>,Integer> worker = new SwingWorker<Pair<List<LineItem>,String>,Integer>() {

            @Override
            protected void done() {
                // The dialog is hidden before the cancel check, so it also closes after onCancel.
                busyDialog.setIndeterminate(false);
                busyDialog.setVisible(false);
                // A cancelled load leaves the panel showing its previous items.
                if (isCancelled()) return;
                try {
                    Pair<List<LineItem>,String> result = get();
                    lineItems = result.getLeft();
                    // A non-blank second value is a new RO id, stored on the estimation and then
                    // shown by the parent window.
                    if (StringUtils.isNotBlank(result.getRight())) {
                        estimation.setNewRoId(result.getRight());
                        parentWindow.showNewRoNumber();
                    }
                    parentWindow.showShopName();
                    lineItemsPanel.setLineItems(lineItems, partsTypes);
                    // Needs setToolBar to have been called before a load finishes.
                    toolBar.refreshState(estimation.isAdjusted());
                    parentWindow.trackColumnWidth();
                } catch (InterruptedException  | ExecutionException xe) { 
                    // Failures in the background work are rethrown unchecked on the event thread.
                    throw new RuntimeException(xe);
                } 
            }
            
            @Override
            protected Pair<List<LineItem>,String> doInBackground() {
                // A blank path yields an empty list and no RO id, so done() clears the panel.
                Pair<List<LineItem>, String > items = Pair.of(new ArrayList<>(), "");
                if (StringUtils.isBlank(path)) return items;
               
                busyDialog.setVisible(true);
                busyDialog.setIndeterminate(true);
                try { Thread.sleep(500); } catch (InterruptedException ie) { }
                // Collects the items for the "LIN" and "ENV" records, returning them with the new
                // RO id, if any.
                items = EmsFileProcessor.collectLineItems(path, estimation, "LIN", "ENV");
                return items;
            }
            
        };   
        worker.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only the SwingWorker "state" property matters; STARTED and PENDING are ignored.
                if ("state".equals(evt.getPropertyName())) {
                    SwingWorker.StateValue state = (SwingWorker.StateValue)evt.getNewValue();
                    switch (state) {
                    case STARTED:
                        break;
                    case PENDING:
                        break;
                    case DONE:
                        // Runs on every move to DONE, uploading from the panel's model using the
                        // estimation's file under its base path, then saving info in a second
                        // task.
                        EmsUploadTask emsTask = new EmsUploadTask(lineItemsPanel.getModel(), path + estimation.getFileName());
                        emsTask.execute();
                        EmsInfoSaveTask task = new EmsInfoSaveTask();
                        task.execute();
                        break;
                    }
                }
            }
             
         });
        loadWorker = worker;
        worker.execute();
    }

    @Override
    public void onCancel() {
        // cancel(true) may interrupt the background thread; done() then returns early.
        if (loadWorker != null)
            loadWorker.cancel(true);
    }

    /**
     * Sets the estimation on the panel before loading, so it is in place when done() supplies the
     * items.
     */
    public void search(Estimation estimation, List<PartsType> partsTypes) {
        currentSearch = estimation;
        lineItemsPanel.setEstimation(currentSearch);
        loadParts(estimation, partsTypes);
    }

    public void clearItems() {
        // Empty items and an empty parts type list show an empty table.
        lineItemsPanel.setLineItems(new ArrayList<LineItem>(), new ArrayList<>());
    }
    
    public void setToolBar(SelectionControls toolBar) {
        this.toolBar = toolBar;
        // The same toolbar is given to the line items panel, and done() also refreshes it with the
        // estimation's adjusted flag.
        lineItemsPanel.setToolBar(toolBar);
    }

    public EstimatePanel getLineItemsPanel() {
        return lineItemsPanel;
    }
    
    public void reload() {
        // Repeats the last search with every parts type from PartsTypeHelper, so search must have
        // run first.
        loadParts(currentSearch, PartsTypeHelper.getTypes());
    }

    public Estimation getCurrentSearch() {
        return currentSearch;
    }

    public OrderActions getParentWindow() {
        return parentWindow;
    }

    public JTable getTable() {
        return lineItemsPanel.getTable();
    }

}
