/*
 * Builds a modal Swing dialog that shows one estimation's header data (VIN, vehicle, insurance,
 * owner, date, claim, shop name) above a toolbar and a line-item table. It implements OrderActions
 * so the toolbar can drive it. The constructor lays out a three-row GridBag header and wires the
 * OrderToolBar and PartsListPanel to each other. It also routes window closing through a handler
 * that asks for confirmation when there are unsaved changes. showEstimate fills the header and
 * starts the line search, while the apply and show methods move the RO number and estimate ID
 * between the text fields and the Estimation. The bulk methods rewrite the process-type column 0
 * of the LineItemTableModel, and adjustColumnWidth keeps the toolbar's button width matched to
 * that column.
 */
package com.velmerix.gui.estimate;

import com.velmerix.AppUtils;
import com.velmerix.SearchState;
import com.velmerix.estimate.Estimation;
import com.velmerix.gui.ResultsView;
import com.velmerix.gui.components.BackgroundPanel;
import com.velmerix.gui.components.Messages;
import com.velmerix.gui.components.WindowBounds;
import com.velmerix.parts.PartsType;
import com.velmerix.parts.PartsTypeHelper;
import com.velmerix.ui.LineItem;
import com.velmerix.ui.ProcessType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog holding one Estimation at a time; most OrderActions methods read or write that estimation
 * and the header fields, so they assume showEstimate has already run.
 */
public class EstimateDialog extends JDialog implements OrderActions {
    private static final Logger log = LoggerFactory.getLogger(EstimateDialog.class);

    private OrderToolBar toolBar;
    private PartsListPanel linePanel;
    private BackgroundPanel mainPanel;

    /**
     * Null until the first showEstimate call; clearFields does not reset it, so the last shown
     * estimation stays referenced after the dialog is hidden.
     */
    private Estimation estimate;
    /**
     * Parts types loaded once in the constructor and shared by the toolbar and every line search.
     */
    private List<PartsType> types;

    private JLabel vinLabel;
    private JLabel vehicleLabel;
    private JLabel orderFileLabel;
    private JLabel insuranceLabel;
    private JLabel ownerLabel;
    private JLabel dateLabel;
    private JLabel claimLabel;
    private JLabel roLabel;
    private JLabel estIdLabel;
    private JLabel shopNameLabel;
    private JTextField roField;
    private JTextField estIdField;
    private JTextField discountField;
    private JTable table;

    private ResourceBundle bundle = Messages.getBundle();

