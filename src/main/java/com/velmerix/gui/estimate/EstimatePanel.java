/*
 * Shows an estimate's line items in an editable parts table and marks which lines are already
 * covered by recorded invoices. refreshTable drives the display: it takes the lines from the last
 * setLineItems call and keeps only authorised types. It then picks a default action for each line
 * and matches the lines against SearchState.orderedInvoices in two greedy passes. After that it
 * colours rows, writes quantity labels and notes, and sets up the columns. A double-click on
 * column 10 opens InvoiceHistoryDialog with this panel as the callback. recordInvoice then reduces
 * stock in SearchState, records the ordered invoice and refreshes, so the next matching counts it.
 * setToolBar must run before any refresh, because refreshTable calls the toolbar.
 */
package com.velmerix.gui.estimate;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.velmerix.AppUtils;
import com.velmerix.SearchState;
import com.velmerix.api.EmsFileProcessor;
import com.velmerix.api.PdfExporter;
import com.velmerix.client.ClientHelper;
import com.velmerix.common.PartsUtils;
import com.velmerix.estimate.Estimation;
import com.velmerix.gui.ResultsView;
import com.velmerix.gui.api.StatusProgressDialog;
import com.velmerix.gui.components.DecimalCellRenderer;
import com.velmerix.gui.components.DirectoryChooser;
import com.velmerix.gui.components.MessageDialogs;
import com.velmerix.gui.components.Messages;
import com.velmerix.gui.components.NumberCellEditor;
import com.velmerix.gui.components.OrderCountRenderer;
import com.velmerix.gui.components.ProcessTypeCellRenderer;
import com.velmerix.gui.components.QuantityCellEditor;
import com.velmerix.gui.dialogs.EmsSettingsDialog;
import com.velmerix.gui.invoice2.InvoiceHistoryDialog;
import com.velmerix.gui.invoice2.MatchParts;
import com.velmerix.parts.EmsPartsMatchDto;
import com.velmerix.parts.InventorySource;
import com.velmerix.parts.PartsType;
import com.velmerix.parts.PartsTypeHelper;
import com.velmerix.ui.EmsSource;
import com.velmerix.ui.EmsSourceHelper;
import com.velmerix.ui.LineItem;
import com.velmerix.ui.ProcessType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EstimatePanel extends JPanel implements OrderLinesView {
    private static final Logger log = LoggerFactory.getLogger(EstimatePanel.class);
    private final PartsTable table;
    private final LineItemTableModel model;
    /**
     * The list last given to setLineItems; every later refresh filters and decorates this same
     * list again.
     */
    private List<LineItem> lineItems;
    private final StatusProgressDialog progressDialog;
    private SelectionControls toolBar;
    private OrderActions listener;
    private final Preferences prefs = AppUtils.getDbPrefs(AppUtils.isSystemWideInstall());
    private final ResourceBundle bundle;

    private final ResultsView resultsView;
    private final PartsListPanel controller;
    /**
     * Set through setEstimation; its VIN and file name form the key prefix used to find recorded
     * invoices, and its full path keys the match data.
     */
    private Estimation estimation;

    /**
     * The dialog opened by the last double-click; recordInvoice disposes it once an invoice has
     * been issued for a line that has matches.
     */
    private InvoiceHistoryDialog matchDialog;
    private final JFrame frame;
    /**
     * These three fields are captured from the clicked row just before the match dialog opens, and
     * they are passed to it.
     */
    private Integer selectedLineNum;
    private String selectedDescription;
    private Integer selectedQty;

    /**
     * When true, only lines with a non-blank line indicator other than "E" are shown; toggleFilter
     * and disableFilter flip it and then refresh.
     */
    private boolean filterActive = false;

    /**
     * Line number to quantity, as received in setLineItems. refreshTable restores each item's
     * quantity from here before matching, because partial matching overwrites item quantity with
     * the remainder. Without the restore, each refresh would subtract the matched amount again.
     */
    private final Map<Integer, Integer> originalQtys = new HashMap<>();

    /**
     * The model receives this panel as its view, so model callbacks can reach the panel's methods.
     */
    public EstimatePanel(ResultsView resultsView, PartsListPanel controller, JFrame frame) {
        this.frame = frame;
        this.controller = controller;

        this.resultsView = resultsView;
        this.model = new LineItemTableModel(frame, this);
        this.controller.getParentWindow().refresh();
        this.progressDialog = MessageDialogs.getStatusDialog();
        this.bundle = Messages.getBundle();

        table = new PartsTable(model);

        table.getTableHeader().setFont(new Font("Dialog", Font.BOLD, 14));
        // The row height is doubled from the default, and the header uses a bold font.
        table.setRowHeight(table.getRowHeight() * 2);
        table.setIntercellSpacing(new Dimension(5, 2));
        table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        // Ends the running cell edit when focus leaves the table, so a typed quantity or price is
        // not left half-entered.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setLayout(new BorderLayout());
        add(new JScrollPane(table), BorderLayout.CENTER);

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                final int clickCount = e.getClickCount();
                // Only double-clicks open the match dialog; single clicks keep normal selection
                // and editing.
                if (clickCount != 2) {
                    return;
                }
                final Point point = e.getPoint();
                final int row = table.rowAtPoint(point);
                final int column = table.columnAtPoint(point);
                // Column 10 is the match column; rowAtPoint returns -1 outside any row. Column 1
                // holds the line number, column 2 the quantity and column 4 the description.
                if (row != -1 && column == 10) {
                    selectedLineNum = (Integer) table.getValueAt(row, 1);
                    // the quantity still to invoice: what is left of a line already ordered in part or in full ("R - M = N")
                    final String qtyLabel = model.getQtyLabels().get(selectedLineNum);
                    // For a label "5 - 2 = 3" the split on " = " yields "3", so the dialog offers
                    // 3 rather than the raw quantity in column 2.
                    selectedQty = qtyLabel == null ? (Integer) table.getValueAt(row, 2) : Integer.valueOf(qtyLabel.split(" = ")[1].trim());
                    selectedDescription = (String) table.getValueAt(row, 4);

                    final Estimation estimation = controller.getCurrentSearch();
                    final String key = AppUtils.getFullPath(estimation);

                    // Does nothing unless match results were loaded for this estimate's path.
                    if (SearchState.partsByKey.containsKey(key)) {
                        // The price-change permission stored for this estimate;
                        // InventorySource.CLIENT is used when none is stored.
                        InventorySource allowedSource = SearchState.allowChangePrices.get(key);
                        if (allowedSource == null) {
                            allowedSource = InventorySource.CLIENT;
                        }

                        // Match results are looked up per line number. Client inventory matches
                        // are listed first, then vendor parts.
                        final var matchingResult = SearchState.partsByKey.get(key).get(selectedLineNum);
                        if (matchingResult != null) {
                            final List<MatchParts> rows = new ArrayList<>();
                            matchingResult.getMatchResult().forEach(part -> {
                                rows.add(buildMatchRow(part));
                            });
                            matchingResult.getVendorParts().forEach(part -> {
                                rows.add(buildVendorRow(part));
                            });
                            // Passing this panel lets the dialog call recordInvoice when an
                            // invoice is issued.
                            matchDialog = new InvoiceHistoryDialog(frame, rows, EstimatePanel.this.estimation,
                                    selectedLineNum, selectedDescription, selectedQty, EstimatePanel.this, allowedSource);
                            matchDialog.setVisible(true);
                        } else {
                            log.error("something wrong, not found matching parts previously saved");
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds one dialog row from a client inventory match, adding contact data from
     * SearchState.clientInfos. hasPicture is true when any picture set stored for the current
     * estimate's path contains this inventory id. It expects both the client entry and the
     * estimate's picture map to exist; a missing one throws NullPointerException.
     */
    private MatchParts buildMatchRow(final EmsPartsMatchDto.MatchingPartsInfo part) {
        final EmsPartsMatchDto.PartsMatchClientInfo client = SearchState.clientInfos.get(part.getClientId());
        return MatchParts.builder()
                .inventoryId(part.getInventoryId())
                .type(PartsTypeHelper.getByType(part.getType()).getDesc())
                .partsDescs(part.getPartsNames())
                .pnId(part.getPnId())
                .partsNumber(part.getPartsNumber())
                .clientId(part.getClientId())
                .cleanPn(part.getCleanPn())
                .clientName(client.getClientName())
                .qty(part.getQty())
                .listPrice(part.getListPrice())
                .cost(part.getCost())
                .contactPerson(client.getContactPerson())
                .contactNumber(client.getContactNumber())
                .location(part.getLocation())
                .hasPicture(SearchState.inventoryWithPictures.get(AppUtils.getFullPath(estimation)).values().stream()
                        .anyMatch(e -> e.contains(part.getInventoryId())))
                .build();
    }

    /**
     * Same as buildMatchRow, but for a vendor part: contact data comes from
     * SearchState.vendorInfos by vendor id, and no picture flag or client id is set.
     */
    private MatchParts buildVendorRow(final EmsPartsMatchDto.VendorPartsInfo part) {
        final EmsPartsMatchDto.PartsMatchVendorInfo vendor = SearchState.vendorInfos.get(part.getVendorId());
        return MatchParts.builder()
                .inventoryId(part.getInventoryId())
                .type(PartsTypeHelper.getByType(part.getType()).getDesc())
                .partsDescs(part.getPartsNames())
                .pnId(part.getPnId())
                .partsNumber(part.getPartsNumber())
                .vendorId(part.getVendorId())
                .vendorName(vendor.getVendorName())
                .cleanPn(part.getCleanPn())
                .qty(part.getQty())
                .listPrice(part.getListPrice())
                .cost(part.getCost())
                .contactPerson(vendor.getContactPerson())
                .contactNumber(vendor.getContactNumber())
                .location(part.getLocation())
                .build();
    }

    /**
     * Starts a fresh list. Clearing the model's changed flags makes refreshTable re-derive every
     * line's default action. The quantity snapshot records the untouched quantities before any
     * matching changes them.
     */
    public void setLineItems(final List<LineItem> lineItems, final List<PartsType> partsTypes) {
        this.lineItems = lineItems;
        model.clearChanged();
        originalQtys.clear();
        if (lineItems != null) {
            for (LineItem li : lineItems) {
                originalQtys.put(li.getLineNum(), li.getQty());
            }
        }
        refreshTable(lineItems, partsTypes);
    }

    /**
     * Rebuilds the table in four steps. It collects copies of recorded invoices, filters the lines
     * and sets their default actions, matches the lines against the invoices, and then configures
     * the columns. The partsTypes list decides which numbered lines default to Include.
     */
    private void refreshTable(final List<LineItem> lineItems, final List<PartsType> partsTypes) {
        // Only lines whose type is in PartsTypeHelper.getTypes() are ever shown, whatever
        // partsTypes holds.
        final List<PartsType> authTypes = PartsTypeHelper.getTypes();
        // Row colours, quantity labels and notes are rebuilt from scratch, so a line that no
        // longer matches loses its earlier highlighting.
        model.getRowColors().clear();
        model.getQtyLabels().clear();
        model.getLineNotes().clear();

        // 1. Prepare Invoices for current VIN and File Name
        List<com.velmerix.parts.EmsPartsMatchDto.OrderedInvoice> availableInvoices = new ArrayList<>();
        // Invoices are stored under "VIN_fileName_partNumber" (see recordInvoice). With VIN V1 and
        // file E1, every key starting with "V1_E1_" belongs to this estimate, whatever the part
        // number.
        if (estimation != null) {
            String vin = estimation.getVin();
            String fileName = estimation.getFileName();
            if (StringUtils.isNotBlank(vin) && StringUtils.isNotBlank(fileName)) {
                String baseKey = vin + "_" + fileName + "_";
                for (Map.Entry<String, List<com.velmerix.parts.EmsPartsMatchDto.OrderedInvoice>> entry : SearchState.orderedInvoices.entrySet()) {
                    if (entry.getKey().startsWith(baseKey)) {
                        for (com.velmerix.parts.EmsPartsMatchDto.OrderedInvoice inv : entry.getValue()) {
                            // Create copies so that reducing quantity for matched parts in this table model
                            // does not reduce quantity in the global SearchState state
                            availableInvoices.add(new com.velmerix.parts.EmsPartsMatchDto.OrderedInvoice()
                                    .setPn(inv.getPn())
                                    .setPartsName(inv.getPartsName())
                                    .setInvoiceNumber(inv.getInvoiceNumber())
                                    .setInvoiceDate(inv.getInvoiceDate())
                                    .setQty(inv.getQty())
                            );
                        }
                    }
                }
            }
        }

        // Filter lineItems by authorized types before setting
        final List<LineItem> filteredLineItems = Objects.requireNonNullElse(lineItems, List.<LineItem>of()).stream()
                .filter(li -> authTypes.contains(li.getPartsType()) && (!filterActive || (StringUtils.isNotBlank(li.getLineInd()) && !"E".equals(li.getLineInd()))))
                .map(item -> {
                    // Restores the quantity captured in setLineItems, undoing a remainder written
                    // by an earlier partial match.
                    if (originalQtys.containsKey(item.getLineNum())) {
                        item.setQty(originalQtys.get(item.getLineNum()));
                    }
                    // Lines the user has changed keep their action; only untouched lines get
                    // defaults.
                    if (!model.isChanged(item.getLineNum())) {
                        item.setAction(ProcessType.Include);
                        // PAA lines and lines priced above SearchState.priceThreshold go through
                        // AppUtils.applyProcessType. Only a Not_To_Order result is kept; any other
                        // result becomes Include.
                        if (item.getPartsTypeName().equalsIgnoreCase("PAA")) {
                            AppUtils.applyProcessType(item);
                            if (!item.getAction().equals(ProcessType.Not_To_Order)) {
                                item.setAction(ProcessType.Include);
                            }
                        } else if (item.getAmount() > SearchState.priceThreshold) {
                            AppUtils.applyProcessType(item);
                            if (!item.getAction().equals(ProcessType.Not_To_Order)) {
                                item.setAction(ProcessType.Include);
                            }
                        } else {
                            // A cheaper line needs a part number containing at least one digit. It
                            // is included only if its type is in partsTypes, and in that case the
                            // applyProcessType result is kept as is. Otherwise, or without such a
                            // number, the line is Not_To_Change.
                            if (!StringUtils.isBlank(item.getPartsNum()) && item.getPartsNum().matches(".*\\d.*")) {
                                item.setAction(partsTypes.contains(item.getPartsType()) ? ProcessType.Include : ProcessType.Not_To_Change);
                                if (item.getAction().equals(ProcessType.Include)) {
                                    AppUtils.applyProcessType(item);
                                }
                            } else {
                                item.setAction(ProcessType.Not_To_Change);
                            }
                        }
                    }
                    return item;
                }).toList();

        // 2. Perform Matching and Prepare UI Notes before the model gets the rows
        Map<Integer, Integer> lineMatchedQty = new HashMap<>();
        Map<Integer, Map<Long, Integer>> lineInvoiceMatches = new HashMap<>();
        for (LineItem item : filteredLineItems) {
            lineMatchedQty.put(item.getLineNum(), 0);
            lineInvoiceMatches.put(item.getLineNum(), new LinkedHashMap<>());
        }

        // Matching runs only with an estimate and at least one recorded invoice; otherwise no line
        // is coloured or relabelled.
        if (estimation != null && !availableInvoices.isEmpty()) {
            log.info("Available invoices count: {}", availableInvoices.size());
            log.info("Starting invoice matching for Estimation: {}, VIN: {}", estimation.getFileName(), estimation.getVin());
            for (com.velmerix.parts.EmsPartsMatchDto.OrderedInvoice inv : availableInvoices) {
                log.info("Invoice Info -> Number: {}, PN: {}, Description: {}, Qty: {}",
                        inv.getInvoiceNumber(), inv.getPn(), inv.getPartsName(), inv.getQty());
            }

            // PASS 1: Exact PN AND Exact Description Matching
            log.info("--- Pass 1: Exact Part Number + Description Matching ---");
            // Pass 1 covers only Include lines with a non-blank normalised part number. Lines are
            // processed in table order and invoices in list order, so earlier lines consume stock
            // first. Example: a line needing 3, invoice A holding 2 and invoice B holding 2 takes
            // 2 from A and 1 from B, which leaves B with 1.
            for (LineItem item : filteredLineItems) {
                if (item.getAction().equals(ProcessType.Include)) {
                    String linePn = PartsUtils.normalizePartNumber(item.getPartsNum());
                    if (StringUtils.isNotBlank(linePn)) {
                        int qtyToCover = originalQtys.getOrDefault(item.getLineNum(), item.getQty());
                        final String lineDesc = item.getDescription() != null ? item.getDescription().trim() : "";
                        for (com.velmerix.parts.EmsPartsMatchDto.OrderedInvoice inv : availableInvoices) {
                            if (qtyToCover <= 0) break;
                            if (inv.getQty() <= 0) continue;

                            String invPn = PartsUtils.normalizePartNumber(inv.getPn());
                            if (linePn.equals(invPn)) {
                                String invDesc = inv.getPartsName() != null ? inv.getPartsName().trim() : "";
                                log.info("Comparing: LineItem [#{}] PN: '{}', Desc: '{}' vs Invoice [{}] PN: '{}', Desc: '{}'",
                                        item.getLineNum(), linePn, lineDesc, inv.getInvoiceNumber(), invPn, invDesc);
                                // Pass 1 also requires the trimmed descriptions to be equal,
                                // ignoring case; a null description counts as empty.
                                if (lineDesc.equalsIgnoreCase(invDesc)) {
                                    int canTake = Math.min(qtyToCover, inv.getQty());
                                    if (canTake > 0) {
                                        lineMatchedQty.put(item.getLineNum(), lineMatchedQty.get(item.getLineNum()) + canTake);
                                        qtyToCover -= canTake;
                                        // Decrements the copied invoice, so a later line cannot
                                        // claim the same units; SearchState itself stays
                                        // unchanged.
                                        inv.setQty(inv.getQty() - canTake);
                                        Map<Long, Integer> invMap = lineInvoiceMatches.get(item.getLineNum());
                                        invMap.put(inv.getInvoiceNumber(), invMap.getOrDefault(inv.getInvoiceNumber(), 0) + canTake);
                                        log.info(">> EXACT MATCH FOUND! LineItem [#{}] matched Invoice [{}]. Took Qty: {}, Remaining invoice Qty: {}, Remaining line required Qty: {}",
                                                item.getLineNum(), inv.getInvoiceNumber(), canTake, inv.getQty(), qtyToCover);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Remove fully consumed invoices to leave only partially/unmatched invoices for Pass 2
            availableInvoices.removeIf(inv -> inv.getQty() <= 0);

            if (!availableInvoices.isEmpty()) {
                // PASS 2: Exact PN (Fallback) Matching for remaining or partially unmatched invoices
                log.info("--- Pass 2: Fallback Part Number Only Matching ---");
                for (LineItem item : filteredLineItems) {
                    if (item.getAction().equals(ProcessType.Include)) {
                        String linePn = PartsUtils.normalizePartNumber(item.getPartsNum());
                        if (StringUtils.isNotBlank(linePn)) {
                            int requiredQty = originalQtys.getOrDefault(item.getLineNum(), item.getQty());
                            // Pass 2 covers only what pass 1 left. It matches on the part number
                            // alone, so a differing description no longer blocks the match. A line
                            // already fully covered skips this pass.
                            int qtyToCover = requiredQty - lineMatchedQty.get(item.getLineNum());

                            if (qtyToCover > 0) {
                                for (com.velmerix.parts.EmsPartsMatchDto.OrderedInvoice inv : availableInvoices) {
                                    if (qtyToCover <= 0) break;
                                    if (inv.getQty() <= 0) continue;

                                    String invPn = PartsUtils.normalizePartNumber(inv.getPn());
                                    if (linePn.equals(invPn)) {
                                        int canTake = Math.min(qtyToCover, inv.getQty());
                                        if (canTake > 0) {
                                            lineMatchedQty.put(item.getLineNum(), lineMatchedQty.get(item.getLineNum()) + canTake);
                                            qtyToCover -= canTake;
                                            inv.setQty(inv.getQty() - canTake);
                                            Map<Long, Integer> invMap = lineInvoiceMatches.get(item.getLineNum());
                                            invMap.put(inv.getInvoiceNumber(), invMap.getOrDefault(inv.getInvoiceNumber(), 0) + canTake);
                                            log.info(">> FALLBACK MATCH FOUND! LineItem [#{}] matched Invoice [{}] by PN only. Took Qty: {}, Remaining invoice Qty: {}, Remaining line required Qty: {}",
                                                    item.getLineNum(), inv.getInvoiceNumber(), canTake, inv.getQty(), qtyToCover);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Post Invoice Matching UI Tagging (in filteredLineItems)
            for (LineItem item : filteredLineItems) {
                if (item.getAction().equals(ProcessType.Include)) {
                    int requiredQty = originalQtys.getOrDefault(item.getLineNum(), item.getQty());
                    int matched = lineMatchedQty.get(item.getLineNum());
                    Map<Long, Integer> invMap = lineInvoiceMatches.get(item.getLineNum());

                    if (matched > 0) {
                        // Set note
                        List<String> invStrings = new ArrayList<>();
                        for (Map.Entry<Long, Integer> e : invMap.entrySet()) {
                            invStrings.add(e.getValue() + " in invoice " + e.getKey());
                        }
                        // Produces notes such as "already ordered 2 in invoice 1001, 1 in invoice
                        // 1002".
                        String note = "already ordered " + String.join(", ", invStrings);
                        model.getLineNotes().put(item.getLineNum(), note);

                        // A fully covered line becomes Not_To_Order, gets an orange row and a
                        // label such as "3 - 3 = 0".
                        if (matched >= requiredQty) {
                            // Fully matched
                            item.setAction(ProcessType.Not_To_Order);
                            model.getRowColors().put(item.getLineNum(), new Color(255, 200, 150));
                            model.getQtyLabels().put(item.getLineNum(), requiredQty + " - " + matched + " = 0");
                        } else {
                            // Partially matched
                            model.getRowColors().put(item.getLineNum(), Color.YELLOW);
                            // A partly covered line turns yellow, and its quantity becomes the
                            // remainder. Example: required 5, matched 2 gives quantity 3 and the
                            // label "5 - 2 = 3".
                            int toOrder = requiredQty - matched;
                            // Check if existing custom qty of unmatched is not above toOrder
                            int newQty = toOrder;
                            // If a label already exists for the line, its remainder replaces
                            // toOrder only when it is not larger. A label that cannot be parsed is
                            // ignored, and toOrder is kept.
                            String existingQtyLabel = model.getQtyLabels().get(item.getLineNum());
                            if (existingQtyLabel != null) {
                                try {
                                    String suffix = existingQtyLabel.split(" = ")[1].trim();
                                    int existingUnmatched = Integer.parseInt(suffix);
                                    if (existingUnmatched <= toOrder) {
                                        newQty = existingUnmatched;
                                    }
                                } catch (Exception ignore) {}
                            }
                            item.setQty(newQty);
                            String qtyLabel = requiredQty + " - " + matched + " = " + newQty;
                            model.getQtyLabels().put(item.getLineNum(), qtyLabel);
                        }
                    }
                }
            }
        }

        // The model gets the filtered and tagged lines. The toolbar state is then refreshed with
        // false, the value push passes only after a failed push.
        model.setLineItems(filteredLineItems);
        toolBar.refreshState(false);
        // Column widths, renderers and editors are set again on every refresh. Column 2 uses the
        // model-aware count renderer and quantity editor, and column 9 the decimal editor.
        final TableColumnModel columnModel = table.getColumnModel();
        columnModel.getColumn(0).setPreferredWidth(20);
        columnModel.getColumn(1).setPreferredWidth(10);
        columnModel.getColumn(2).setPreferredWidth(10);

        final DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(JLabel.CENTER);

        columnModel.getColumn(0).setCellRenderer(new ProcessTypeCellRenderer());
        columnModel.getColumn(1).setCellRenderer(centerRenderer);
        columnModel.getColumn(2).setCellRenderer(new OrderCountRenderer(model));
        columnModel.getColumn(2).setCellEditor(new QuantityCellEditor(model));
        columnModel.getColumn(7).setCellRenderer(centerRenderer);

        final DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
        rightRenderer.setHorizontalAlignment(JLabel.RIGHT);

        columnModel.getColumn(8).setCellRenderer(new DecimalCellRenderer());
        columnModel.getColumn(9).setCellRenderer(new DecimalCellRenderer());
        columnModel.getColumn(9).setCellEditor(new NumberCellEditor());
        columnModel.getColumn(10).setCellRenderer(centerRenderer);
        columnModel.getColumn(10).setPreferredWidth(5);
        // Column 11 keeps its data in the model but is hidden by forcing every width to zero.
        columnModel.getColumn(11).setMinWidth(0);
        columnModel.getColumn(11).setMaxWidth(0);
        columnModel.getColumn(11).setWidth(0);

        // Reloads match state for the estimate's path, then repaints every row with the new
        // colours, labels and notes.
        if (estimation != null) {
            model.onMatchesLoaded(AppUtils.getFullPath(estimation));
        }
        model.fireTableDataChanged();
    }

    /**
     * The toolbar is also registered as the model's listener. Refreshes call it, so it must be set
     * first.
     */
    public void setToolBar(final SelectionControls toolBar) {
        this.toolBar = toolBar;
        model.setListener(toolBar);
    }


    /**
     * Rebuilds with the given types, leaves edit mode and reloads the match state for the current
     * estimate.
     */
    @Override
    public void setPartsTypes(final List<PartsType> partsTypes) {
        refreshTable(lineItems, partsTypes);
        model.setEditMode(false);
        getModel().onMatchesLoaded(AppUtils.getFullPath(estimation));
    }

    @Override
    public void applyDiscount(final Double discount) {
        // Passes the left element of the toolbar's selection and the discount to the model.
        model.applyDiscount(toolBar.getSelection().getLeft(), discount);
    }

    @Override
    public void refreshView() {
        // The right element of the toolbar's selection supplies the parts types used for the
        // default actions.
        final var selection = toolBar.getSelection();
        refreshTable(lineItems, selection.getRight());
        model.setEditMode(false);
        getModel().onMatchesLoaded(AppUtils.getFullPath(estimation));
    }

    /**
     * Commits the model's edits, then writes the estimate files on a background worker.
     * commitChanges returns a success flag, the processed lines by line number and a message.
     * execute() does not wait, so the method returns ok[0] as it stands at that moment. done()
     * writes the worker's outcome into the same array later.
     */
    @Override
    public boolean push(final boolean readOnly) {
        final Triple<Boolean, Map<Integer, LineItem>, String> result = model.commitChanges();
        final boolean[] ok = {result.getLeft()};
        if (!ok[0]) {
            // A failed commit shows its message, shortened, only when the message is non-blank;
            // the method returns false either way.
            if (StringUtils.isNotBlank(result.getRight())) {
                JOptionPane.showMessageDialog(null, AppUtils.truncateDescription(result.getRight()));
            }
            return false;
        }

        final Estimation current = listener.getEstimation();
        // The estimate's source name selects the EmsSource whose export path supplies the files.
        final EmsSource emsSource = EmsSourceHelper.getMapByName().get(current.getSource());

        new SwingWorker<Boolean, Integer>() {
            @Override
            protected Boolean doInBackground() {
                progressDialog.setVisible(true);
                final Map<Integer, LineItem> processedLines = result.getMiddle();
                // Without an export path on the source, nothing is written.
                if (StringUtils.isBlank(emsSource.getExportPath())) {
                    JOptionPane.showMessageDialog(null, bundle.getString("ms_source_empty"));
                    return false;
                }
                // The targets are all trader paths. Only when there are none and the manual-target
                // preference is on is the user asked for one directory. A cancelled chooser leaves
                // the list empty, and the push then ends with the "target empty" message.
                final List<String> paths = new ArrayList<>(EmsSourceHelper.getAllTraderPaths());
                if (paths.isEmpty() && prefs.getBoolean(EmsSettingsDialog.MANUAL_TARGET_KEY, false)) {
                    final JFileChooser chooser = new DirectoryChooser();
                    chooser.setCurrentDirectory(new File("."));
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    chooser.setAcceptAllFileFilterUsed(false);
                    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                        final String path = String.valueOf(chooser.getSelectedFile());
                        if (StringUtils.isNotBlank(path)) {
                            paths.add(path);
                        }
                    }
                }
                if (paths.isEmpty()) {
                    JOptionPane.showMessageDialog(null, bundle.getString("ms_target_empty"));
                    return false;
                }
                return EmsFileProcessor.distributeEstimateFiles(emsSource.getExportPath(), paths,
                        current, readOnly, processedLines);
            }

            @Override
            protected void done() {
                progressDialog.setVisible(false);
                // A cancelled worker counts as a failed push and leaves the toolbar untouched.
                if (isCancelled()) {
                    ok[0] = false;
                    return;
                }
                ok[0] = false;
                try {
                    final boolean success = get();
                    // On success the estimate is marked adjusted and the results view refreshed. A
                    // "PUSH" audit event is posted with the exported file path, formed as the
                    // export path, a backslash and the file name, escaped as a JSON string.
                    if (success) {
                        current.setAdjusted(true);
                        if (resultsView != null) {
                            resultsView.refresh();
                        }
                        final char[] path = JsonStringEncoder.getInstance().quoteAsString(emsSource.getExportPath() + "\\" + current.getFileName());
                        SearchState.matchService.postAuditEvent(SearchState.shopId, SearchState.vendorId, SearchState.orgId, "PUSH", String.valueOf(path));
                    }
                    // Success locks the toolbar; failure unlocks it and shows the failure message.
                    toolBar.setLocked(success);
                    toolBar.refreshState(success);
                    if (!success) {
                        JOptionPane.showMessageDialog(null, bundle.getString("ms_push_failed"));
                    }
                    ok[0] = success;
                } catch (InterruptedException | ExecutionException e) {
                    // get() can only throw here if the worker failed; the cause is rethrown
                    // wrapped in RuntimeException.
                    throw new RuntimeException(e);
                }
            }
        }.execute();

        return ok[0];
    }

    @Override
    public void discardChanges() {
        model.clearChanged();
        controller.reload();
        model.setEditMode(false);
    }

    @Override
    public void exportPdf(final Estimation estimation) {
        // The PDF is built from the model's order lines, not from the raw line items.
        PdfExporter.exportPdf(ClientHelper.getClient(), estimation,
                model.toOrderLines(), bundle, getClass().getClassLoader());
    }

    @Override
    public void onPricesApplied() {
        // With the auto-push preference on, applied prices are pushed at once and not read-only;
        // otherwise the table switches to edit mode for review.
        if (prefs.getBoolean(EmsSettingsDialog.AUTO_PUSH_KEY, false)) {
            push(false);
        } else {
            model.setEditMode(true);
        }
    }

    @Override
    public Estimation getEstimation() {
        return estimation;
    }

    @Override
    public void recordInvoice(final Integer lineNum, final Long inventoryId, final int qty,
                        final boolean vendor, final Long invoiceNumber) {
        final Estimation estimation = controller.getCurrentSearch();
        final String key = AppUtils.getFullPath(estimation);
        SearchState.partsByKey.get(key).values().forEach(value -> {
            if (vendor) {
                value.getVendorParts().forEach(vendorEntry -> {
                    if (vendorEntry.getInventoryId().equals(inventoryId)) {
                        vendorEntry.setQty(vendorEntry.getQty() - qty);
                    }
                });
                value.getVendorParts().removeIf(e -> e.getQty() != null && e.getQty() <= 0);
            } else {
                value.getMatchResult().forEach(matchingEntry -> {
                    if (matchingEntry.getInventoryId().equals(inventoryId)) {
                        matchingEntry.setQty(matchingEntry.getQty() - qty);
                    }
                });
                value.getMatchResult().removeIf(e -> e.getQty() != null && e.getQty() <= 0);
            }
        });
        if (SearchState.partsByKey.containsKey(key)) {
            final var matchingResult = SearchState.partsByKey.get(key).get(lineNum);
            if (matchingResult != null) {
                // The dialog is closed only when the line still has a match entry; otherwise an
                // error is logged.
                if (matchDialog != null) {
                    matchDialog.dispose();
                }
            } else {
                log.error("something wrong, not found matching parts previously saved while updating match items after issue invoice");
            }
        }

        final LineItem lineItem = model.getLineItem(lineNum);
        if (lineItem != null && estimation != null) {
            // The key has the same "VIN_fileName_partNumber" shape that refreshTable searches by
            // prefix. Adding the invoice with the current date makes the next refresh treat these
            // units as already ordered.
            final String orderedInvoiceKey = estimation.getVin() + "_" + estimation.getFileName() + "_" + lineItem.getPartsNum();
            final com.velmerix.parts.EmsPartsMatchDto.OrderedInvoice orderedInvoice = new com.velmerix.parts.EmsPartsMatchDto.OrderedInvoice()
                    .setPn(lineItem.getPartsNum())
                    .setPartsName(lineItem.getDescription())
                    .setQty(qty)
                    .setInvoiceDate(new Date())
                    .setInvoiceNumber(invoiceNumber);
            SearchState.orderedInvoices.computeIfAbsent(orderedInvoiceKey, k -> new ArrayList<>()).add(orderedInvoice);
        }

        // Re-runs filtering and matching, so the row at once shows the new note, colour and
        // reduced quantity.
        refreshView();
    }

    public void setListener(final OrderActions listener) {
        this.listener = listener;
    }

    public void setEstimation(Estimation estimation) {
        // The table receives the same estimate, keeping its record in step with the invoice keys
        // used here.
        this.estimation = estimation;
        this.table.setEmsRecord(estimation);
    }

    @Override
    public LineItemTableModel getModel() {
        return model;
    }

    public void disableFilter() {
        // Refreshes only when the filter was on, so calling it again costs nothing.
        if (filterActive) {
            filterActive = false;
            refreshTable(lineItems, toolBar.getSelection().getRight());
        }
    }

    public void reloadCurrent() {
        // Rebuilds from the stored lines with the toolbar's current types, without touching
        // changed flags or the quantity snapshot.
        refreshTable(lineItems, toolBar.getSelection().getRight());
    }

    public void toggleFilter() {
        // Flips the line-indicator filter and rebuilds at once with the toolbar's current types.
        filterActive = !filterActive;
        refreshTable(lineItems, toolBar.getSelection().getRight());
    }

    @Override
    public JTable getTable() {
        return table;
    }
}
