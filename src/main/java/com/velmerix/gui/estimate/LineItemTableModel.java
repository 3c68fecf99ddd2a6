package com.velmerix.gui.estimate;

import com.velmerix.AppUtils;
import com.velmerix.SearchState;
import com.velmerix.gui.components.Messages;
import com.velmerix.parts.EmsPartsMatchDto;
import com.velmerix.parts.EmsPdfData;
import com.velmerix.parts.PartsType;
import com.velmerix.parts.PartsTypeHelper;
import com.velmerix.ui.LineItem;
import com.velmerix.ui.ProcessType;
import com.velmerix.ui.Tier;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The parts lines of the open estimate. The action lives on the estimate's own line items; the quantity,
 * parts type, description, part numbers and A/M price are edited on a copy, so that the original stays
 * to compare with.
 */
public class LineItemTableModel extends AbstractTableModel implements StatusListener {
    private static final Logger log = LoggerFactory.getLogger(LineItemTableModel.class);
    private static final String DEALER_PART = "ORDER FROM DEALER";
    /**
     * Filled from the bundle in the constructor; index i here, in columnClasses and in
     * getValueAt's cases must stay the same column.
     */
    private final String[] columnNames = new String[12];
    private final Class<?>[] columnClasses = {ProcessType.class, Integer.class, Integer.class, String.class, String.class,
            String.class, String.class, Double.class, Double.class, Double.class, String.class, Boolean.class};
    private final JFrame frame;
    private final OrderLinesView view;
    private final ResourceBundle bundle;
    private List<LineItem> rows = new ArrayList<>();
    /**
     * Both maps are keyed by line number, so two lines with the same number would share one entry
     * and the later one wins.
     */
    private final Map<Integer, LineItem> originals = new HashMap<>();
    private final Map<Integer, LineItem> edits = new HashMap<>();
    /**
     * Holds the line numbers whose action was set in column 0; only clearChanged empties it.
     */
    private final Set<Integer> changed = new HashSet<>();
    private final Map<Integer, String> qtyLabels = new HashMap<>();
    private final Map<Integer, String> lineNotes = new HashMap<>();
    private final Map<Integer, Color> rowColors = new HashMap<>();
    private SelectionControls listener;
    private boolean editMode;
    /**
     * Compared by identity in onMatchesLoaded, so only a new map object for the estimate counts as
     * a new answer.
     */
    private Object seenMatches;

    public LineItemTableModel(JFrame frame, OrderLinesView view) {
        this.frame = frame;
        this.view = view;
        bundle = Messages.getBundle();
        String[] keys = {"lb_include", "lb_pn", "lb_qty", "lb_type", "lb_desc", "lb_part_num", "lb_alt_part_num",
                "lb_disc", "lb_amt", "lb_amt_after_disc", "lb_pd", "lb_glass"};
        for (int i = 0; i < keys.length; i++) {
            columnNames[i] = bundle.getString(keys[i]);
        }
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return columnClasses[column];
    }

    /**
     * Only lines to include are edited; their A/M price once the A/M cost has been applied.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        // The action (column 0) can always be changed; columns 2 to 6 only on an included line;
        // the A/M price (column 9) only in edit mode as well.
        boolean include = rows.get(row).getAction() == ProcessType.Include;
        return column == 0 || (include && column >= 2 && column <= 6) || (include && editMode && column == 9);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        LineItem row = rows.get(rowIndex);
        // Every row has an edit, since setLineItems puts one in for each line.
        LineItem edit = edits.get(row.getLineNum());
        switch (columnIndex) {
            case 0:
                return row.getAction();
            case 1:
                return row.getLineNum();
            case 2:
                return edit.getQty();
            case 3:
                return edit.getPartsType().getDesc();
            case 4:
                return edit.getDescription();
            case 5:
                return edit.getPartsNum();
            case 6:
                return edit.getAltPartsNum();
            case 7:
                return edit.getDiscOff();
            case 8:
                return row.getAmount();
            case 9:
                return edit.getAmtAfterDisc();
            case 10:
                return countMatches(row.getLineNum());
            case 11:
                return row.getIsGlass();
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // A null value is ignored, so the cell keeps what it had.
        if (value == null) {
            return;
        }
        LineItem row = rows.get(rowIndex);
        LineItem edit = edits.get(row.getLineNum());
        switch (columnIndex) {
            case 0 -> {
                // The action is set on the estimate's own line, not on the copy; processed carries
                // it onto the copy.
                row.setAction((ProcessType) value);
                changed.add(row.getLineNum());
            }
            case 2 -> {
                edit.setQty((Integer) value);
                // Only a label that already exists is rewritten, keeping the text before the first
                // " = ": entering 3 turns "Qty = 2" into "Qty = 3".
                qtyLabels.computeIfPresent(row.getLineNum(), (lineNum, label) -> label.split(" = ")[0] + " = " + value);
            }
            case 3 -> edit.setPartsType(PartsTypeHelper.getByDesc((String) value));
            case 4 -> edit.setDescription((String) value);
            case 5 -> edit.setPartsNum((String) value);
            case 6 -> edit.setAltPartsNum((String) value);
            // The entered price is rounded to cents and the discount is worked out against the OEM
            // amount: 200 at 150 gives 25.
            case 9 -> setPrice(edit, row.getAmount(), round(((Number) value).doubleValue()));
        }
        fireTableRowsUpdated(rowIndex, rowIndex);
    }

    /**
     * Called, off the event thread too, when the server's matches for an estimate have arrived; a new answer for
     * the open estimate recounts its lines against the invoices it brings.
     */
    @Override
    public void onMatchesLoaded(String key) {
        // The model is only touched on the event thread, whichever thread the call arrives on.
        SwingUtilities.invokeLater(() -> {
            // Answers for another estimate are dropped; an empty table is skipped, where
            // rows.size() - 1 would be -1.
            if (StringUtils.equals(key, currentKey()) && !rows.isEmpty()) {
                // refreshView puts the lines back to the originals, so it runs only for a new
                // answer; otherwise only the counts are redrawn.
                if (seenMatches != SearchState.partsByKey.get(key)) {
                    seenMatches = SearchState.partsByKey.get(key);
                    view.refreshView();
                }
                fireTableRowsUpdated(0, rows.size() - 1);
            }
        });
    }