    /**
     * Lays out the header grid, toolbar and line panel, installs the close handler, and sizes the
     * dialog; the third super argument makes the dialog modal.
     */
    public EstimateDialog(final JFrame owner,
                          final ResultsView resultView,
                          final String title) {

        super(owner, title, true);
        setIconImage(AppUtils.loadDefaultIcon(getClass()).getImage());

        types = PartsTypeHelper.getTypes();

        setLayout(new BorderLayout());
        // The toolbar and line panel are wired both ways. The panel gets the toolbar, and the
        // toolbar's listener is the panel's line-items panel, so toolbar actions reach the item
        // list directly.
        toolBar = new OrderToolBar(types, this, resultView);
        linePanel = new PartsListPanel(this, resultView, owner);
        linePanel.setToolBar(toolBar);
        toolBar.setListener(linePanel.getLineItemsPanel());

        mainPanel = new BackgroundPanel();
        Color toolbarColor= new Color(245, 245, 245);
        mainPanel.setBackground(toolbarColor);

        // Tạo viền rỗng với padding 15px và border
        int padding = 15;
        Border emptyBorder = BorderFactory.createEmptyBorder(padding, padding, padding, padding);
        TitledBorder titledBorder = BorderFactory.createTitledBorder(bundle.getString("lb_estimation"));
        // The empty border sits outside the titled border, so the 15px padding lies between the
        // dialog edge and the title frame.
        mainPanel.setBorder(BorderFactory.createCompoundBorder(emptyBorder, titledBorder));

        mainPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // Khoảng cách giữa các thành phần cũng là 15px
        Insets rightInsets = new Insets(5, 0, 5, 15);  // padding right: 15px
        Insets leftInsets = new Insets(5, 15, 5, 0);   // padding left: 15px
        // The wide left and right insets on the middle column push columns 0 and 2 toward the
        // edges; each row reuses the same three insets in the order left, mid, right.
        Insets midInsets = new Insets(5, 100, 5, 100);

        // ------------------------ Hàng 1: VIN, Vehicle, Shop ------------------------
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = leftInsets;

        BackgroundPanel vinPanel = new BackgroundPanel(toolbarColor);
        vinPanel.setLayout(new FlowLayout());
        vinPanel.add(new JLabel(bundle.getString("lb_adj_vin")));
        // Placeholder texts such as "vin" or "ymm" show only until showEstimate replaces them.
        vinLabel = new JLabel("vin");
        vinPanel.add(vinLabel);
        mainPanel.add(vinPanel, gbc);

        gbc.gridx++;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = midInsets;

        BackgroundPanel vehiclePanel = new BackgroundPanel(toolbarColor);
        vehiclePanel.setLayout(new FlowLayout());
        vehiclePanel.add(new JLabel(bundle.getString("lb_adj_vehicle")));
        vehicleLabel = new JLabel("ymm");
        vehiclePanel.add(vehicleLabel);
        mainPanel.add(vehiclePanel, gbc);

        gbc.gridx++;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = rightInsets;

        orderFileLabel = new JLabel(bundle.getString("lb_order_filename"));
        orderFileLabel.setVisible(false);
        // orderFileLabel and shopNameLabel are added with the same gridx and gridy, so they share
        // one cell; the hidden file-name label leaves the shop name as the visible entry.
        mainPanel.add(orderFileLabel, gbc);

        shopNameLabel = new JLabel("");
        // The shop name uses the current label font, in bold and one point larger.
        shopNameLabel.setFont(new Font(shopNameLabel.getFont().getName(), Font.BOLD, shopNameLabel.getFont().getSize()+1));
        mainPanel.add(shopNameLabel, gbc);

        // ------------------------ Hàng 2: Insurance, Owner, Date ------------------------
        gbc.gridx = 0; gbc.gridy++;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = leftInsets;

        BackgroundPanel insurancePanel = new BackgroundPanel(toolbarColor);
        insurancePanel.setLayout(new FlowLayout());
        insurancePanel.add(new JLabel(bundle.getString("lb_adj_insu")));
        insuranceLabel = new JLabel("insurance");
        insurancePanel.add(insuranceLabel);
        mainPanel.add(insurancePanel, gbc);

        gbc.gridx++;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = midInsets;

        BackgroundPanel ownerPanel = new BackgroundPanel(toolbarColor);
        ownerPanel.setLayout(new FlowLayout());
        ownerPanel.add(new JLabel(bundle.getString("lb_adj_owner")));
        ownerLabel = new JLabel("customer");
        ownerPanel.add(ownerLabel);
        mainPanel.add(ownerPanel, gbc);

        gbc.gridx++;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = rightInsets;

        dateLabel = new JLabel("yyyy-mm-dd hh:mm:ss");
        mainPanel.add(dateLabel, gbc);

        // ------------------------ Hàng 3: Claim + Est ID | RO# | extra discount ------------------------
        gbc.gridx = 0; gbc.gridy++;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = leftInsets;

        BackgroundPanel claimPanel = new BackgroundPanel(toolbarColor);
        claimPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 6, 0));
        claimPanel.add(new JLabel(bundle.getString("lb_adj_claim")));
        claimLabel = new JLabel("claim Num");
        claimPanel.add(claimLabel);

        estIdLabel = new JLabel(bundle.getString("lb_adj_est_id"));
        estIdLabel.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));
        // The blank-padded initial text gives the field a starting width; setPreferredSize below
        // then fixes its size to match the RO field.
        estIdField = new JTextField("           ");
        claimPanel.add(estIdLabel);
        claimPanel.add(estIdField);
        mainPanel.add(claimPanel, gbc);

        gbc.gridx++;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = midInsets;

        BackgroundPanel roPanel = new BackgroundPanel(toolbarColor);
        roPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 6, 0));
        roField = new JTextField("           ");
        roLabel = new JLabel("RO#");
        Dimension cellSize = roLabel.getPreferredSize();
        // Height is 1.5 times the RO label's preferred height, rounded; a 16px label gives 24. The
        // long from Math.round is turned into an int through a string round-trip.
        Dimension jRoFieldSize = new Dimension(100, Integer.parseInt(Long.toString(Math.round(cellSize.height*1.5))));
        Font font = roField.getFont();
        Font largerFont = new Font(font.getFontName(), font.getStyle(), font.getSize() + 2);
        roField.setFont(largerFont);
        roField.setPreferredSize(jRoFieldSize);
        estIdField.setFont(largerFont);
        estIdField.setPreferredSize(jRoFieldSize);
        roPanel.add(roLabel);
        roPanel.add(roField);
        mainPanel.add(roPanel, gbc);

        gbc.gridx++;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = rightInsets;

        // Panel chứa nhãn và ô nhập liệu cho trường "Discount"
        BackgroundPanel discountPanel = new BackgroundPanel(toolbarColor);
        discountPanel.setLayout(new FlowLayout());
        // Starts from the shop-wide discount in SearchState; showEstimate writes it again, so
        // edits made while one estimate is open are lost on the next estimate.
        discountField = new JTextField(SearchState.shopDiscount.toString());
        discountField.setEnabled(true);
        JLabel discountLabel = new JLabel(bundle.getString("lb_adj_extra_discount"));
        JLabel percentOffLabel = new JLabel("% OFF");
        discountField.setFont(largerFont);
        discountField.setColumns(6);
        discountPanel.add(discountLabel);
        discountPanel.add(discountField);
        discountPanel.add(percentOffLabel);
        mainPanel.add(discountPanel, gbc);

        add(mainPanel, BorderLayout.NORTH);

        BackgroundPanel toolPanel = new BackgroundPanel();
        toolPanel.setLayout(new BorderLayout());
        toolPanel.add(toolBar, BorderLayout.PAGE_START);
        toolPanel.add(linePanel, BorderLayout.CENTER);

        add(toolPanel, BorderLayout.CENTER);

        table = linePanel.getTable();
        // Must run after table is taken from linePanel, because it reads the table's column 0.
        setupColumnListener();

        // Shared close path: if the toolbar reports unsaved changes and is not locked, the user
        // must confirm, and Cancel leaves the dialog open. Otherwise it hides at once. In both
        // closing cases the fields are cleared after hiding.
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                if ( toolBar.isDirty() && !toolBar.isLocked()) {
                    int response = JOptionPane.showConfirmDialog(
                            null,
                            bundle.getString("ms_exit_confirm_without_push"),
                            bundle.getString("tt_exit_confirm"),
                            JOptionPane.OK_CANCEL_OPTION);
                    if ( response == JOptionPane.OK_OPTION ) {
                        EstimateDialog.this.setVisible(false);
                        clearFields();
                    }
                } else {
                    EstimateDialog.this.setVisible(false);
                    clearFields();
                }
            }
        };

        // DO_NOTHING_ON_CLOSE stops Swing from hiding the window on its own, so the window-close
        // button goes through the same confirmation as the action listener; the event argument is
        // unused, hence null.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener( new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                actionListener.actionPerformed(null);
            }
        });

        // The size is set first as both current and minimum size and the dialog is centered on the
        // owner; WindowBounds.restoreBounds is called last, so any bounds it applies take
        // precedence.
        Dimension minimumSize = new Dimension(1280, 768);
        setSize(minimumSize);
        setMinimumSize(minimumSize);
        setLocationRelativeTo(owner);
        WindowBounds.restoreBounds(this);
    }

    /**
     * set event listener để điều chỉnh độ rộng cột đầu tiên (cột "process")
     */
    private void setupColumnListener() {
        // Skipped when the table is missing or has no columns. Otherwise every width change of
        // column 0 recomputes the toolbar button width, and one initial call syncs it right away.
        if (table != null && table.getColumnCount() > 0) {
            // Thêm listener để theo dõi thay đổi độ rộng của cột
            table.getColumnModel().getColumn(0).addPropertyChangeListener(evt -> {
                if ("width".equals(evt.getPropertyName())) {
                    adjustColumnWidth();
                }
            });
            adjustColumnWidth();
        }
    }

    /**
     * hiển thị file estimate
     */
    public void showEstimate(Estimation estimate) {
        // Stores the estimation first, since showShopName and the OrderActions methods read this
        // field.
        this.estimate = estimate;

        vinLabel.setText(estimate.getVin());

        // joinWith puts single spaces between year, make and model, e.g. "2019 Honda Civic".
        vehicleLabel.setText(StringUtils.joinWith(" ", estimate.getYear(),
                estimate.getMake(),
                estimate.getModel()));

        orderFileLabel.setText(estimate.getFileName());
        insuranceLabel.setText(estimate.getInsuranceCompany());

        ownerLabel.setText(StringUtils.joinWith(" ", estimate.getOwnerFirstName(),
                estimate.getOwnerLastName()));

        dateLabel.setText(AppUtils.DATE_FORMAT.format(estimate.getFileDate()));

        claimLabel.setText(estimate.getClaimNum());
        roField.setText(estimate.getRoId());
        // A blank RO number turns the field pink to mark it as still needing input;
        // showNewRoNumber resets it to white once a new RO is set.
        if (StringUtils.isBlank(estimate.getRoId())) {
            roField.setBackground(Color.PINK);
        } else {
            roField.setBackground(Color.WHITE);
        }
        // A non-blank new file ID takes priority over the original file ID; if both are missing,
        // the field is empty and turns pink.
        String estId = StringUtils.isNotBlank(estimate.getNewFileId()) ? estimate.getNewFileId() : estimate.getFileId();
        estIdField.setText(estId != null ? estId : "");
        if (StringUtils.isBlank(estIdField.getText())) {
            estIdField.setBackground(Color.PINK);
        } else {
            estIdField.setBackground(Color.WHITE);
        }

        discountField.setText(SearchState.shopDiscount.toString());

        showShopName();

        // Called before the search so the toolbar's OEM controls match the newly loaded
        // estimation.
        if (toolBar != null) {
            toolBar.updateOemVisibility();
        }

        // Loads the estimation's lines into the table using the shared parts types; runs last,
        // after all header fields are filled.
        linePanel.search(estimate, types);
    }

    @Override
    public void showShopName() {
        // No-op before any estimation is shown, so the toolbar can call it safely at any time.
        if (estimate != null) {
            shopNameLabel.setText(estimate.getShopName());
        }
    }

    /**
     * Resets the visible text and line items only. The estimate field, the discount text and the
     * pink or white field backgrounds are left as they are.
     */
    public void clearFields() {
        vinLabel.setText("");
        vehicleLabel.setText("");
        orderFileLabel.setText("");
        insuranceLabel.setText("");
        ownerLabel.setText("");
        dateLabel.setText("");
        claimLabel.setText("");
        roField.setText("");
        estIdField.setText("");
        shopNameLabel.setText("");

        linePanel.clearItems();
    }

    @Override
    public boolean isAdjusted() {
        // Reports true when no estimation is loaded.
        return estimate == null ? true : estimate.isAdjusted();
    }

    @Override
    public Estimation getEstimation() {
        return estimate;
    }

    @Override
    public void clearAdjusted() {
        // Needs a loaded estimation; called before showEstimate it would dereference null.
        estimate.setAdjusted(false);
    }

    @Override
    public String getRoNumber() {
        // Returns "" for blank input, otherwise the trimmed text, so "  R123 " becomes "R123".
        return StringUtils.isBlank(roField.getText()) ? "" : roField.getText().trim();
    }

    @Override
    public void focusRoNumber() {
        roField.requestFocusInWindow();
    }

    @Override
    public void applyRoNumber() {
        // A blank RO field leaves the estimation's new RO ID untouched rather than clearing it.
        if ( StringUtils.isNotBlank(getRoNumber())) {
            estimate.setNewRoId(getRoNumber());
        }
    }

    @Override
    public void showNewRoNumber() {
        // Copies the estimation's new RO back into the field. Focus moves to the VIN label and the
        // field turns white only when that value is non-blank.
        roField.setText(estimate.getNewRoId());
        if ( StringUtils.isNotBlank(estimate.getNewRoId()) ) {
            vinLabel.requestFocusInWindow();
            roField.setBackground(Color.WHITE);
        }
    }

    @Override
    public String getEstimateId() {
        return StringUtils.isBlank(estIdField.getText()) ? "" : estIdField.getText().trim();
    }

    @Override
    public void focusEstimateId() {
        estIdField.requestFocusInWindow();
    }

    @Override
    public void applyEstimateId() {
        // Same rule as applyRoNumber: blank input never overwrites the new file ID.
        if ( StringUtils.isNotBlank(getEstimateId())) {
            estimate.setNewFileId(getEstimateId());
        }
    }

    @Override
    public void showNewEstimateId() {
        estIdField.setText(estimate.getNewFileId());
        if ( StringUtils.isNotBlank(estimate.getNewFileId()) ) {
            estIdField.setBackground(Color.WHITE);
        }
    }

    @Override
    public void setVisible(boolean b) {
        // Runs the OEM visibility refresh and queues the focus request before super.setVisible.
        // For this modal dialog super.setVisible(true) blocks until the dialog closes, and the
        // queued runnable then runs from the modal event loop once the window is up.
        if (b && toolBar != null) {
            toolBar.updateOemVisibility();
        }
        
        if ( b ) {
            SwingUtilities.invokeLater(() -> {
                // Focus goes to the RO field when it is still empty, otherwise to the VIN label.
                if ( roField != null && StringUtils.isBlank(roField.getText())) {
                    roField.requestFocusInWindow();
                } else if ( vinLabel != null ){
                    vinLabel.requestFocusInWindow();
                }
            });
        }
        super.setVisible(b);
    }

    @Override
    public void refresh() {
        repaint();
    }

    @Override
    public void hideWindow() {
        this.setVisible(false);
    }

    @Override
    public Double getDiscount() {
        try {
            // Accepts values from 0 up to but excluding 100: "15" gives 15.0, "100" or "-1" shows
            // the error and returns null, and "abc" fails parsing and takes the same path. A null
            // result tells the caller the input was rejected, and the field is focused with its
            // text selected for correction.
            double discount = Double.parseDouble(discountField.getText());
            if (discount < 0 || discount >= 100) {
                JOptionPane.showMessageDialog(
                        this,
                        bundle.getString("ms_invalid_disc"),
                        bundle.getString("tt_error"),
                        JOptionPane.ERROR_MESSAGE
                );
                discountField.requestFocusInWindow();
                discountField.selectAll();
                return null;
            } else {
                return discount;
            }
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(
                    this, 
                    bundle.getString("ms_invalid_disc"), 
                    bundle.getString("tt_error"), 
                    JOptionPane.ERROR_MESSAGE
            );
            discountField.requestFocusInWindow();
            discountField.selectAll();
            return null;
        }
    }

    @Override
    public void changeAllNcToInclude() {
        // Changes only rows whose process type is Not_To_Change, setting them to Include; other
        // rows keep their value. A single fireTableDataChanged after the loop repaints all rows at
        // once.
        LineItemTableModel lineItemModel = (LineItemTableModel)linePanel.getTable().getModel();
        for (int row = 0; row < lineItemModel.getRowCount(); row++) {
            if ( (ProcessType)lineItemModel.getValueAt(row, 0) == ProcessType.Not_To_Change) {
                lineItemModel.setValueAt(ProcessType.Include, row, 0);
            }
        }
        lineItemModel.fireTableDataChanged();
    }

    @Override
    public void setAllNotToChange() {
        LineItemTableModel lineItemModel = (LineItemTableModel)linePanel.getTable().getModel();
        for (int row = 0; row < lineItemModel.getRowCount(); row++) {
            // Rows already marked Not_To_Order keep that state; every other row becomes
            // Not_To_Change.
            if ( (ProcessType)lineItemModel.getValueAt(row, 0) != ProcessType.Not_To_Order) {
                lineItemModel.setValueAt(ProcessType.Not_To_Change, row, 0);
            }
        }
        lineItemModel.fireTableDataChanged();
    }

    @Override
    public void setAllNotToOrder() {
        LineItemTableModel lineItemModel = (LineItemTableModel)linePanel.getTable().getModel();
        for (int row = 0; row < lineItemModel.getRowCount(); row++) {
            // Marks every row Not_To_Order without exception.
            lineItemModel.setValueAt(ProcessType.Not_To_Order, row, 0);
        }
        lineItemModel.fireTableDataChanged();
    }

    @Override
    public void orderOemOnly() {
        LineItemTableModel lineItemModel = (LineItemTableModel)linePanel.getTable().getModel();
        for (int row = 0; row < lineItemModel.getRowCount(); row++) {
            // Column 1 holds the item index used to look up the LineItem, and column 3 holds the
            // displayed type.
            int itemIndex = (Integer)lineItemModel.getValueAt(row, 1);
            
            // Lấy item từ model để kiểm tra
            LineItem lineItem = lineItemModel.getLineItem(itemIndex);
            Object type = lineItemModel.getValueAt(row, 3);
            
            // Không khóa các item có type là PAN
            if ( !isPanItem(lineItem, type)) {
                lineItemModel.setValueAt(ProcessType.Not_To_Order, row, 0);
            }
        }
        lineItemModel.fireTableDataChanged();
    }

    /**
     * Kiểm tra xem LineItem có phải là PAN hay không
     */
    private boolean isPanItem(LineItem lineItem, Object type) {
        // Four checks in turn, returning true on the first match: the item's PartsType code, the
        // item's stored type name, the PartsType found by the column's description, and the column
        // text itself. Each comparison is against "PAN" ignoring case. A null item or null type
        // skips its checks, and if nothing matches the result is false.
        if (lineItem != null) {
            // Kiểm tra trong LineItem object
            if (lineItem.getPartsType() != null && "PAN".equalsIgnoreCase(lineItem.getPartsType().getType())) {
                return true;
            }
            
            // Kiểm tra trong partsTypeName
            if ("PAN".equalsIgnoreCase(lineItem.getPartsTypeName())) {
                return true;
            }
        }
        
        // Kiểm tra trong type parameter
        if (type != null) {
            PartsType partsType = PartsTypeHelper.getByDesc(type.toString());
            if (partsType != null && "PAN".equalsIgnoreCase(partsType.getType())) {
                return true;
            }
            
            // Kiểm tra trong description
            if ("PAN".equalsIgnoreCase(type.toString())) {
                return true;
            }
        }
        
        return false;
    }

    @Override
    public void restoreLines() {
        // The filter is disabled first, then the model's change marks are cleared, and then the
        // current lines are reloaded, so the reload shows every line without leftover changes.
        linePanel.getLineItemsPanel().disableFilter();
        LineItemTableModel lineItemModel = (LineItemTableModel)linePanel.getTable().getModel();
        lineItemModel.clearChanged();
        linePanel.getLineItemsPanel().reloadCurrent();
    }

    @Override
    public void toggleSupplement() {
        linePanel.getLineItemsPanel().toggleFilter();
    }
    
    /**
     * Cập nhật width cột và button panel
     */
    @Override
    public void trackColumnWidth() {
        // Same steps as setupColumnListener. Each call adds one more width listener to column 0,
        // so repeated calls make a single width change run adjustColumnWidth once per added
        // listener.
        if (table != null && table.getColumnCount() > 0) {
            // Thêm listener để theo dõi thay đổi độ rộng của cột
            table.getColumnModel().getColumn(0).addPropertyChangeListener(evt -> {
                if ("width".equals(evt.getPropertyName())) {
                    adjustColumnWidth();
                }
            });
            adjustColumnWidth();
        }
    }
    
    /**
     * Điều chỉnh độ rộng của cột đầu tiên và button panel
     */
    private void adjustColumnWidth() {
        // Lấy tableHeader
        JTableHeader tableHeader = table.getTableHeader();

        // Expects table to be non-null; both callers check this before calling.
        if (tableHeader != null) {
            // Lấy renderer của header cho cột đầu tiên
            TableCellRenderer headerRenderer = tableHeader.getDefaultRenderer();

            // Tạo component của header để lấy kích thước
            Component headerComp = headerRenderer.getTableCellRendererComponent(
                    table,
                    table.getColumnModel().getColumn(0).getHeaderValue(),
                    false, false, -1, 0
            );

            // Lấy kích thước của header
            Dimension headerSize = headerComp.getPreferredSize();

            // Lấy độ rộng hiện tại của cột
            int columnWidth = table.getColumnModel().getColumn(0).getWidth();

            // Đảm bảo cột không bị quá nhỏ
            int minimumWidth = Math.max(headerSize.width, columnWidth);

            // Cập nhật kích thước button
            toolBar.setButtonWidth(minimumWidth);
        }
    }
}
