/*
 * Shows a modal table of matching inventory parts, with no header, and starts invoicing a part
 * when its row is double-clicked. The click fetches that part's invoice history and next invoice
 * number on a background worker. It then works out how many units can still be invoiced and stores
 * the per-part quantities in SearchState.quantityMappings under the estimation's cache key.
 * Finally it opens an InvoiceDialog filled with the part, that quantity and the number. The
 * constructor also starts a one-time load of invoice preferences and taxes into SearchState when
 * either is still null.
 */
package com.velmerix.gui.invoice2;

import com.velmerix.AppUtils;
import com.velmerix.SearchState;
import com.velmerix.client.ClientHelper;
import com.velmerix.estimate.Estimation;
import com.velmerix.gui.api.StatusProgressDialog;
import com.velmerix.gui.components.HighlightCheckBox;
import com.velmerix.gui.components.ListTableCellRenderer;
import com.velmerix.gui.components.Messages;
import com.velmerix.gui.components.MessageDialogs;
import com.velmerix.gui.components.MultiLineListRenderer;
import com.velmerix.gui.components.PhotoButtonEditor;
import com.velmerix.gui.components.PhotoButtonRenderer;
import com.velmerix.gui.components.WindowBounds;
import com.velmerix.gui.estimate.OrderLinesView;
import com.velmerix.parts.InventorySource;
import com.velmerix.parts.Invoice;
import com.velmerix.parts.InvoiceHistoryRequest;
import com.velmerix.parts.InvoicePreferenceV2;
import com.velmerix.parts.NewInvoiceResponse;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvoiceHistoryDialog extends JDialog {
    private static final Logger LOGGER = LoggerFactory.getLogger(InvoiceHistoryDialog.class);
    /**
     * Shared status dialog shown while the history request runs and hidden at the start of done(),
     * whatever the outcome.
     */
    private StatusProgressDialog waitDialog;
    private JTable partsTable;
    /**
     * Its rows are in the same order as the table's rows, which the double-click handler relies on
     * to map a clicked row back to its MatchParts.
     */
    private MatchPartsTableModel matchPartsModel;
    private Estimation estimation;

    public InvoiceHistoryDialog(JFrame parent,
                                List<MatchParts> matchParts,
                                Estimation estimation,
                                Integer lineNum,
                                String defaultDescription,
                                Integer maxQuantity,
                                OrderLinesView orderLinesView,
                                InventorySource inventorySource
    ) {
        // Modal with an empty title, so the dialog blocks input to the parent until it is closed.
        super(parent, "", true);
        this.setIconImage(AppUtils.loadDefaultIcon(getClass()).getImage());
        waitDialog = MessageDialogs.getStatusDialog();
        this.estimation = estimation;
        matchPartsModel = new MatchPartsTableModel();
        matchPartsModel.setRows(matchParts);
        partsTable = new JTable(matchPartsModel);
        // No header is shown, so the model's column names never appear on screen.
        partsTable.setTableHeader(null);
        // Five times the default height leaves room for the multi-line cells, where each column
        // shows a three-entry String array built by MatchParts.
        partsTable.setRowHeight(partsTable.getRowHeight() * 5);
        MultiLineListRenderer textRenderer = new MultiLineListRenderer();
        textRenderer.setAlignment(SwingConstants.LEFT);
        partsTable.getColumnModel().getColumn(0).setCellRenderer(textRenderer);

        ListTableCellRenderer pricesRenderer = new ListTableCellRenderer();
        partsTable.getColumnModel().getColumn(1).setCellRenderer(pricesRenderer);

        ListTableCellRenderer vendorRenderer = new ListTableCellRenderer();
        vendorRenderer.setAlignment(SwingConstants.RIGHT);
        partsTable.getColumnModel().getColumn(2).setCellRenderer(vendorRenderer);
        partsTable.setIntercellSpacing(new Dimension(5, 2));
        partsTable.getColumnModel().getColumn(3).setCellRenderer(new PhotoButtonRenderer());
        // Column 3 is the only editable column in MatchPartsTableModel, so this is the one cell
        // editor the table will start.
        partsTable.getColumnModel().getColumn(3).setCellEditor(new PhotoButtonEditor(new HighlightCheckBox(), partsTable));
        partsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only double-clicks act; single clicks are left to the table's own selection and
                // editing.
                if (e.getClickCount() >= 2) {
                    Point p = e.getPoint();
                    int row = partsTable.rowAtPoint(p);
                    MatchParts match = matchPartsModel.getRow(row);
                    // Stock is checked before any request, so a part with zero or negative
                    // quantity shows the no-inventory message and nothing is fetched.
                    if (match.getQty() <= 0) {
                        JOptionPane.showMessageDialog(InvoiceHistoryDialog.this, Messages.getBundle().getString("tt_no_inventory"));
                        return;
                    }
                    // Created here on the event thread but only filled and shown from done(), once
                    // the quantity and invoice number are known.
                    InvoiceDialog invoiceDialog = new InvoiceDialog(parent, Messages.getBundle().getString("tt_invoice"), estimation, lineNum, defaultDescription, maxQuantity, orderLinesView, inventorySource);
                    SwingWorker<NewInvoiceResponse, Integer> loadWorker = new SwingWorker<>() {

                        @Override
                        protected void done() {
                            // done() runs on the event thread, and the wait dialog is hidden
                            // before any check so it goes away on cancellation and on errors too.
                            waitDialog.setIndeterminate(false);
                            waitDialog.setVisible(false);
                            if (isCancelled()) {
                                return;
                            }
                            try {
                                NewInvoiceResponse resp = get();
                                // A null response or a missing next invoice number ends the flow
                                // with a message, because the invoice dialog needs both.
                                if (resp == null) {
                                    // show error message
                                    JOptionPane.showMessageDialog(InvoiceHistoryDialog.this, Messages.getBundle().getString("ms_something_wrong"));
                                    return;
                                }
                                if (resp.getNextInvoiceNumber() == null) {
                                    // show error message
                                    JOptionPane.showMessageDialog(InvoiceHistoryDialog.this, Messages.getBundle().getString("msg_no_invoice_number"));
                                    return;
                                }
                                // The fetched history replaces the invoices held on the clicked
                                // MatchParts, so the computation below works from the backend's
                                // current list.
                                match.setInvoices(resp.getInvoices());
                                // what the line still needs of the part before this estimate's invoices of it: they are taken off below
                                Map<Long, Integer> invoiceQuantity = new HashMap<>(Map.of(match.getPnId(), maxQuantity));
                                for (Invoice inv : Objects.requireNonNullElse(match.getInvoices(), List.<Invoice>of())) {
                                    // Each invoice adds its quantity to its own part-number entry,
                                    // and voided ones add 0. For example, maxQuantity 5 with live
                                    // invoices of 2 and 1 for this pnId and a voided one of 4
                                    // gives 5+2+1+0 = 8.
                                    invoiceQuantity.merge(inv.getPnId(), inv.isVoided() ? 0 : inv.getQty(), Integer::sum);
                                }
                                String cacheKey = AppUtils.getCacheKey(estimation);
                                // Overwrites any earlier mapping for this estimation, so the
                                // stored map reflects the latest history fetched for it.
                                SearchState.quantityMappings.put(cacheKey, invoiceQuantity);

                                // The map was seeded with pnId, so its entry is always found and
                                // the match.getQty() default is not used.
                                Integer remainingQty = SearchState.quantityMappings.get(cacheKey).getOrDefault(match.getPnId(), match.getQty());
                                if (match.getInvoices() != null) {
                                    // Subtracts every non-voided invoice in the history, whatever
                                    // its pnId; in the example, 8 - 2 - 1 leaves 5.
                                    for (Invoice invoice : match.getInvoices().stream().filter(x -> !x.isVoided()).toList()) {
                                        remainingQty -= invoice.getQty();
                                    }
                                    // Zero or less means nothing is left to invoice, so the
                                    // already-ordered message is shown and no dialog opens; this
                                    // check runs only when the history list is non-null.
                                    if (remainingQty <= 0) {
                                        JOptionPane.showMessageDialog(InvoiceHistoryDialog.this, Messages.getBundle().getString("msg_already_ordered"));
                                        return;
                                    }
                                }

                                // Caps the amount at stock on hand: with 5 remaining but a qty of
                                // 3, the dialog is offered 3.
                                remainingQty = Math.min(remainingQty, match.getQty());
                                if (remainingQty <= 0) {
                                    JOptionPane.showMessageDialog(InvoiceHistoryDialog.this, Messages.getBundle().getString("tt_no_inventory"));
                                    return;
                                }
                                // The item, quantity and number are all set before setVisible, so
                                // the dialog opens already filled in.
                                invoiceDialog.loadItem(match, remainingQty);
                                invoiceDialog.setInvoiceNumber(resp.getNextInvoiceNumber());
                                invoiceDialog.setVisible(true);
                            } catch (Exception e) {
                                LOGGER.error(e.getMessage(), e);
                                JOptionPane.showMessageDialog(InvoiceHistoryDialog.this, e.getMessage());
                            }
                        }


                        @Override
                        protected NewInvoiceResponse doInBackground() throws URISyntaxException, IOException, InterruptedException {
                            // The request is limited to this estimation's VIN and file name and
                            // the clicked part, and asks for the next invoice id along with the
                            // history.
                            waitDialog.setVisible(true);
                            waitDialog.setIndeterminate(true);
                            // reload invoices from backend
                            return SearchState.matchService.getInvoiceHistory(SearchState.shopId, SearchState.orgId,
                                    new InvoiceHistoryRequest()
                                            .setVin(estimation.getVin())
                                            .setEmsFileName(estimation.getFileName())
                                            .setPnId(match.getPnId())
                                            .setWithNextId(true));
                        }
                    };
                    // The listener returns at once, and the result is handled later in done().
                    loadWorker.execute();

                }
            }
        });

        this.setLayout(new BorderLayout());
        this.add(new JScrollPane(partsTable), BorderLayout.CENTER);
        // Fixed default and minimum size; its 750 width equals the column widths set below
        // (200+200+270+80).
        Dimension preferredSize = new Dimension(750, 400);
        partsTable.getColumnModel().getColumn(0).setPreferredWidth(200);
        partsTable.getColumnModel().getColumn(1).setPreferredWidth(200);
        partsTable.getColumnModel().getColumn(2).setPreferredWidth(270);
        partsTable.getColumnModel().getColumn(3).setPreferredWidth(80);
        this.setSize(preferredSize);
        this.setMinimumSize(preferredSize);
        this.setLocationRelativeTo(parent);
        // Runs after the default size and centering, so any bounds it applies replace them.
        WindowBounds.restoreBounds(this);
        // A missing value in either field starts the load, and each field is rechecked inside so
        // only the missing one is fetched.
        if (SearchState.primaryPref == null || SearchState.taxes == null) {
            SwingWorker<Void, Void> loadWorker = new SwingWorker<>() {
                @Override
                protected Void doInBackground() {
                    try {
                        if (SearchState.primaryPref == null) {
                            SearchState.primaryPref = SearchState.matchService.getInvoicePreferenceV2(SearchState.shopId, SearchState.orgId);
                        }
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                        // A failed fetch stores an empty preference object instead of null, so the
                        // check above will not trigger another fetch.
                        SearchState.primaryPref = new InvoicePreferenceV2();
                    }
                    // Kept in its own try block so a preference failure does not stop the tax
                    // load.
                    try {
                        if (SearchState.taxes == null) {
                            SearchState.taxes = SearchState.matchService.getTaxes(SearchState.shopId, SearchState.orgId);
                            // Keeps only the taxes whose province or state equals the current
                            // client's, and only right after a fresh fetch.
                            SearchState.provinceTaxes = SearchState.taxes.stream().filter(x -> x.getProvinceState().equals(ClientHelper.getClient().getProvince())).toList();
                        }
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                        // Any failure here, including one in the province filter, leaves taxes as
                        // an empty list while provinceTaxes keeps its earlier value.
                        SearchState.taxes = new ArrayList<>();
                    }
                    return null;
                }
            };
            loadWorker.execute();
        }
    }

    /**
     * Replaces the rows rather than merging them, and the table redraws from the new list.
     */
    public void setMatchParts(List<MatchParts> matchParts) {
        matchPartsModel.setRows(matchParts);
        matchPartsModel.fireTableDataChanged();
    }
}
