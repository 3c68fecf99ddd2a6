/*
 * Builds a modal two-tab dialog for invoice preferences. The first tab edits the suppliers and
 * billing client of SearchState.primaryPref and saves each through SearchState.matchService. The
 * second tab edits the single supplier and client of SearchState.secondaryPref and stores each
 * field through AppUtils.savePreference. On the first tab the supplier list and supplierComboBox
 * stay index-aligned, with one trailing entry for a new supplier, and the combo box's action
 * listener swaps selectedSupplier and refills the form. When SearchState.country is "CAN", the tax
 * fields are read-only and follow the chosen province; each save first runs a validator that
 * returns the first failing message or null.
 */
package com.velmerix.gui.invoice;

import com.velmerix.AppUtils;
import com.velmerix.SearchState;
import com.velmerix.client.Tax;
import com.velmerix.gui.components.BackgroundPanel;
import com.velmerix.gui.components.HighlightCheckBox;
import com.velmerix.gui.components.WindowBounds;
import com.velmerix.parts.InvoicePreferenceClient;
import com.velmerix.parts.InvoicePreferenceSupplier;
import com.velmerix.parts.InvoicePreferenceV2;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvoiceSettingsDialog extends JDialog {
    private static final Logger LOG = LoggerFactory.getLogger(InvoiceSettingsDialog.class);

    private BackgroundPanel companyPanel;
    private BackgroundPanel unusedPanel;
    private JButton saveBillingButton;

    // Company tab fields
    private JTextField supplierNameField;
    private JTextField supplierAddress1Field;
    private JTextField supplierAddress2Field;
    private JTextField supplierCityField;
    private JComboBox supplierProvinceBox;
    private JTextField supplierZipField;
    private JTextField supplierPhoneField;
    private JTextField supplierEmailField;
    private JTextField supplierTaxIdField;
    private JTextField supplierTaxRateField;
    private JTextField supplierTaxNameField;

    // Bill To / Ship To fields
    private JTextField billToNameField;
    private JTextField billToAddress1Field;
    private JTextField billToAddress2Field;
    private JTextField billToCityField;
    private JComboBox billToProvinceBox;
    private JTextField billToZipField;
    private JTextField shipToNameField;
    private JTextField shipToAddress1Field;
    private JTextField shipToAddress2Field;
    private JTextField shipToCityField;
    private JComboBox shipToProvinceBox;
    private JTextField shipToZipField;

    // Same As Bill Checkbox for Ship To
    private JCheckBox sameAsBillCheckBox;

    // Data models
    private InvoicePreferenceV2 invoicePreference = SearchState.primaryPref;
    /**
     * Index i here matches item i of supplierComboBox. The combo box has one extra last item for a
     * new supplier. saveSupplier and deleteSupplier change both together to keep that match.
     */
    private List<InvoicePreferenceSupplier> suppliers = SearchState.primaryPref.getSuppliers();

    /**
     * The supplier whose values the form shows. It can be a fresh, unsaved object with a null id,
     * and the delete button is enabled only when the id is non-null.
     */
    private InvoicePreferenceSupplier selectedSupplier = null;

    /**
     * Bill-to values come from this client and are shown read-only. Ship-to values are editable,
     * and saveBillingPreference writes both sets back into this object before sending it.
     */
    private InvoicePreferenceClient billingClient = SearchState.primaryPref.getClient();

    // Components for multi-supplier support
    private JComboBox<String> supplierComboBox;
    private JButton saveSupplierButton;
    private JButton deleteSupplierButton;
    private JCheckBox defaultSupplierCheckBox;

    private BackgroundPanel localPanel;
    private BackgroundPanel localPanel2;
    private JButton saveLocalButton;
    private JButton syncLocalButton;
    private JTextField localCompanyNameField;
    private JTextField localCompanyAddress1Field;
    private JTextField localCompanyAddress2Field;
    private JTextField localCompanyCityField;
    private JComboBox localCompanyProvinceBox;
    private JTextField localCompanyZipField;
    private JTextField localCompanyPhoneField;
    private JTextField localCompanyEmailField;
    private JTextField localSupplierTaxIdField;
    private JTextField localSupplierTaxNameField;
    private JTextField localSupplierTaxRateField;
    private JTextField localBillToNameField;
    private JTextField localBillToAddress1Field;
    private JTextField localBillToAddress2Field;
    private JTextField localBillToCityField;
    private JTextField localBillToZipField;
    private JComboBox localBillToProvinceBox;
    private JTextField localShipToNameField;
    private JTextField localShipToAddress1Field;
    private JTextField localShipToAddress2Field;
    private JTextField localShipToCityField;
    private JTextField localShipToZipField;
    private JComboBox localShipToProvinceBox;
    private JCheckBox localSameAsBillCheckBox;

    /**
     * Source for the local tab's bill-to and ship-to fields, and the client whose provinces
     * selectDefaultSupplier restores.
     */
    private InvoicePreferenceClient localClient = SearchState.secondaryPref.getClient();
    /**
     * get(0) requires secondaryPref to hold at least one supplier; with an empty list, building
     * the dialog throws IndexOutOfBoundsException before the constructor body runs.
     */
    private InvoicePreferenceSupplier localSupplier = SearchState.secondaryPref.getSuppliers().get(0);

    private ResourceBundle bundle;

    /**
     * Lays out both tabs row by row, wires every listener, and then calls selectDefaultSupplier,
     * which needs all components to exist. The dialog is modal over parentFrame, and bundle
     * supplies every label and message key used below.
     */
    public InvoiceSettingsDialog(JFrame parentFrame, String title, ResourceBundle bundle){
        super(parentFrame, title, true);
        // Starts on the first supplier so the delete button's initial state below has a supplier
        // to check. selectDefaultSupplier may pick a different one at the end of construction.
        if (!suppliers.isEmpty()) {
            selectedSupplier = suppliers.get(0);
        }
        else selectedSupplier = null;
        this.bundle = bundle;
        this.setIconImage(AppUtils.loadDefaultIcon(this.getClass()).getImage());

        this.setLayout(new BorderLayout());
        JTabbedPane tabbedPane = new JTabbedPane();
        add(tabbedPane, BorderLayout.CENTER);

        companyPanel = new BackgroundPanel();
        unusedPanel = new BackgroundPanel();

        // Create wrapper panel for company tab
        JPanel companyWrapper = new JPanel(new BorderLayout());
        companyWrapper.add(companyPanel, BorderLayout.CENTER);

        JScrollPane companyScrollPane = new JScrollPane(companyWrapper);
        tabbedPane.add("Company Preference", companyScrollPane);

        // Gives 15 pixels of empty border on all four sides of each tab panel.
        int lr_padding = 15;
        Border borderpadding = BorderFactory.createEmptyBorder(lr_padding, lr_padding, lr_padding, lr_padding);
        companyPanel.setBorder(borderpadding);
        companyPanel.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();

        // The outer constraints stack the supplier group and the billing group in one column. Each
        // group fills the width, and gridy is bumped between the groups.
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.anchor = GridBagConstraints.NORTH;

        // Common insets
        Insets labelInsets = new Insets(5, 0, 5, 15);
        Insets fieldInsets = new Insets(5, 15, 5, 0);
        Insets groupInsets = new Insets(5, 15, 5, 15);

        // Build supplier panel
        BackgroundPanel supplierPanel = new BackgroundPanel();
        supplierPanel.setBorder(BorderFactory.createTitledBorder("Supplier Information"));
        supplierPanel.setLayout(new GridBagLayout());
        GridBagConstraints gcSupplier = new GridBagConstraints();
        // Each row is its own FlowLayout panel placed at gridx 0. Rows stay at their natural width
        // and hug the left edge, and gridy grows by one after each row.
        gcSupplier.fill = GridBagConstraints.NONE;
        gcSupplier.anchor = GridBagConstraints.WEST;
        gcSupplier.insets = fieldInsets;
        gcSupplier.gridx = 0;
        gcSupplier.gridy = 0;

        // Supplier selection row
        BackgroundPanel supplierSelectPanel = new BackgroundPanel();
        supplierSelectPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        supplierSelectPanel.add(new JLabel(bundle.getString("lb_supplier")+":"));

        supplierComboBox = new JComboBox<>();
        // Builds the item list in the same order as suppliers. For example, a third supplier with
        // a null or empty name shows as "Supplier 3".
        for (int i = 0; i < suppliers.size(); i++) {
            String displayName = suppliers.get(i).getCompanyName();
            if (displayName == null || displayName.isEmpty()) {
                displayName = "Supplier " + (i + 1);
            }
            supplierComboBox.addItem(displayName);
        }
        // Added last, so the new-supplier entry is always at getItemCount() - 1, after all real
        // suppliers.
        supplierComboBox.addItem(bundle.getString("lb_new_supplier"));
        // Runs on a user pick and on each setSelectedIndex call made in this class. With two
        // suppliers the box has three items: index 2 starts a blank, unsaved supplier, and indexes
        // 0 and 1 load suppliers.get(0) and get(1).
        supplierComboBox.addActionListener(e -> {
            int selectedIndex = supplierComboBox.getSelectedIndex();
            if (selectedIndex == supplierComboBox.getItemCount() - 1) {
                // "New Supplier" is selected
                selectedSupplier = new InvoicePreferenceSupplier();
                clearSupplierFields();
                deleteSupplierButton.setEnabled(false);
                defaultSupplierCheckBox.setSelected(false);
                // Clearing leaves the province as it was, so this refreshes the tax fields from
                // it. For "CAN" they come from the province; otherwise they come from the new
                // object's own tax values.
                updateCompanyTaxFromProvince();
            } else if (selectedIndex >= 0 && selectedIndex < suppliers.size()) {
                selectedSupplier = suppliers.get(selectedIndex);
                fillSupplierFields();
                // A supplier loaded but never saved through the service has no id, so it cannot be
                // deleted yet.
                deleteSupplierButton.setEnabled(selectedSupplier.getId() != null);
                defaultSupplierCheckBox.setSelected(selectedSupplier.getIsDefault());
            } else {
                // No selection (empty list)
                clearSupplierFields();
                deleteSupplierButton.setEnabled(false);
                defaultSupplierCheckBox.setSelected(false);
            }
        });
        supplierSelectPanel.add(supplierComboBox);

        // Default supplier checkbox
        defaultSupplierCheckBox = new JCheckBox(bundle.getString("lb_default"));
        defaultSupplierCheckBox.setBackground(AppUtils.DEFAULT_COLOR);
        supplierSelectPanel.add(defaultSupplierCheckBox);

        supplierPanel.add(supplierSelectPanel, gcSupplier);
        gcSupplier.gridy++;

        // Supplier fields
        BackgroundPanel nameRow = new BackgroundPanel();
        nameRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        nameRow.add(createFieldLabel(bundle.getString("lb_inv_company_name")+":"));
        supplierNameField = new JTextField("");
        supplierNameField.setColumns(20);
        nameRow.add(supplierNameField);
        supplierPanel.add(nameRow, gcSupplier);
        gcSupplier.gridy++;

        BackgroundPanel addressRow = new BackgroundPanel();
        addressRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        addressRow.add(createFieldLabel(bundle.getString("lb_inv_address1")+":"));
        supplierAddress1Field = new JTextField("");
        supplierAddress1Field.setColumns(20);
        addressRow.add(supplierAddress1Field);
        addressRow.add(createFieldLabel(bundle.getString("lb_inv_address2")+":"));
        supplierAddress2Field = new JTextField("");
        supplierAddress2Field.setColumns(20);
        addressRow.add(supplierAddress2Field);
        supplierPanel.add(addressRow, gcSupplier);
        gcSupplier.gridy++;

        BackgroundPanel cityRow = new BackgroundPanel();
        cityRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        cityRow.add(createFieldLabel(bundle.getString("lb_inv_city")+":"));
        supplierCityField = new JTextField("");
        supplierCityField.setColumns(10);
        cityRow.add(supplierCityField);
        cityRow.add(createFieldLabel(bundle.getString("lb_inv_zip")+":"));
        supplierZipField = new JTextField("");
        supplierZipField.setColumns(5);
        cityRow.add(supplierZipField);
        cityRow.add(createFieldLabel(bundle.getString("lb_inv_province")+":"));
        supplierProvinceBox = new JComboBox<>();
        // Provinces are added before the listener. Adding the first item selects it, and a
        // listener already attached would call updateCompanyTaxFromProvince before the tax fields
        // below exist.
        SearchState.provinces.forEach(supplierProvinceBox::addItem);
        // An item listener fires once for the deselected item and once for the selected one. Both
        // calls read the current selection, so the tax fields end the same.
        supplierProvinceBox.addItemListener(e -> updateCompanyTaxFromProvince());
        cityRow.add(supplierProvinceBox);
        supplierPanel.add(cityRow, gcSupplier);
        gcSupplier.gridy++;

        BackgroundPanel phoneRow = new BackgroundPanel();
        phoneRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        phoneRow.add(createFieldLabel(bundle.getString("lb_inv_phone")+":"));
        supplierPhoneField = new JTextField("");
        supplierPhoneField.setColumns(10);
        phoneRow.add(supplierPhoneField);
        phoneRow.add(createFieldLabel(bundle.getString("lb_inv_email")+":"));
        supplierEmailField = new JTextField("");
        supplierEmailField.setColumns(25);
        phoneRow.add(supplierEmailField);
        supplierPanel.add(phoneRow, gcSupplier);
        gcSupplier.gridy++;

        BackgroundPanel taxRow = new BackgroundPanel();
        taxRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        taxRow.add(createFieldLabel(bundle.getString("lb_inv_tax_id")+":"));
        supplierTaxIdField = new JTextField("");
        supplierTaxIdField.setColumns(15);
        taxRow.add(supplierTaxIdField);
        taxRow.add(createFieldLabel(bundle.getString("lb_inv_tax_name")+":"));
        supplierTaxNameField = new JTextField("");
        supplierTaxNameField.setColumns(10);
        // For "CAN", the tax name and rate are derived from the province, so the user cannot type
        // them.
        if (SearchState.country.equals("CAN")) {
            supplierTaxNameField.setEditable(false);
        }
        taxRow.add(supplierTaxNameField);
        taxRow.add(createFieldLabel(bundle.getString("lb_inv_tax_rate")+":"));
        // The initial rate for "CAN" is the sum of all SearchState.provinceTaxes rates; for
        // example 5.0 and 7.0 give "12.0". Other countries start at "0.0" until a supplier is
        // loaded.
        supplierTaxRateField = new JTextField(SearchState.country.equals("CAN") ? 
            String.valueOf(SearchState.provinceTaxes.stream().mapToDouble(Tax::getRate).sum()) : "0.0");
        supplierTaxRateField.setColumns(5);
        if (SearchState.country.equals("CAN")) {
            supplierTaxRateField.setEditable(false);
        }
        taxRow.add(supplierTaxRateField);
        taxRow.add(new JLabel("%"));
        supplierPanel.add(taxRow, gcSupplier);
        gcSupplier.gridy++;

        // The button row is anchored to the east so Save and Delete sit at the right of the group.
        gcSupplier.anchor = GridBagConstraints.EAST;
        BackgroundPanel supplierButtonPanel = new BackgroundPanel();
        supplierButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        saveSupplierButton = new JButton(bundle.getString("bt_save_supplier"));
        // Validation comes first, and a message dialog shows only the first failing rule. Nothing
        // is saved until every rule passes.
        saveSupplierButton.addActionListener(e -> {
            String supplierValidation = validateSupplierFields();
            if (supplierValidation != null) {
                JOptionPane.showMessageDialog(this, supplierValidation);
                return;
            }
            saveSupplier();
        });
        supplierButtonPanel.add(saveSupplierButton);

        deleteSupplierButton = new JButton(bundle.getString("bt_delete"));
        // selectedSupplier is null here when the supplier list is empty, so the button starts
        // disabled.
        deleteSupplierButton.setEnabled(selectedSupplier != null && selectedSupplier.getId() != null);
        // Repeats deleteSupplier's own guard so the user gets a message instead of silently
        // nothing. The service call happens only after a Yes on the confirmation.
        deleteSupplierButton.addActionListener(e -> {
            if (selectedSupplier == null || selectedSupplier.getId() == null) {
                JOptionPane.showMessageDialog(this, bundle.getString("msg_cannot_delete_unsaved"));
                return;
            }

            int confirm = JOptionPane.showConfirmDialog(
                this,
                bundle.getString("msg_confirm_delete_supplier"),
                bundle.getString("tt_confirm_delete"),
                JOptionPane.YES_NO_OPTION
            );
            if (confirm == JOptionPane.YES_OPTION) {
                deleteSupplier();
            }
        });
        supplierButtonPanel.add(deleteSupplierButton);
        supplierPanel.add(supplierButtonPanel, gcSupplier);

        companyPanel.add(supplierPanel, gc);
        gc.gridy++;

        // Configure gc for Bill To panel
        gc.insets = new Insets(10, 0, 0, 0);
        BackgroundPanel billToPanel = new BackgroundPanel();
        billToPanel.setBorder(BorderFactory.createTitledBorder("Billing & Shipping Information"));
        billToPanel.setLayout(new GridBagLayout());
        GridBagConstraints gcBillTo = new GridBagConstraints();
        gcBillTo.fill = GridBagConstraints.NONE;
        gcBillTo.anchor = GridBagConstraints.WEST;
        gcBillTo.insets = fieldInsets;
        gcBillTo.gridx = 0;
        gcBillTo.gridy = 0;

        BackgroundPanel billToHeaderRow = new BackgroundPanel();
        billToHeaderRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        billToHeaderRow.add(new JLabel(" ** "+bundle.getString("lb_inv_bill_to").toUpperCase()+" ** "));
        billToPanel.add(billToHeaderRow, gcBillTo);
        gcBillTo.gridy++;

        BackgroundPanel billToNameRow = new BackgroundPanel();
        billToNameRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        billToNameRow.add(createFieldLabel(bundle.getString("lb_bill_ship_to_name")+":"));
        // Bill-to fields show billingClient's values and are not editable. Saving writes back the
        // same loaded values.
        billToNameField = new JTextField(billingClient.getBillToName());
        billToNameField.setEditable(false);
        billToNameField.setColumns(20);
        billToNameRow.add(billToNameField);
        billToPanel.add(billToNameRow, gcBillTo);
        gcBillTo.gridy++;

        BackgroundPanel billToAddressRow = new BackgroundPanel();
        billToAddressRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        billToAddressRow.add(createFieldLabel(bundle.getString("lb_inv_address1")+":"));
        billToAddress1Field = new JTextField(billingClient.getBillToAddress1());
        billToAddress1Field.setColumns(20);
        billToAddress1Field.setEditable(false);
        billToAddressRow.add(billToAddress1Field);
        billToAddressRow.add(createFieldLabel(bundle.getString("lb_inv_address2")+":"));
        billToAddress2Field = new JTextField(billingClient.getBillToAddress2());
        billToAddress2Field.setColumns(20);
        billToAddress2Field.setEditable(false);
        billToAddressRow.add(billToAddress2Field);
        billToPanel.add(billToAddressRow, gcBillTo);
        gcBillTo.gridy++;

        BackgroundPanel billToCityRow = new BackgroundPanel();
        billToCityRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        billToCityRow.add(createFieldLabel(bundle.getString("lb_inv_city")+":"));
        billToCityField = new JTextField(billingClient.getBillToCity());
        billToCityField.setColumns(10);
        billToCityField.setEditable(false);
        billToCityRow.add(billToCityField);
        billToCityRow.add(createFieldLabel(bundle.getString("lb_inv_zip")+":"));
        billToZipField = new JTextField(billingClient.getBillToZip());
        billToZipField.setColumns(5);
        billToZipField.setEditable(false);
        billToCityRow.add(billToZipField);
        billToCityRow.add(createFieldLabel(bundle.getString("lb_inv_province")+":"));
        // Holds only the client's saved bill-to province, so that value is the only choice.
        billToProvinceBox = new JComboBox(new String[]{billingClient.getBillToProvince()});
        billToProvinceBox.setEditable(false);
        billToCityRow.add(billToProvinceBox);
        billToPanel.add(billToCityRow, gcBillTo);
        gcBillTo.gridy++;

        // Extra top inset puts space between the bill-to block and the ship-to header; fieldInsets
        // is restored after the header row.
        gcBillTo.insets = new Insets(10, 15, 5, 0);
        BackgroundPanel shipToHeaderRow = new BackgroundPanel();
        shipToHeaderRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        shipToHeaderRow.add(new JLabel(" ** "+bundle.getString("lb_inv_ship_to").toUpperCase()+" ** "));

        sameAsBillCheckBox  = new HighlightCheckBox();
        sameAsBillCheckBox.setText(bundle.getString("lb_inv_ship_to_same_as_bill_to"));
        shipToHeaderRow.add(sameAsBillCheckBox);
        billToPanel.add(shipToHeaderRow, gcBillTo);
        // Checking the box copies every bill-to value into the ship-to fields and locks them.
        // Unchecking only unlocks them and keeps the copied text. The fields are looked up when
        // the event fires, so it does not matter that they are created after this listener.
        sameAsBillCheckBox.addItemListener(i -> {
            boolean same = i.getStateChange() == ItemEvent.SELECTED;
            if (same) {
                shipToNameField.setText(billToNameField.getText());
                shipToAddress1Field.setText(billToAddress1Field.getText());
                shipToAddress2Field.setText(billToAddress2Field.getText());
                shipToCityField.setText(billToCityField.getText());
                shipToZipField.setText(billToZipField.getText());
                shipToProvinceBox.setSelectedItem(billToProvinceBox.getSelectedItem());
            }
            setShipToReadOnly(same);
        });
        gcBillTo.gridy++;
        gcBillTo.insets = fieldInsets;

        BackgroundPanel shipToNameRow = new BackgroundPanel();
        shipToNameRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        shipToNameRow.add(createFieldLabel(bundle.getString("lb_bill_ship_to_name")+":"));
        shipToNameField = new JTextField(billingClient.getShipToName());
        shipToNameField.setColumns(20);
        shipToNameRow.add(shipToNameField);
        billToPanel.add(shipToNameRow, gcBillTo);
        gcBillTo.gridy++;

        BackgroundPanel shipToAddressRow = new BackgroundPanel();
        shipToAddressRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        shipToAddressRow.add(createFieldLabel(bundle.getString("lb_inv_address1")+":"));
        shipToAddress1Field = new JTextField(billingClient.getShipToAddress1());
        shipToAddress1Field.setColumns(20);
        shipToAddressRow.add(shipToAddress1Field);
        shipToAddressRow.add(createFieldLabel(bundle.getString("lb_inv_address2")+":"));
        shipToAddress2Field = new JTextField(billingClient.getShipToAddress2());
        shipToAddress2Field.setColumns(20);
        shipToAddressRow.add(shipToAddress2Field);
        billToPanel.add(shipToAddressRow, gcBillTo);
        gcBillTo.gridy++;

        BackgroundPanel shipToCityRow = new BackgroundPanel();
        shipToCityRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        shipToCityRow.add(createFieldLabel(bundle.getString("lb_inv_city")+":"));
        shipToCityField = new JTextField(billingClient.getShipToCity());
        shipToCityField.setColumns(10);
        shipToCityRow.add(shipToCityField);
        shipToCityRow.add(createFieldLabel(bundle.getString("lb_inv_zip")+":"));
        shipToZipField = new JTextField(billingClient.getShipToZip());
        shipToZipField.setColumns(5);
        shipToCityRow.add(shipToZipField);
        shipToCityRow.add(createFieldLabel(bundle.getString("lb_inv_province")+":"));
        // Unlike the bill-to box, this one offers every province. Its selection is set from the
        // client later, in selectDefaultSupplier.
        shipToProvinceBox = new JComboBox<>();
        SearchState.provinces.forEach(shipToProvinceBox::addItem);
        shipToCityRow.add(shipToProvinceBox);
        billToPanel.add(shipToCityRow, gcBillTo);
        gcBillTo.gridy++;

        gcBillTo.anchor = GridBagConstraints.EAST;
        BackgroundPanel buttonPanel2 = new BackgroundPanel();
        buttonPanel2.setLayout(new FlowLayout(FlowLayout.RIGHT));
        saveBillingButton = new JButton(bundle.getString("bt_save"));

        // validateInvoiceFields checks the supplier form as well as bill-to and ship-to. An
        // incomplete supplier section therefore also blocks saving the billing client.
        saveBillingButton.addActionListener(e -> {
            if (validateInvoiceFields() != null) {
                JOptionPane.showMessageDialog(this, validateInvoiceFields());
                return;
            }

            // Only OK leads to saveBillingPreference; Cancel or closing the prompt leaves
            // everything unsaved.
            int n = JOptionPane.showConfirmDialog(
                    null,
                    bundle.getString("ms_save_inv_prefer"),
                    bundle.getString("tt_confirm_save"),
                    JOptionPane.OK_CANCEL_OPTION);
            if (n == JOptionPane.OK_OPTION) {
                saveBillingPreference();
            }
        });
        buttonPanel2.add(saveBillingButton);
        billToPanel.add(buttonPanel2, gcBillTo);
        companyPanel.add(billToPanel, gc);

        //build localPreference tab
        localPanel = new BackgroundPanel();
        localPanel2 = new BackgroundPanel();

        // Create wrapper panel for local tab with north layout
        JPanel localWrapper = new JPanel(new BorderLayout());
        localWrapper.add(localPanel, BorderLayout.NORTH);

        JScrollPane localScrollPane = new JScrollPane(localWrapper);
        tabbedPane.add("Local Preference", localScrollPane);

        Border localBorderPadding = BorderFactory.createEmptyBorder(lr_padding, lr_padding, lr_padding, lr_padding);
        localPanel.setBorder(localBorderPadding);
        localPanel.setLayout(new GridBagLayout());
        GridBagConstraints localGc = new GridBagConstraints();

        localGc.fill = GridBagConstraints.HORIZONTAL;
        localGc.weightx = 1.0;
        localGc.gridx = 0;
        localGc.gridy = 0;
        localGc.anchor = GridBagConstraints.NORTH;

        // Build supplier panel for local preferences
        BackgroundPanel localSupplierPanel = new BackgroundPanel();
        localSupplierPanel.setBorder(BorderFactory.createTitledBorder("Supplier Information"));
        localSupplierPanel.setLayout(new GridBagLayout());
        GridBagConstraints localGcSupplier = new GridBagConstraints();
        localGcSupplier.fill = GridBagConstraints.NONE;
        localGcSupplier.anchor = GridBagConstraints.WEST;
        localGcSupplier.insets = fieldInsets;
        localGcSupplier.gridx = 0;
        localGcSupplier.gridy = 0;

        // Local supplier fields
        BackgroundPanel localNameRow = new BackgroundPanel();
        localNameRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localNameRow.add(createFieldLabel(bundle.getString("lb_inv_company_name")+":"));
        // The local tab starts from secondaryPref's first supplier; unlike the company tab, it has
        // no supplier picker.
        localCompanyNameField = new JTextField(localSupplier.getCompanyName());
        localCompanyNameField.setColumns(20);
        localNameRow.add(localCompanyNameField);
        localSupplierPanel.add(localNameRow, localGcSupplier);
        localGcSupplier.gridy++;

        BackgroundPanel localAddressRow = new BackgroundPanel();
        localAddressRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localAddressRow.add(createFieldLabel(bundle.getString("lb_inv_address1")+":"));
        localCompanyAddress1Field = new JTextField(localSupplier.getCompanyAddress1());
        localCompanyAddress1Field.setColumns(20);
        localAddressRow.add(localCompanyAddress1Field);
        localAddressRow.add(createFieldLabel(bundle.getString("lb_inv_address2")+":"));
        localCompanyAddress2Field = new JTextField(localSupplier.getCompanyAddress2());
        localCompanyAddress2Field.setColumns(20);
        localAddressRow.add(localCompanyAddress2Field);
        localSupplierPanel.add(localAddressRow, localGcSupplier);
        localGcSupplier.gridy++;

        BackgroundPanel localCityRow = new BackgroundPanel();
        localCityRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localCityRow.add(createFieldLabel(bundle.getString("lb_inv_city")+":"));
        localCompanyCityField = new JTextField(localSupplier.getCompanyCity());
        localCompanyCityField.setColumns(10);
        localCityRow.add(localCompanyCityField);
        localCityRow.add(createFieldLabel(bundle.getString("lb_inv_zip")+":"));
        localCompanyZipField = new JTextField(localSupplier.getCompanyZip());
        localCompanyZipField.setColumns(5);
        localCityRow.add(localCompanyZipField);
        localCityRow.add(createFieldLabel(bundle.getString("lb_inv_province")+":"));
        localCompanyProvinceBox = new JComboBox<>();
        SearchState.provinces.forEach(localCompanyProvinceBox::addItem);
        // Attached after the provinces are added, for the same reason as the company province box.
        // Any selection change, including setSelectedItem calls in this class, recalculates the
        // local tax fields.
        localCompanyProvinceBox.addActionListener(e -> updateLocalTaxFromProvince());
        localCityRow.add(localCompanyProvinceBox);
        localSupplierPanel.add(localCityRow, localGcSupplier);
        localGcSupplier.gridy++;

        BackgroundPanel localPhoneRow = new BackgroundPanel();
        localPhoneRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localPhoneRow.add(createFieldLabel(bundle.getString("lb_inv_phone")+":"));
        localCompanyPhoneField = new JTextField(localSupplier.getCompanyPhone());
        localCompanyPhoneField.setColumns(10);
        localPhoneRow.add(localCompanyPhoneField);
        localPhoneRow.add(createFieldLabel(bundle.getString("lb_inv_email")+":"));
        localCompanyEmailField = new JTextField(localSupplier.getCompanyEmail());
        localCompanyEmailField.setColumns(25);
        localPhoneRow.add(localCompanyEmailField);
        localSupplierPanel.add(localPhoneRow, localGcSupplier);
        localGcSupplier.gridy++;

        BackgroundPanel localTaxRow = new BackgroundPanel();
        localTaxRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localTaxRow.add(createFieldLabel(bundle.getString("lb_inv_tax_id")+":"));
        localSupplierTaxIdField = new JTextField(localSupplier.getSupplierTaxId());
        localSupplierTaxIdField.setColumns(15);
        localTaxRow.add(localSupplierTaxIdField);
        localTaxRow.add(createFieldLabel(bundle.getString("lb_inv_tax_name")+":"));
        localSupplierTaxNameField = new JTextField(localSupplier.getSupplierTaxName());
        localSupplierTaxNameField.setColumns(10);
        if (SearchState.country.equals("CAN")) {
            localSupplierTaxNameField.setEditable(false);
        }
        localTaxRow.add(localSupplierTaxNameField);
        localTaxRow.add(createFieldLabel(bundle.getString("lb_inv_tax_rate")+":"));
        // Starts with the stored rate. For "CAN", updateLocalTaxFromProvince overwrites it once
        // selectDefaultSupplier sets the province.
        localSupplierTaxRateField = new JTextField(String.valueOf(localSupplier.getSupplierTaxRate()));
        localSupplierTaxRateField.setColumns(5);
        if (SearchState.country.equals("CAN")) {
            localSupplierTaxRateField.setEditable(false);
        }
        localTaxRow.add(localSupplierTaxRateField);
        localTaxRow.add(new JLabel("%"));
        localSupplierPanel.add(localTaxRow, localGcSupplier);

        localPanel.add(localSupplierPanel, localGc);
        localGc.gridy++;

        localGc.insets = new Insets(10, 0, 0, 0);
        BackgroundPanel localBillToPanel = new BackgroundPanel();
        localBillToPanel.setBorder(BorderFactory.createTitledBorder("Billing & Shipping Information"));
        localBillToPanel.setLayout(new GridBagLayout());
        GridBagConstraints localGcBillTo = new GridBagConstraints();
        localGcBillTo.fill = GridBagConstraints.NONE;
        localGcBillTo.anchor = GridBagConstraints.WEST;
        localGcBillTo.insets = fieldInsets;
        localGcBillTo.gridx = 0;
        localGcBillTo.gridy = 0;

        BackgroundPanel localBillToHeaderRow = new BackgroundPanel();
        localBillToHeaderRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localBillToHeaderRow.add(new JLabel(" ** "+bundle.getString("lb_inv_bill_to").toUpperCase()+" ** "));
        localBillToPanel.add(localBillToHeaderRow, localGcBillTo);
        localGcBillTo.gridy++;

        BackgroundPanel localBillToNameRow = new BackgroundPanel();
        localBillToNameRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localBillToNameRow.add(createFieldLabel(bundle.getString("lb_inv_bill_to")+":"));
        localBillToNameField = new JTextField(localClient.getBillToName());
        localBillToNameField.setEditable(false);
        localBillToNameField.setColumns(20);
        localBillToNameRow.add(localBillToNameField);
        localBillToPanel.add(localBillToNameRow, localGcBillTo);
        localGcBillTo.gridy++;

        BackgroundPanel localBillToAddressRow = new BackgroundPanel();
        localBillToAddressRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localBillToAddressRow.add(createFieldLabel(bundle.getString("lb_inv_address1")+":"));
        localBillToAddress1Field = new JTextField(localClient.getBillToAddress1());
        localBillToAddress1Field.setColumns(20);
        localBillToAddress1Field.setEditable(false);
        localBillToAddressRow.add(localBillToAddress1Field);
        localBillToAddressRow.add(createFieldLabel(bundle.getString("lb_inv_address2")+":"));
        localBillToAddress2Field = new JTextField(localClient.getBillToAddress2());
        localBillToAddress2Field.setColumns(20);
        localBillToAddress2Field.setEditable(false);
        localBillToAddressRow.add(localBillToAddress2Field);
        localBillToPanel.add(localBillToAddressRow, localGcBillTo);
        localGcBillTo.gridy++;

        BackgroundPanel localBillToCityRow = new BackgroundPanel();
        localBillToCityRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localBillToCityRow.add(createFieldLabel(bundle.getString("lb_inv_city")+":"));
        localBillToCityField = new JTextField(localClient.getBillToCity());
        localBillToCityField.setColumns(10);
        localBillToCityField.setEditable(false);
        localBillToCityRow.add(localBillToCityField);
        localBillToCityRow.add(createFieldLabel(bundle.getString("lb_inv_zip")+":"));
        localBillToZipField = new JTextField(localClient.getBillToZip());
        localBillToZipField.setColumns(5);
        localBillToZipField.setEditable(false);
        localBillToCityRow.add(localBillToZipField);
        localBillToCityRow.add(createFieldLabel(bundle.getString("lb_inv_province")+":"));
        // Like the company tab's bill-to box, it holds only the stored province.
        // copyCompanyFieldsToLocal replaces its single item.
        localBillToProvinceBox = new JComboBox<>(new String[]{localClient.getBillToProvince()});
        localBillToProvinceBox.setEditable(false);
        localBillToCityRow.add(localBillToProvinceBox);
        localBillToPanel.add(localBillToCityRow, localGcBillTo);
        localGcBillTo.gridy++;

        localGcBillTo.insets = new Insets(10, 15, 5, 0);
        BackgroundPanel localShipToHeaderRow = new BackgroundPanel();
        localShipToHeaderRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localSameAsBillCheckBox = new HighlightCheckBox();
        localSameAsBillCheckBox.setText(bundle.getString("lb_inv_ship_to_same_as_bill_to"));
        localShipToHeaderRow.add(localSameAsBillCheckBox);
        localBillToPanel.add(localShipToHeaderRow, localGcBillTo);

        // Same copy-and-lock behaviour as the company tab's checkbox, on the local fields.
        localSameAsBillCheckBox.addItemListener(e -> {
            boolean same = e.getStateChange() == ItemEvent.SELECTED;
            if (same) {
                localShipToNameField.setText(localBillToNameField.getText());
                localShipToAddress1Field.setText(localBillToAddress1Field.getText());
                localShipToAddress2Field.setText(localBillToAddress2Field.getText());
                localShipToCityField.setText(localBillToCityField.getText());
                localShipToZipField.setText(localBillToZipField.getText());
                localShipToProvinceBox.setSelectedItem(localBillToProvinceBox.getSelectedItem());
            }
            setLocalShipToReadOnly(same);
        });
        localGcBillTo.gridy++;
        localGcBillTo.insets = fieldInsets;

        BackgroundPanel localShipToNameRow = new BackgroundPanel();
        localShipToNameRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localShipToNameRow.add(createFieldLabel(bundle.getString("lb_inv_ship_to")+":"));
        localShipToNameField = new JTextField(localClient.getShipToName());
        localShipToNameField.setColumns(20);
        localShipToNameRow.add(localShipToNameField);
        localBillToPanel.add(localShipToNameRow, localGcBillTo);
        localGcBillTo.gridy++;

        BackgroundPanel localShipToAddressRow = new BackgroundPanel();
        localShipToAddressRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localShipToAddressRow.add(createFieldLabel(bundle.getString("lb_inv_address1")+":"));
        localShipToAddress1Field = new JTextField(localClient.getShipToAddress1());
        localShipToAddress1Field.setColumns(20);
        localShipToAddressRow.add(localShipToAddress1Field);
        localShipToAddressRow.add(createFieldLabel(bundle.getString("lb_inv_address2")+":"));
        localShipToAddress2Field = new JTextField(localClient.getShipToAddress2());
        localShipToAddress2Field.setColumns(20);
        localShipToAddressRow.add(localShipToAddress2Field);
        localBillToPanel.add(localShipToAddressRow, localGcBillTo);
        localGcBillTo.gridy++;

        BackgroundPanel localShipToCityRow = new BackgroundPanel();
        localShipToCityRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localShipToCityRow.add(createFieldLabel(bundle.getString("lb_inv_city")+":"));
        localShipToCityField = new JTextField(localClient.getShipToCity());
        localShipToCityField.setColumns(10);
        localShipToCityRow.add(localShipToCityField);
        localShipToCityRow.add(createFieldLabel(bundle.getString("lb_inv_zip")+":"));
        localShipToZipField = new JTextField(localClient.getShipToZip());
        localShipToZipField.setColumns(5);
        localShipToCityRow.add(localShipToZipField);
        localShipToCityRow.add(createFieldLabel(bundle.getString("lb_inv_province")+":"));
        localShipToProvinceBox = new JComboBox<>();
        SearchState.provinces.forEach(localShipToProvinceBox::addItem);
        localShipToCityRow.add(localShipToProvinceBox);
        localBillToPanel.add(localShipToCityRow, localGcBillTo);

        saveLocalButton = new JButton(bundle.getString("bt_save"));
        syncLocalButton = new JButton(bundle.getString("bt_sync"));
        // Writes to local preferences only when validateLocalFields finds no failing rule; there
        // is no confirmation prompt here.
        saveLocalButton.addActionListener(e -> {
            if (validateLocalFields() != null) {
                JOptionPane.showMessageDialog(this, validateLocalFields());
                return;
            }

            saveLocalPreferences();
        });

        // Copies the company tab's on-screen values and saves nothing. The user still has to press
        // Save on the local tab.
        syncLocalButton.addActionListener(e -> copyCompanyFieldsToLocal());

        localPanel.add(localBillToPanel, localGc);
        localGc.gridy++;

        localGc.anchor = GridBagConstraints.EAST;
        BackgroundPanel localButtonPanel = new BackgroundPanel();
        localButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        localButtonPanel.add(syncLocalButton);
        localButtonPanel.add(saveLocalButton);
        localPanel.add(localButtonPanel, localGc);

        // Load initial data
        selectDefaultSupplier();

        // 1000 by 700 is both the starting size and the minimum. The dialog is then centred on the
        // parent, and WindowBounds.restoreBounds is applied last.
        Dimension dim = new Dimension(1000, 700);
        setSize(dim);
        setMinimumSize(dim);
        setLocationRelativeTo(parentFrame);
        WindowBounds.restoreBounds(this);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    // Helper methods
    private void copyCompanyFieldsToLocal() {
        localCompanyNameField.setText(supplierNameField.getText());
        localCompanyAddress1Field.setText(supplierAddress1Field.getText());
        localCompanyAddress2Field.setText(supplierAddress2Field.getText());
        localCompanyCityField.setText(supplierCityField.getText());
        // The province is set before the tax fields. Its action listener recalculates the local
        // tax, and the copies of tax name and rate below then overwrite that result with the
        // company tab's text.
        localCompanyProvinceBox.setSelectedItem(supplierProvinceBox.getSelectedItem());
        localCompanyZipField.setText(supplierZipField.getText());
        localCompanyPhoneField.setText(supplierPhoneField.getText());
        localCompanyEmailField.setText(supplierEmailField.getText());
        localSupplierTaxIdField.setText(supplierTaxIdField.getText());
        localSupplierTaxNameField.setText(supplierTaxNameField.getText());
        localSupplierTaxRateField.setText(supplierTaxRateField.getText());

        // Bill-to values go through setText even though these local fields are read-only, since
        // only user typing is blocked.
        localBillToNameField.setText(billToNameField.getText());
        localBillToAddress1Field.setText(billToAddress1Field.getText());
        localBillToAddress2Field.setText(billToAddress2Field.getText());
        localBillToCityField.setText(billToCityField.getText());
        // the bill-to province box holds only the saved province: it takes the company's
        localBillToProvinceBox.removeAllItems();
        localBillToProvinceBox.addItem(billToProvinceBox.getSelectedItem());
        localBillToZipField.setText(billToZipField.getText());

        localShipToNameField.setText(shipToNameField.getText());
        localShipToAddress1Field.setText(shipToAddress1Field.getText());
        localShipToAddress2Field.setText(shipToAddress2Field.getText());
        localShipToCityField.setText(shipToCityField.getText());
        localShipToProvinceBox.setSelectedItem(shipToProvinceBox.getSelectedItem());
        localShipToZipField.setText(shipToZipField.getText());
    }

    /**
     * Copies the form into selectedSupplier and sends it to the service. On success it stores the
     * returned id and updates the combo box entry. A failure result or an exception is only
     * reported; the list and combo box are left unchanged.
     */
    private void saveSupplier() {
        if (selectedSupplier == null) {
            selectedSupplier = new InvoicePreferenceSupplier();
        }

        // Update supplier object with field values
        selectedSupplier.setCompanyName(supplierNameField.getText());
        selectedSupplier.setCompanyAddress1(supplierAddress1Field.getText());
        selectedSupplier.setCompanyAddress2(supplierAddress2Field.getText());
        selectedSupplier.setCompanyCity(supplierCityField.getText());
        selectedSupplier.setCompanyProvince((String) supplierProvinceBox.getSelectedItem());
        selectedSupplier.setCompanyZip(supplierZipField.getText());
        selectedSupplier.setCompanyPhone(supplierPhoneField.getText());
        selectedSupplier.setCompanyEmail(supplierEmailField.getText());
        selectedSupplier.setSupplierTaxId(supplierTaxIdField.getText());
        selectedSupplier.setSupplierTaxName(supplierTaxNameField.getText());
        // The default flag comes from the checkbox; exclusivity among suppliers is handled below
        // after a successful save.
        selectedSupplier.setIsDefault(defaultSupplierCheckBox.isSelected());
        // Text that does not parse is stored as 0.0. validateSupplierFields runs first and rejects
        // non-numeric non-blank text, so the fallback mostly covers a blank rate.
        try {
            selectedSupplier.setSupplierTaxRate(Double.parseDouble(supplierTaxRateField.getText()));
        } catch (NumberFormatException e) {
            selectedSupplier.setSupplierTaxRate(0.0);
        }

        try {
            // Call service to save/update supplier
            Long result = SearchState.matchService.updateInvoicePreferenceSupplier(SearchState.shopId, SearchState.orgId, SearchState.vendorId, selectedSupplier);

            if (result == null) {
                JOptionPane.showMessageDialog(this, bundle.getString("msg_supplier_save_failed"));
            } else {
                JOptionPane.showMessageDialog(this, bundle.getString("msg_supplier_saved"));

                // A new supplier gets its id here, which enables deletion and lets later saves
                // update it.
                selectedSupplier.setId(result);
                // indexOf compares by equals. A supplier not yet in the list is appended; one
                // already in it has its entry renamed in place.
                int existingIndex = suppliers.indexOf(selectedSupplier);
                if (existingIndex == -1) {
                    suppliers.add(selectedSupplier);
                    int newIndex = suppliers.size() - 1;
                    String displayName = selectedSupplier.getCompanyName();
                    if (displayName == null || displayName.isEmpty()) {
                        displayName = "Supplier " + (newIndex + 1);
                    }
                    // Inserted just before the new-supplier entry. For example, with two suppliers
                    // the list grows to three, the name goes in at index 2, the box holds four
                    // items, and index 2 is selected, which the listener maps to suppliers.get(2).
                    supplierComboBox.insertItemAt(displayName, supplierComboBox.getItemCount() - 1);
                    supplierComboBox.setSelectedIndex(supplierComboBox.getItemCount() - 2);
                } else {
                    String displayName = selectedSupplier.getCompanyName();
                    if (displayName == null || displayName.isEmpty()) {
                        displayName = "Supplier " + (existingIndex + 1);
                    }
                    // Removing and reinserting at the same index refreshes a changed company name.
                    // Selecting the index afterwards makes the listener reload the form from the
                    // saved object.
                    supplierComboBox.removeItemAt(existingIndex);
                    supplierComboBox.insertItemAt(displayName, existingIndex);
                    supplierComboBox.setSelectedIndex(existingIndex);
                }

                // Only the in-memory flags of the other suppliers are cleared; no service call is
                // made for them here.
                if (selectedSupplier.getIsDefault()) {
                    defaultSupplierCheckBox.setSelected(true);
                    for (InvoicePreferenceSupplier s : suppliers) {
                        if (s != selectedSupplier) {
                            s.setIsDefault(false);
                        }
                    }
                }
                deleteSupplierButton.setEnabled(true);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.toString());
        }
    }

    /**
     * Writes the bill-to and ship-to fields into billingClient and sends it to the service. On
     * success the returned id is stored on the client.
     */
    private void saveBillingPreference() {
        // 1. "Bind" current UI values to the local model
        billingClient.setBillToName(billToNameField.getText());
        billingClient.setBillToAddress1(billToAddress1Field.getText());
        billingClient.setBillToAddress2(billToAddress2Field.getText());
        billingClient.setBillToCity(billToCityField.getText());
        billingClient.setBillToProvince((String) billToProvinceBox.getSelectedItem());
        billingClient.setBillToZip(billToZipField.getText());

        billingClient.setShipToName(shipToNameField.getText());
        billingClient.setShipToAddress1(shipToAddress1Field.getText());
        billingClient.setShipToAddress2(shipToAddress2Field.getText());
        billingClient.setShipToCity(shipToCityField.getText());
        billingClient.setShipToProvince((String) shipToProvinceBox.getSelectedItem());
        billingClient.setShipToZip(shipToZipField.getText());

        // 2. Call service to save/update
        try {
            // The service returns an id on success or null on failure. Either way the client
            // object already holds the new field values.
            Long result = SearchState.matchService.updateInvoicePreferenceClient(SearchState.shopId, SearchState.orgId, SearchState.vendorId, billingClient);

            if (result == null) {
                JOptionPane.showMessageDialog(this, bundle.getString("ms_fail_save_invoice_pref"));
            } else {
                JOptionPane.showMessageDialog(this, bundle.getString("ms_succ_save_invoice_pref"));
                // Keep the returned id on the client
                billingClient.setId(result);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.toString());
        }
    }

    /**
     * Deletes the selected supplier through the service. On success the same index is removed from
     * both suppliers and the combo box, and a neighbouring item is selected.
     */
    private void deleteSupplier() {
        if (selectedSupplier == null || selectedSupplier.getId() == null) {
            return;
        }

        try {
            boolean result = SearchState.matchService.deleteInvoicePreferenceSupplier(
                SearchState.shopId,
                SearchState.orgId,
                SearchState.vendorId,
                selectedSupplier.getId()
            );

            if (!result) {
                JOptionPane.showMessageDialog(this, bundle.getString("msg_supplier_delete_failed"));
            } else {
                JOptionPane.showMessageDialog(this, bundle.getString("msg_supplier_deleted"));

                // Relies on combo index i matching suppliers index i. The delete button is enabled
                // only for a saved supplier, whose entry lies before the new-supplier item.
                int selectedIndex = supplierComboBox.getSelectedIndex();
                if (selectedIndex >= 0) {
                    suppliers.remove(selectedIndex);
                    supplierComboBox.removeItemAt(selectedIndex);
                    if (supplierComboBox.getItemCount() > 0) {
                        // For example, with three suppliers plus the new entry, deleting index 2
                        // leaves three items, and min(2, 2) selects index 2, now the new-supplier
                        // entry. Selecting fires the listener, which updates selectedSupplier and
                        // the form.
                        int newIndex = Math.min(selectedIndex, supplierComboBox.getItemCount() - 1);
                        supplierComboBox.setSelectedIndex(newIndex);
                    } else {
                        selectedSupplier = new InvoicePreferenceSupplier();
                        suppliers.add(selectedSupplier);
                        supplierComboBox.addItem("New Supplier");
                        supplierComboBox.setSelectedIndex(0);
                        fillSupplierFields();
                    }
                    // Reads selectedSupplier after the selection change above has updated it, so
                    // the button follows the newly shown supplier.
                    deleteSupplierButton.setEnabled(selectedSupplier != null && selectedSupplier.getId() != null);
                }
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.toString());
        }
    }

    /**
     * Saves all 23 local tab values under InvoiceFieldKeys. The local preference state is reloaded
     * only if every save reported success.
     */
    private void saveLocalPreferences() {
        Preferences prefs = AppUtils.getDbPrefs(AppUtils.isSystemWideInstall());
        boolean status = true;

        // The &= operator does not short-circuit, so every field is attempted even after one
        // fails. status ends true only if all calls return true.
        status &= AppUtils.savePreference(InvoiceFieldKeys.COMPANY_NAME, localCompanyNameField.getText(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.COMPANY_ADDRESS1, localCompanyAddress1Field.getText(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.COMPANY_ADDRESS2, localCompanyAddress2Field.getText(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.COMPANY_CITY, localCompanyCityField.getText(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.COMPANY_PROVINCE, (String) localCompanyProvinceBox.getSelectedItem(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.COMPANY_ZIP, localCompanyZipField.getText(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.COMPANY_PHONE, localCompanyPhoneField.getText(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.COMPANY_EMAIL, localCompanyEmailField.getText(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.SUPPLIER_TAX_ID, localSupplierTaxIdField.getText(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.SUPPLIER_TAX_NAME, localSupplierTaxNameField.getText(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.SUPPLIER_TAX_RATE, localSupplierTaxRateField.getText(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.BILL_TO_NAME, localBillToNameField.getText(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.BILL_TO_ADDRESS1, localBillToAddress1Field.getText(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.BILL_TO_ADDRESS2, localBillToAddress2Field.getText(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.BILL_TO_CITY, localBillToCityField.getText(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.BILL_TO_PROVINCE, (String) localBillToProvinceBox.getSelectedItem(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.BILL_TO_ZIP, localBillToZipField.getText(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.SHIP_TO_NAME, localShipToNameField.getText(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.SHIP_TO_ADDRESS1, localShipToAddress1Field.getText(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.SHIP_TO_ADDRESS2, localShipToAddress2Field.getText(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.SHIP_TO_CITY, localShipToCityField.getText(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.SHIP_TO_PROVINCE, (String) localShipToProvinceBox.getSelectedItem(), this, bundle);
        status &= AppUtils.savePreference(InvoiceFieldKeys.SHIP_TO_ZIP, localShipToZipField.getText(), this, bundle);
        // On full success the stored values are reloaded through
        // AppUtils.loadLocalInvoicePreference. On any failure a warning is shown and nothing is
        // reloaded.
        if (status) {
            JOptionPane.showMessageDialog(this, bundle.getString("ms_succ_save_local_pref"));
            AppUtils.loadLocalInvoicePreference(prefs);
        } else {
            JOptionPane.showMessageDialog(this, bundle.getString("ms_warning_save_local_pref"), bundle.getString("tt_save_warning"), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Selects the supplier flagged as default, or else the first one, or else the new-supplier
     * entry when there are none. It then sets the province boxes of both tabs from their models.
     */
    public void selectDefaultSupplier() {
        // With no suppliers, the only item is the new-supplier entry, and the form is cleared with
        // its tax fields recalculated.
        if (suppliers.isEmpty()) {
            // No suppliers exist yet, select "New Supplier" (last item)
            if (supplierComboBox.getItemCount() > 0) {
                supplierComboBox.setSelectedIndex(supplierComboBox.getItemCount() - 1);
            }
            clearSupplierFields();
            deleteSupplierButton.setEnabled(false);
            defaultSupplierCheckBox.setSelected(false);
            updateCompanyTaxFromProvince();
        } else {
            // Find supplier marked as default
            InvoicePreferenceSupplier defaultSupplier = suppliers.stream()
                    .filter(InvoicePreferenceSupplier::getIsDefault)
                    .findFirst()
                    .orElse(null);

            if (defaultSupplier != null) {
                int defaultIndex = suppliers.indexOf(defaultSupplier);
                // An index below getItemCount() - 1 points at a real supplier and never at the
                // trailing new-supplier entry.
                if (defaultIndex != -1 && defaultIndex < supplierComboBox.getItemCount() - 1) {
                    supplierComboBox.setSelectedIndex(defaultIndex);
                    selectedSupplier = defaultSupplier;
                } else {
                    // Fallback to first supplier
                    supplierComboBox.setSelectedIndex(0);
                    selectedSupplier = suppliers.get(0);
                }
            } else {
                // No default supplier set, select first one
                if (supplierComboBox.getItemCount() > 1) {
                    supplierComboBox.setSelectedIndex(0);
                }
                selectedSupplier = suppliers.get(0);
            }
            // Called explicitly because setSelectedIndex may leave the selection unchanged. This
            // way the form always matches the chosen supplier.
            fillSupplierFields();
        }
        // Restores the saved provinces after the supplier form is filled. A value not among a
        // non-editable box's items leaves that box's selection as it was.
        billToProvinceBox.setSelectedItem(invoicePreference.getClient().getBillToProvince());
        shipToProvinceBox.setSelectedItem(invoicePreference.getClient().getShipToProvince());

        localCompanyProvinceBox.setSelectedItem(localSupplier.getCompanyProvince());
        localBillToProvinceBox.setSelectedItem(localClient.getBillToProvince());
        localShipToProvinceBox.setSelectedItem(localClient.getShipToProvince());
        // Recalculates the local tax fields from the province just set.
        updateLocalTaxFromProvince();
    }

    /**
     * For "CAN", it shows the tax name and rate for the selected province. For other countries it
     * shows the selected supplier's stored tax values, or a blank name and "0.0" when no supplier
     * is selected.
     */
    private void updateCompanyTaxFromProvince() {
        // String.valueOf turns a missing selection into the text "null" before the lookup.
        Pair<String, Double> taxInfo = AppUtils.getTaxNameAndRate(String.valueOf(supplierProvinceBox.getSelectedItem()));
        if (SearchState.country.equals("CAN")) {
            supplierTaxNameField.setText(taxInfo.getKey());
            supplierTaxRateField.setText(String.valueOf(taxInfo.getValue()));
        } else if (selectedSupplier != null) {
            supplierTaxNameField.setText(selectedSupplier.getSupplierTaxName());
            supplierTaxRateField.setText(String.valueOf(selectedSupplier.getSupplierTaxRate()));
        } else {
            supplierTaxNameField.setText("");
            supplierTaxRateField.setText("0.0");
        }
    }

    /**
     * Same rule as updateCompanyTaxFromProvince, but the fallback is always localSupplier's stored
     * tax values.
     */
    private void updateLocalTaxFromProvince() {
        Pair<String, Double> taxInfo = AppUtils.getTaxNameAndRate(String.valueOf(localCompanyProvinceBox.getSelectedItem()));
        if (SearchState.country.equals("CAN")) {
            localSupplierTaxNameField.setText(taxInfo.getKey());
            localSupplierTaxRateField.setText(String.valueOf(taxInfo.getValue()));
        } else {
            localSupplierTaxNameField.setText(localSupplier.getSupplierTaxName());
            localSupplierTaxRateField.setText(String.valueOf(localSupplier.getSupplierTaxRate()));
        }
    }

    /**
     * Loads selectedSupplier into the form and syncs the default checkbox and delete button. A
     * null supplier clears the form instead.
     */
    private void fillSupplierFields() {
        if (selectedSupplier == null) {
            clearSupplierFields();
            deleteSupplierButton.setEnabled(false);
            defaultSupplierCheckBox.setSelected(false);
            return;
        }

        supplierNameField.setText(selectedSupplier.getCompanyName());
        supplierAddress1Field.setText(selectedSupplier.getCompanyAddress1());
        supplierAddress2Field.setText(selectedSupplier.getCompanyAddress2());
        supplierCityField.setText(selectedSupplier.getCompanyCity());
        supplierZipField.setText(selectedSupplier.getCompanyZip());
        supplierPhoneField.setText(selectedSupplier.getCompanyPhone());
        supplierEmailField.setText(selectedSupplier.getCompanyEmail());
        supplierTaxIdField.setText(selectedSupplier.getSupplierTaxId());
        // A null province leaves the box on whatever it showed before.
        if (selectedSupplier.getCompanyProvince() != null) {
            supplierProvinceBox.setSelectedItem(selectedSupplier.getCompanyProvince());
        }
        // The item listener fires only when the province actually changes, so this call also
        // refreshes the tax fields for an unchanged province.
        updateCompanyTaxFromProvince();
        defaultSupplierCheckBox.setSelected(selectedSupplier.getIsDefault());
        deleteSupplierButton.setEnabled(selectedSupplier.getId() != null);
    }

    /**
     * Leaves the province and both tax fields untouched; callers that need them refreshed call
     * updateCompanyTaxFromProvince afterwards.
     */
    private void clearSupplierFields() {
        supplierNameField.setText("");
        supplierAddress1Field.setText("");
        supplierAddress2Field.setText("");
        supplierCityField.setText("");
        supplierZipField.setText("");
        supplierPhoneField.setText("");
        supplierEmailField.setText("");
        supplierTaxIdField.setText("");
        // Puts the cursor in the company name field so the user can start a new entry.
        supplierNameField.requestFocus();
    }

    /**
     * A fixed width of 100 pixels, right-aligned, keeps the fields lined up across the separate
     * FlowLayout rows. The label's natural height is kept.
     */
    private JLabel createFieldLabel(String text) {
        JLabel label = new JLabel(text);
        label.setPreferredSize(new Dimension(100, label.getPreferredSize().height));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        return label;
    }

    /**
     * Text fields become read-only through setEditable. On the province box, setEditable only
     * switches its typed-text editor, so picking from the list still works.
     */
    private void setLocalShipToReadOnly(boolean readOnly) {
        localShipToNameField.setEditable(!readOnly);
        localShipToAddress1Field.setEditable(!readOnly);
        localShipToAddress2Field.setEditable(!readOnly);
        localShipToCityField.setEditable(!readOnly);
        localShipToZipField.setEditable(!readOnly);
        localShipToProvinceBox.setEditable(!readOnly);
    }

    /**
     * Same as setLocalShipToReadOnly, for the company tab's ship-to fields.
     */
    private void setShipToReadOnly(boolean readOnly) {
        shipToNameField.setEditable(!readOnly);
        shipToAddress1Field.setEditable(!readOnly);
        shipToAddress2Field.setEditable(!readOnly);
        shipToCityField.setEditable(!readOnly);
        shipToZipField.setEditable(!readOnly);
        shipToProvinceBox.setEditable(!readOnly);
    }

    /**
     * Returns the first failing rule's message, or null when all pass. Blank means empty or
     * whitespace only. Address2 and the province are not checked.
     */
    private String validateSupplierFields() {
        // Makes sure a later saveSupplier has a target object even when nothing was selected.
        if (selectedSupplier == null) {
            selectedSupplier = new InvoicePreferenceSupplier();
        }

        // Validate supplier fields (required)
        if (supplierNameField.getText().isBlank()) {
            return "Company Name is required";
        }
        if (supplierAddress1Field.getText().isBlank()) {
            return "Company Address1 is required";
        }
        if (supplierCityField.getText().isBlank()) {
            return "Company City is required";
        }
        if (supplierZipField.getText().isBlank()) {
            return "Company Zip is required";
        }
        if (supplierPhoneField.getText().isBlank()) {
            return "Company Phone is required";
        }
        if (supplierEmailField.getText().isBlank()) {
            return "Company Email is required";
        }
        // Runs after the blank check, so an empty email reports "required" rather than invalid.
        if (!AppUtils.isValidEmail(supplierEmailField.getText())) {
            return bundle.getString("msg_invalid_email");
        }
        // A blank rate is allowed. A non-blank rate must parse and lie in 0 to 100 inclusive, and
        // it then needs a tax name. For example, "7.5" with a name passes, "101" fails and "abc"
        // fails.
        if (!supplierTaxRateField.getText().isBlank()) {
            try {
                double rate = Double.parseDouble(supplierTaxRateField.getText());
                if (rate < 0 || rate > 100) {
                    return "Invalid Tax Rate";
                }
                if (supplierTaxNameField.getText().isBlank()) {
                    return "Tax Name is required";
                }
            } catch (NumberFormatException nfe) {
                return "Invalid Tax Rate";
            }
        }
        return null;
    }

    /**
     * Checks name, address1, city and zip for bill-to and then ship-to, and returns the first
     * blank one's message.
     */
    private String validateBillShipFields() {

        // Validate bill to fields (required)
        if (billToNameField.getText().isBlank()) {
            return "Bill To Name is required";
        }
        if (billToAddress1Field.getText().isBlank()) {
            return "Bill To Address1 is required";
        }
        if (billToCityField.getText().isBlank()) {
            return "Bill To City is required";
        }
        if (billToZipField.getText().isBlank()) {
            return "Bill To Zip is required";
        }

        // Validate ship to fields (required)
        if (shipToNameField.getText().isBlank()) {
            return "Ship To Name is required";
        }
        if (shipToAddress1Field.getText().isBlank()) {
            return "Ship To Address1 is required";
        }
        if (shipToCityField.getText().isBlank()) {
            return "Ship To City is required";
        }
        if (shipToZipField.getText().isBlank()) {
            return "Ship To Zip is required";
        }

        return null;
    }

    /**
     * Supplier rules run before bill-to and ship-to rules, so a supplier error is reported first.
     */
    private String validateInvoiceFields() {
        String resultSupplier = validateSupplierFields();
        if (resultSupplier != null) return resultSupplier;

        String resultBillShip = validateBillShipFields();
        if (resultBillShip != null) return resultBillShip;

        return null;
    }

    /**
     * Applies the supplier rules and the bill-to and ship-to rules to the local tab in one pass,
     * in the same order and with the same messages.
     */
    private String validateLocalFields() {
       
        if (localCompanyNameField.getText().isBlank()) {
            return "Company Name is required";
        }
        if (localCompanyAddress1Field.getText().isBlank()) {
            return "Company Address1 is required";
        }
        if (localCompanyCityField.getText().isBlank()) {
            return "Company City is required";
        }
        if (localCompanyZipField.getText().isBlank()) {
            return "Company Zip is required";
        }
        if (localCompanyPhoneField.getText().isBlank()) {
            return "Company Phone is required";
        }
        if (localCompanyEmailField.getText().isBlank()) {
            return "Company Email is required";
        }
        if (!AppUtils.isValidEmail(localCompanyEmailField.getText())) {
            return bundle.getString("msg_invalid_email");
        }
        // Same tax rule as the company tab: a blank rate is allowed, otherwise it must parse
        // within 0 to 100 and needs a tax name.
        if (!localSupplierTaxRateField.getText().isBlank()) {
            try {
                Double rate = Double.parseDouble(localSupplierTaxRateField.getText());
                if (rate < 0 || rate > 100) {
                    return "Invalid Tax Rate";
                }
                if (localSupplierTaxNameField.getText().isBlank()) {
                    return "Tax Name is required";
                }
            } catch (NumberFormatException nfe) {
                return "Invalid Tax Rate";
            }
        }
        // Validate bill to fields (required)
        if (localBillToNameField.getText().isBlank()) {
            return "Bill To Name is required";
        }
        if (localBillToAddress1Field.getText().isBlank()) {
            return "Bill To Address1 is required";
        }
        if (localBillToCityField.getText().isBlank()) {
            return "Bill To City is required";
        }
        if (localBillToZipField.getText().isBlank()) {
            return "Bill To Zip is required";
        }

        // Validate ship to fields (required)
        if (localShipToNameField.getText().isBlank()) {
            return "Ship To Name is required";
        }
        if (localShipToAddress1Field.getText().isBlank()) {
            return "Ship To Address1 is required";
        }
        if (localShipToCityField.getText().isBlank()) {
            return "Ship To City is required";
        }
        if (localShipToZipField.getText().isBlank()) {
            return "Ship To Zip is required";
        }

        return null;
    }
}