    public Map<Integer, String> getQtyLabels() {
        return qtyLabels;
    }

    public Map<Integer, String> getLineNotes() {
        return lineNotes;
    }

    public Map<Integer, Color> getRowColors() {
        return rowColors;
    }

    /**
     * @return the line as read from the estimate
     */
    public LineItem getLineItem(Integer lineNum) {
        return originals.get(lineNum);
    }

    public boolean isChanged(Integer lineNum) {
        return changed.contains(lineNum);
    }

    public void clearChanged() {
        changed.clear();
    }

    /**
     * Shows these lines with their A/M price back at the OEM price and the dealer part numbers of the estimate's
     * PDF, if one was read; the quantity labels, notes and colors are kept.
     */
    public void setLineItems(List<LineItem> items) {
        // The list is copied, but the LineItem objects are the caller's, and the next lines change
        // them.
        rows = new ArrayList<>(items);
        originals.clear();
        edits.clear();
        for (LineItem item : rows) {
            // Reset before copying, so the original and its edit both start at the OEM price with
            // no discount.
            item.setAmtAfterDisc(item.getAmount()).setDiscOff(0d).setPriceFromAMInventory(false);
            originals.put(item.getLineNum(), item);
            edits.put(item.getLineNum(), copy(item));
        }
        // Runs after the edits exist, since it writes into them; an estimate with no PDF data
        // gives an empty map.
        applyPdfData(SearchState.pdfDataByKey.getOrDefault(currentKey(), Map.of()));
        fireTableDataChanged();
    }

    public void setListener(SelectionControls toolBar) {
        this.listener = toolBar;
    }

    public void setEditMode(boolean edit) {
        this.editMode = edit;
    }

    /**
     * Prices the included lines of these parts types: the A/M inventory price of the line when the server has
     * one, else the OEM price less the type's discount, its tiers reached, its extra discount and, for the
     * types that take it, the shop discount.
     */
    public void applyDiscount(List<String> partsTypeDescs, Double discount) {
        if (partsTypeDescs == null || partsTypeDescs.isEmpty()) {
            JOptionPane.showMessageDialog(frame, bundle.getString("ms_no_type"));
            return;
        }
        // With no A/M prices for the estimate, every line is priced by discount.
        Map<Integer, Double> amPrices = ObjectUtils.defaultIfNull(SearchState.amPriceMappings.get(currentKey()), Map.of());
        for (LineItem row : rows) {
            LineItem edit = edits.get(row.getLineNum());
            if (row.getAction() != ProcessType.Include || !partsTypeDescs.contains(edit.getPartsType().getDesc())) {
                continue;
            }
            Double amPrice = amPrices.get(row.getLineNum());
            double percent = discountOf(edit.getPartsType(), row.getAmount(), discount);
            setPrice(edit.setPriceFromAMInventory(amPrice != null), row.getAmount(),
                    amPrice != null ? amPrice : round(row.getAmount() * (1 - percent / 100)));
        }
        fireTableDataChanged();
        if (listener != null) {
            listener.markDirty();
        }
    }

    /**
     * @return success, every line as it is to be written keyed by line number, and the error to show
     */
    public Triple<Boolean, Map<Integer, LineItem>, String> commitChanges() {
        // LinkedHashMap keeps the lines in table order.
        Map<Integer, LineItem> processed = new LinkedHashMap<>();
        boolean zeroPrice = false;
        for (LineItem row : rows) {
            // Every line goes into the result; only included lines are checked.
            LineItem item = processed(row);
            processed.put(row.getLineNum(), item);
            if (item.getAction() != ProcessType.Include) {
                continue;
            }
            if (StringUtils.isBlank(item.getDescription())) {
                return failure(columnNames[4] + bundle.getString("ms_no_empty") + bundle.getString("ms_item") + row.getLineNum());
            }
            // A negative price stops the commit; a zero price only asks for confirmation below.
            if (item.getAmtAfterDisc() < 0) {
                return failure(bundle.getString("ms_0_stop"));
            }
            zeroPrice |= item.getAmtAfterDisc() == 0;
        }
        if (zeroPrice) {
            Object[] options = {bundle.getString("ms_continue"), bundle.getString("ms_cancel")};
            // Any answer but Continue (index 0), including closing the box, cancels; Cancel is the
            // default button.
            if (JOptionPane.showOptionDialog(frame, bundle.getString("ms_0_warning"), bundle.getString("tt_warning"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]) != 0) {
                return failure("");
            }
        }
        return Triple.of(true, processed, "");
    }

