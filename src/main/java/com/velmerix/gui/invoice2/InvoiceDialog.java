/*
 * Modal dialog that invoices one matched part from an estimate line. The constructor picks the
 * starting supplier and client preferences, lays out the part, invoice, quantity and price fields,
 * and wires three buttons. loadItem must then fill the fields from a MatchParts before either
 * action button is used. Preview and Issue both run validate first, which also parses listPrice
 * and cost. Preview renders a PDF locally; Issue sends an IssueInvoiceRequest through
 * SearchState.matchService and, on success, stores the returned invoices on the item and records
 * the invoice in the OrderLinesView.
 */
package com.velmerix.gui.invoice2;

import com.velmerix.AppUtils;
import com.velmerix.SearchState;
import com.velmerix.client.Tax;
import com.velmerix.estimate.Estimation;
import com.velmerix.gui.api.StatusProgressDialog;
import com.velmerix.gui.components.BackgroundPanel;
import com.velmerix.gui.components.DecimalKeyFilter;
import com.velmerix.gui.components.HighlightCheckBox;
import com.velmerix.gui.components.IntegerKeyFilter;
import com.velmerix.gui.components.MessageDialogs;
import com.velmerix.gui.components.Messages;
import com.velmerix.gui.components.WindowBounds;
import com.velmerix.gui.estimate.OrderLinesView;
import com.velmerix.gui.invoice.InvoicePreferenceAccessor;
import com.velmerix.gui.invoice.InvoicePreferenceDialog;
import com.velmerix.parts.InventorySource;
import com.velmerix.parts.Invoice;
import com.velmerix.parts.InvoicePreference;
import com.velmerix.parts.InvoicePreferenceClient;
import com.velmerix.parts.InvoicePreferenceSupplier;
import com.velmerix.parts.IssueInvoiceRequest;
import com.velmerix.parts.IssueInvoiceResponse;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvoiceDialog extends JDialog implements InvoicePreferenceAccessor {
    private static final Logger log = LoggerFactory.getLogger(InvoiceDialog.class);

    /**
     * Passed to both PDF calls; it is assigned only at the end of the constructor, before the
     * dialog can be shown.
     */
    private StatusProgressDialog waitDialog;
    private NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);

    /**
     * Set by loadItem and read by both buttons, so clicking before loadItem has run would have no
     * item to validate.
     */
    private MatchParts selectedItem;
    private BackgroundPanel itemsPanel;
    private BackgroundPanel buttonPanel;
    private Estimation emsRecord;
    private JComboBox<Integer> quantityBox = new JComboBox<>();

    private JButton issueButton;
    private JButton previewButton;
    private JButton cancelButton;

    private JTextField invoiceNumberField;
    /**
     * Taken once, when the dialog is built; the issue request sends this time, while the preview
     * stamps today's date at click time.
     */
    private LocalDateTime invoiceDateTime = LocalDateTime.now();

    private JTextField partNumberField;
    private JTextField descriptionField;
    private JTextField locationField;
    private JCheckBox reduceInventoryBox;
    private JTextField listPriceField;
    private JTextField costField;

    private String defaultDescription;
    /**
     * A cap on the invoiced quantity that validate applies on top of the quantity still left to
     * invoice.
     */
    private Integer maxQuantity;
    /**
     * The estimate's full path, used as the key into SearchState.quantityMappings.
     */
    private String emsKey;
    private JButton customButton;

    /**
     * Shows 1234.5 as "1,234.50"; validate strips the commas again before parsing.
     */
    private DecimalFormat priceFormat = new DecimalFormat("#,##0.00");
    private DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Only mirrors the field text; validate and both buttons read invoiceNumberField, not this
     * value.
     */
    private Long invoiceNumber = 0L;
    /**
     * Written by validate on success and read right after by the button that called it, so a stale
     * value is never sent.
     */
    private double listPrice;
    private double cost;
    private InventorySource inventorySource;
    /**
     * Shared holder of the chosen supplier and client. The accessor setters change it in place, so
     * a preference picked in the custom dialog applies to the next preview or issue.
     */
    private InvoicePreference invoicePreference;
    private InvoicePreferenceSupplier supplier;
    private InvoicePreferenceClient client;

    public InvoiceDialog(JFrame owner, String title, Estimation emsRecord, Integer lineNum, String defaultDescription, Integer maxQuantity, OrderLinesView orderLinesView, InventorySource inventorySource) {
        super(owner, title, true);
        this.inventorySource = inventorySource;
        this.emsRecord = emsRecord;
        this.maxQuantity = maxQuantity;
        this.defaultDescription = defaultDescription;
        emsKey = AppUtils.getFullPath(emsRecord);
        client = SearchState.getPrimaryPref().getClient();
        List<InvoicePreferenceSupplier> suppliers = SearchState.getPrimaryPref().getSuppliers();
        // Uses the first supplier flagged as default, otherwise the first in the list; an empty
        // list gives a blank supplier so invoicePreference is never built with null.
        if (!suppliers.isEmpty()) {
            this.supplier = suppliers.stream().filter(InvoicePreferenceSupplier::getIsDefault).findFirst().orElse(suppliers.get(0));
        } else {
            this.supplier = new InvoicePreferenceSupplier();
        }
        this.invoicePreference = new InvoicePreference(supplier, client);

        ResourceBundle messages = Messages.getBundle();
        setIconImage(AppUtils.loadDefaultIcon(getClass()).getImage());
        setLayout(new BorderLayout());

        itemsPanel = new BackgroundPanel();
        buttonPanel = new BackgroundPanel();

        JScrollPane scrollPane = new JScrollPane(itemsPanel);
        add(scrollPane, BorderLayout.CENTER);

        int padding = 15;
        Border outerPadding = BorderFactory.createEmptyBorder(padding, padding, padding, padding);
        TitledBorder invoiceDetailsBorder = BorderFactory.createTitledBorder("");
        itemsPanel.setBorder(BorderFactory.createCompoundBorder(
                outerPadding,
                invoiceDetailsBorder
        ));
        // Set the layout manager
        itemsPanel.setLayout(new GridBagLayout());

        // Create constraints for the components
        GridBagConstraints constraints = new GridBagConstraints();

        // Customize insets for padding
        Insets leftInset = new Insets(5, 0, 5, 15);
        Insets rightInset = new Insets(5, 15, 5, 0);
        Insets middleInset = new Insets(5, 15, 5, 15);

        // Part number
        constraints.fill = GridBagConstraints.NONE;
        // Each row is a FlowLayout panel placed in grid column 0, and gridy advances by one per
        // row to stack them.
        constraints.gridx = 0;
        constraints.gridy = 0;

        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = rightInset;
        BackgroundPanel partNumberPanel = new BackgroundPanel();
        partNumberPanel.setLayout(new FlowLayout());
        partNumberPanel.add(new JLabel(messages.getString("lb_part_num") + ":"));
        partNumberField = new JTextField();
        partNumberField.setColumns(30); // Set the width using columns
        // Read-only; loadItem fills it from the selected part.
        partNumberField.setEditable(false);
        partNumberPanel.add(partNumberField);
        itemsPanel.add(partNumberPanel, constraints);
        constraints.gridy++;

        // Description
        constraints.gridx = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = rightInset;
        BackgroundPanel descriptionPanel = new BackgroundPanel();
        descriptionPanel.setLayout(new FlowLayout());
        descriptionPanel.add(new JLabel(messages.getString("lb_desc") + ":"));
        descriptionField = new JTextField();
        descriptionField.setColumns(50); // Set the width using columns
        descriptionPanel.add(descriptionField);
        itemsPanel.add(descriptionPanel, constraints);
        constraints.gridy++;

        // location
        constraints.gridx = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = rightInset;
        BackgroundPanel locationPanel = new BackgroundPanel();
        locationPanel.setLayout(new FlowLayout());
        locationPanel.add(new JLabel(messages.getString("lb_location") + ":"));
        locationField = new JTextField();
        locationField.setColumns(50); // Set the width using columns
        locationField.setEditable(false);
        locationPanel.add(locationField);
        itemsPanel.add(locationPanel, constraints);
        constraints.gridy++;

        // horizontal line
        constraints.gridx = 0;
        // The separator spans four columns and stretches across them; fill and gridwidth are reset
        // afterwards so the rows below are not stretched.
        constraints.gridwidth = 4;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(5, 0, 5, 0);
        JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
        itemsPanel.add(separator, constraints);
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = 1;

        // Invoice Number
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = rightInset;
        BackgroundPanel invoiceNumberPanel = new BackgroundPanel();
        invoiceNumberPanel.setLayout(new FlowLayout());
        invoiceNumberPanel.add(new JLabel(messages.getString("lb_inv_number") + ":"));
        invoiceNumberField = new JTextField();
        // Key filtering only limits typing; validate still rejects text that Long.parseLong cannot
        // read.
        addIntegerFilter(invoiceNumberField);
        invoiceNumberField.setColumns(20); // Set the width using columns
        invoiceNumberPanel.add(invoiceNumberField);
        itemsPanel.add(invoiceNumberPanel, constraints);

        constraints.gridx = 0;
        constraints.gridy++;

        // Quantity
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = rightInset;
        BackgroundPanel quantityPanel = new BackgroundPanel();
        quantityPanel.setLayout(new FlowLayout());
        quantityPanel.add(new JLabel(messages.getString("lb_qty") + ":"));
        // loadItem fills this box with 1..requestedQty, so the quantity used everywhere is the
        // selected index plus one.
        quantityPanel.add(quantityBox);

        // List price
        quantityPanel.add(new JLabel(messages.getString("lb_list_price") + ":"));
        listPriceField = new JTextField();
        listPriceField.setColumns(10); // Set the width using columns
        addDecimalFilter(listPriceField);
        listPriceField.setHorizontalAlignment(SwingConstants.RIGHT); // right alignment
        quantityPanel.add(listPriceField);

        JLabel costLabel;
        costLabel = new JLabel(messages.getString("lb_cost") + ":");
        // Cost stays hidden but still holds the item's cost; validate parses it into cost, which
        // only the issue request sends.
        costLabel.setVisible(false);
        quantityPanel.add(costLabel);
        costField = new JTextField();
        costField.setColumns(10); // Set the width using columns
        addDecimalFilter(costField);
        costField.setHorizontalAlignment(SwingConstants.RIGHT); // right alignment
        quantityPanel.add(costField);
        costField.setVisible(false);

        itemsPanel.add(quantityPanel, constraints);

        constraints.gridx = 0;
        constraints.gridy++;

        // Invoice Preference
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = rightInset;
        BackgroundPanel preferencePanel = new BackgroundPanel();
        preferencePanel.setLayout(new FlowLayout());
        preferencePanel.add(new JLabel(messages.getString("lb_inv_preference") + ":"));
        customButton = new JButton(messages.getString("bt_custom"));
        // The preference dialog gets this dialog as its InvoicePreferenceAccessor and reports the
        // user's choices through setClientPreference and setSupplierPreference.
        customButton.addActionListener(e -> {
            InvoicePreferenceDialog dialog = new InvoicePreferenceDialog(owner, messages.getString("tt_invoice_preference"), messages, this);
            dialog.setVisible(true);
        });
        preferencePanel.add(customButton);
        itemsPanel.add(preferencePanel, constraints);

        // Reduce Inventory Checkbox
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = rightInset;
        BackgroundPanel reduceInventoryPanel = new BackgroundPanel();
        reduceInventoryPanel.setLayout(new FlowLayout());
        reduceInventoryBox = new HighlightCheckBox();
        reduceInventoryBox.setText(messages.getString("lb_inv_reduce_qty"));
        // Selected by default; its state is sent as reduceInventory when issuing.
        reduceInventoryBox.setSelected(true); // Set the initial state
        reduceInventoryPanel.add(reduceInventoryBox);
        itemsPanel.add(reduceInventoryPanel, constraints);

        constraints.gridx = 0;
        constraints.gridy++;

        // Buttons(Cancel, Preview Invoice, Issue Invoice)
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = rightInset;
        buttonPanel.setLayout(new FlowLayout());
        cancelButton = new JButton(messages.getString("bt_cancel"));
        previewButton = new JButton(messages.getString("bt_preview_invoice"));
        issueButton = new JButton(messages.getString("bt_issue_invoice"));
        buttonPanel.add(cancelButton);
        buttonPanel.add(new JLabel("  "));
        buttonPanel.add(previewButton);
        buttonPanel.add(new JLabel("  "));
        buttonPanel.add(issueButton);
        itemsPanel.add(buttonPanel, constraints);

        cancelButton.addActionListener(e -> dispose());
        previewButton.addActionListener(e -> {
            String error = validate(selectedItem);
            if (error != null) {
                JOptionPane.showMessageDialog(this, error);
                return;
            }
            try {
                // Built only in memory for the PDF, with the same number, quantity, price and
                // preference that Issue would send.
                Invoice invoice = new Invoice()
                        .setInvoiceNumber(Long.parseLong(invoiceNumberField.getText().trim()))
                        .setInvoiceDate(LocalDate.now().format(dateFormatter))//
                        .setDescription(descriptionField.getText())//
                        .setVin(emsRecord.getVin())//
                        .setPnId(selectedItem.getPnId())//
                        .setPartsNumber(selectedItem.getPartsNumber())//
                        .setQty(quantityBox.getSelectedIndex() + 1)
                        .setPrice(listPrice)
                        .setInvoicePreference(invoicePreference)
                        .setSupplierTaxId(invoicePreference.getSupplierTaxId())
                        ;
                // For Canada, the taxes are every SearchState tax whose province matches the
                // company province, and the rate is their sum; for example, entries of 5 and 7
                // give 12. Elsewhere, the supplier's single tax name and rate are used.
                if (SearchState.country.equalsIgnoreCase("CAN")) {
                    invoice.setTaxes(SearchState.taxes.stream().filter(m -> m.getProvinceState().equals(invoicePreference.getCompanyProvince())).toList())
                            .setTaxRate(SearchState.taxes.stream().filter(m -> m.getProvinceState().equals(invoicePreference.getCompanyProvince())).mapToDouble(Tax::getRate).sum());
                } else {
                    invoice.setTaxes(List.of(new Tax().setName(invoicePreference.getSupplierTaxName()).setRate(invoicePreference.getSupplierTaxRate())))
                            .setTaxRate(invoicePreference.getSupplierTaxRate());
                }
                // The true flag marks a preview; the Issue path passes false for the invoice the
                // server returns.
                AppUtils.openInvoicePdfAsync(this, waitDialog, messages, invoice, emsRecord.getFileName(), true, descriptionField.getText());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, ex.toString());
            }
        });
        issueButton.addActionListener(e -> {
            String error = validate(selectedItem);
            if (error != null) {
                JOptionPane.showMessageDialog(this, error);
                return;
            }
            IssueInvoiceRequest request = new IssueInvoiceRequest()
                    .setVin(emsRecord.getVin())
                    .setEmsFileName(emsRecord.getFileName())
                    .setInvoiceNumber(Long.parseLong(invoiceNumberField.getText().trim()))
                    .setDescription(descriptionField.getText())
                    .setInvoiceDate(invoiceDateTime)
                    .setInventoryId(selectedItem.getInventoryId())
                    .setPrice(listPrice)
                    .setCost(cost)
                    .setQty(quantityBox.getSelectedIndex() + 1)
                    .setInvoicePreference(invoicePreference)
                    .setReduceInventory(reduceInventoryBox.isSelected())
                    .setSupplierTaxId(invoicePreference.getSupplierTaxId())
                    .setVendorInventory(selectedItem.getVendorId() != null)
                    ;
            if (SearchState.country.equalsIgnoreCase("CAN")) {
                request.setTaxes(SearchState.taxes.stream().filter(m -> m.getProvinceState().equals(invoicePreference.getCompanyProvince())).toList());
            } else {
                request.setTaxes(List.of(new Tax().setName(invoicePreference.getSupplierTaxName()).setRate(invoicePreference.getSupplierTaxRate())));
            }
            IssueInvoiceResponse response;
            try {
                response = SearchState.matchService.issueInvoice(SearchState.shopId, SearchState.orgId, SearchState.vendorId, request);
                if (response.isSuccess()) {
                    // Storing the returned invoices lets the next validate call reject this
                    // invoice number and subtract its quantity.
                    selectedItem.setInvoices(response.getInvoices());
                    orderLinesView.recordInvoice(lineNum, request.getInventoryId(), request.getQty(), selectedItem.getVendorId() != null,request.getInvoiceNumber());
                    // The response is searched for the invoice with the number just sent, so the
                    // PDF shows the invoice as the server stored it.
                    Invoice invoice = response.getInvoices().stream().filter(m -> Objects.equals(m.getInvoiceNumber(), request.getInvoiceNumber())).findAny().get();
                    AppUtils.openInvoicePdfAsync(this, waitDialog, messages, invoice, emsRecord.getFileName(), false, descriptionField.getText());
                } else {
                    JOptionPane.showMessageDialog(this, response.getMessage());
                }
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, ex.toString());
            }
        });
        itemsPanel.add(buttonPanel, constraints);

        add(scrollPane, BorderLayout.CENTER);

        Dimension dialogSize = new Dimension(800, 500);
        setSize(dialogSize);
        setMinimumSize(dialogSize);

        setLocationRelativeTo(owner); // Center the dialog relative to the owner JFrame
        // Restored after centering, so saved bounds, when present, replace the centered position.
        WindowBounds.restoreBounds(this);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        waitDialog = MessageDialogs.getStatusDialog();
    }

    /**
     * Resets the quantity choices on each call, so one dialog can be loaded with another item.
     */
    public void loadItem(MatchParts item, int requestedQty) {
        selectedItem = item;
        quantityBox.removeAllItems();
        partNumberField.setText(item.getPartsNumber());
        descriptionField.setText(defaultDescription);
        locationField.setText(item.getLocation());
        // add the quantity in ems or invoiced quantity
        for (int i = 1; i <= requestedQty; i++) {
            quantityBox.addItem(i);
        }
        quantityBox.setSelectedIndex(0);
        boolean priceEditable = false;
        // Prices are editable only for CLIENT stock owned by the current shop id
        // (case-insensitive) or SAMEOWNER stock owned by the current client; any other source
        // keeps them read-only.
        switch (inventorySource) {
            case CLIENT -> priceEditable = item.getClientId() != null && item.getClientId().equalsIgnoreCase(SearchState.shopId);
            case SAMEOWNER -> priceEditable = item.getClientId() != null && AppUtils.isOwnedByCurrentClient(item.getClientId());
        }
        listPriceField.setText(priceFormat.format(item.getListPrice()));

        listPriceField.setEditable(priceEditable);
        costField.setText(priceFormat.format(item.getCost()));
        costField.setEditable(priceEditable);
    }

    /**
     * Returns the first problem as a message, or null if the input is valid. It also writes back
     * the trimmed field text, refills blank price fields and sets listPrice and cost, so callers
     * must run it before reading those values.
     */
    private String validate(MatchParts item) {
        // invoice number
        invoiceNumberField.setText(invoiceNumberField.getText().trim());
        descriptionField.setText(descriptionField.getText().trim());
        if (descriptionField.getText().isBlank()) {
            return "Description is required";
        }
        if (descriptionField.getText().length() > 200) {
            return "Description is too long, cannot exceed 200 characters";
        }
        if (invoiceNumberField.getText().isBlank()) {
            return "Invoice Number is required";
        }

        Long num = null;
        try {
            num = Long.parseLong(invoiceNumberField.getText().trim());
        } catch (NumberFormatException ex) {
            return "Invoice Number must be numeric";
        }
        Long invoiceNum = num;
        // An invoice number already on this item is rejected, whether or not that invoice was
        // voided.
        if (item.getInvoices().stream().anyMatch(m -> Objects.equals(m.getInvoiceNumber(), invoiceNum))) {
            return "Invoice Number already exists";
        }

        // qty
        if (quantityBox.getSelectedIndex() < 0) {
            return "Quantity is required. Please check the invoice history for the quantity already invoiced";
        }
        // The remaining quantity is the mapped quantity for the part (or the item's own quantity)
        // minus every invoice that is not voided. For example, 5 mapped with a live invoice of 2
        // and a voided one of 1 leaves 3; with maxQuantity 4 the cap is 3, so picking 4 fails.
        Integer partQuantity = SearchState.quantityMappings.get(emsKey).getOrDefault(item.getPnId(), item.getQty());
        if (item.getInvoices() != null) {
            for (Invoice inv : item.getInvoices().stream().filter(x -> !x.isVoided()).toList()) {
                partQuantity = partQuantity - inv.getQty();
            }
        }
        int minQty = Math.min(partQuantity, maxQuantity);
        if (minQty < quantityBox.getSelectedIndex() + 1) {
            return "Quantity exceeds the limit. Please check the invoice history for the quantity already invoiced";
        }

        // list price
        if (listPriceField.getText().isBlank()) {
            listPriceField.setText(priceFormat.format(item.getListPrice()));
            listPrice = item.getListPrice();
        } else {
            try {
                // Commas from priceFormat are removed first, so "1,234.50" parses as 1234.5.
                listPrice = Double.parseDouble(listPriceField.getText().trim().replace(",", ""));
            } catch (NumberFormatException ex) {
                return "List Price must be numeric";
            }
        }
        // cost
        if (costField.getText().isBlank()) {
            costField.setText(priceFormat.format(item.getCost()));
            cost = item.getCost();
        } else {
            try {
                cost = Double.parseDouble(costField.getText().trim().replace(",", ""));
            } catch (NumberFormatException ex) {
                return "Cost must be numeric";
            }
        }
        return null;
    }

    /**
     * Also puts the number into the field, which validate and the buttons read.
     */
    public void setInvoiceNumber(Long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
        this.invoiceNumberField.setText(this.invoiceNumber.toString());
    }

    /**
     * Adds an IntegerKeyFilter key listener to the given field.
     */
    private void addIntegerFilter(JTextField textField) {
        textField.addKeyListener(new IntegerKeyFilter());
    }

    /**
     * Adds a DecimalKeyFilter key listener to the given field.
     */
    private void addDecimalFilter(JTextField textField) {
        textField.addKeyListener(new DecimalKeyFilter());
    }

    @Override
    public void setClientPreference(InvoicePreferenceClient client) {
        // Updates both the field returned by the getter and the shared invoicePreference that the
        // buttons send.
        this.client = client;
        invoicePreference.setClient(client);
    }

    @Override
    public void setSupplierPreference(InvoicePreferenceSupplier supplier) {
        // Like setClientPreference, it keeps the getter and the shared invoicePreference in step.
        this.supplier = supplier;
        invoicePreference.setSupplier(supplier);
    }

    @Override
    public InvoicePreferenceClient getClientPreference() {
        return client;
    }

    @Override
    public InvoicePreferenceSupplier getSupplierPreference() {
        return supplier;
    }

}