    /**
     * @return the lines to include, with the description of their parts type as type name
     */
    public List<LineItem> toOrderLines() {
        return rows.stream().filter(row -> row.getAction() == ProcessType.Include)
                .map(row -> {
                    LineItem item = processed(row);
                    return item.setPartsTypeName(item.getPartsType().getDesc());
                }).toList();
    }

    /**
     * Puts the dealer part numbers read from the estimate's PDF on the lines ordered from the dealer.
     */
    public void applyPdfData(Map<Integer, EmsPdfData> data) {
        data.forEach((lineNum, pdfData) -> {
            LineItem edit = edits.get(lineNum);
            // Only lines whose part number is "ORDER FROM DEALER", in any case, and only when the
            // PDF gives a non-blank number; line numbers not in the table are skipped.
            if (edit != null && DEALER_PART.equalsIgnoreCase(edit.getPartsNum()) && StringUtils.isNotBlank(pdfData.getPartNumber())) {
                edit.setPartsNum(pdfData.getPartNumber());
            }
        });
    }

    private String currentKey() {
        // The key is the estimate's full path, or null when no estimate is shown.
        return view.getEstimation() == null ? null : AppUtils.getFullPath(view.getEstimation());
    }

    private String countMatches(Integer lineNum) {
        Map<Integer, EmsPartsMatchDto.PartsMatchPartsInfo> parts = SearchState.partsByKey.get(currentKey());
        EmsPartsMatchDto.PartsMatchPartsInfo info = parts == null ? null : parts.get(lineNum);
        if (info == null) {
            return "";
        }
        // Counts the matches and vendor parts with a quantity above zero; none gives "" rather
        // than "0".
        long count = info.getMatchResult().stream().filter(m -> m.getQty() != null && m.getQty() > 0).count()
                + info.getVendorParts().stream().filter(m -> m.getQty() != null && m.getQty() > 0).count();
        return count > 0 ? String.valueOf(count) : "";
    }

    /**
     * @return the type's base discount, plus the increase of each tier whose step the amount reaches, plus its
     * extra discount, plus for a shop discount type the shop discount entered, or at the shop's default its own
     */
    private static double discountOf(PartsType type, double amount, Double shopDiscount) {
        String code = type.getType();
        double percent = ObjectUtils.defaultIfNull(type.getDiscount(), 0d) + PartsTypeHelper.getExtraDiscs().getOrDefault(code, 0d);
        // Every tier reached adds its increase. With base 10, tiers at 100 (+2) and 500 (+3), and
        // an amount of 600, the result is 15 plus the extra discount.
        for (Tier tier : PartsTypeHelper.getTieredDiscs().getOrDefault(code, new LinkedList<>())) {
            if (amount >= tier.getStepAmount()) {
                percent += tier.getDiscIncrease();
            }
        }
        if (PartsTypeHelper.isShopDiscountType(code)) {
            // At the default shop discount the type's own shop discount is used if it has one; any
            // other entered value is used as it is.
            percent += shopDiscount.equals(SearchState.defaultShopDiscount) ? PartsTypeHelper.getShopDiscs().getOrDefault(code, shopDiscount) : shopDiscount;
        }
        return percent;
    }

    private static void setPrice(LineItem edit, double amount, double price) {
        // 60 on an amount of 80 gives 25.0; an amount of 0 gives 0, which avoids dividing by zero.
        edit.setAmtAfterDisc(price).setDiscOff(amount == 0 ? 0d : round(100 - price * 100 / amount));
    }

    private LineItem processed(LineItem row) {
        // Copied so that callers can change the result without touching the edit; the action comes
        // from the row, since only the row's action is set.
        return copy(edits.get(row.getLineNum())).setAction(row.getAction());
    }

    private Triple<Boolean, Map<Integer, LineItem>, String> failure(String message) {
        log.warn("changes not committed: {}", message);
        return Triple.of(false, Map.of(), message);
    }

    private static LineItem copy(LineItem item) {
        return new LineItem(item.getLineNum(), item.getQty(), item.getPartsType(), item.getPartsTypeName(), item.getDescription(),
                item.getPartsNum(), item.getAltPartsNum(), item.getIsGlass(), item.getAmount(), item.getDiscOff(),
                item.getAmtAfterDisc(), item.getAction(), item.getPriceFromAMInventory(), item.getLineInd());
    }

    private static double round(double value) {
        // Rounds to two decimals, for example 70.456 to 70.46.
        return Math.round(value * 100) / 100.0;
    }
}
