/*
 * Builds a modal two-tab Swing dialog that edits a supplier record and a client bill-to/ship-to
 * record used on invoices. The first tab edits the suppliers listed in SearchState.primaryPref,
 * chosen through a combo box whose last entry starts a new supplier, together with the client
 * record read from the InvoicePreferenceAccessor. Its two buttons each validate one section and
 * send it to SearchState.matchService, writing the result back to the accessor only when the
 * service returns non-null. The second tab starts from SearchState.secondaryPref and can be
 * refilled from the first tab. When saved, it writes both records straight to the accessor and
 * closes the dialog. When SearchState.country is "CAN", tax name and rate are read-only and
 * derived from the selected province; elsewhere they come from the stored supplier.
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
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields are grouped per tab: the company-tab widgets edit selectedSupplier and clientPreference,
 * while the local-tab widgets start from localSupplier and localClient. Listeners registered in
 * the constructor read these fields only when they fire, so every field they touch must be
 * assigned before the first programmatic selection made in loadPreferences.
 */
public class InvoicePreferenceDialog extends JDialog {

    /**
     * Receives the message and stack trace when either remote save throws.
     */
    private static final Logger logger = LoggerFactory.getLogger(InvoicePreferenceDialog.class);

    private BackgroundPanel companyPanel;
    private BackgroundPanel unusedPanel;
    private JButton overwritePreferenceButton;

    // Company Info fields
    private JTextField companyNameField;
    private JTextField companyAddress1Field;
    private JTextField companyAddress2Field;
    private JTextField companyCityField;
    private JComboBox companyProvinceCombo;
    private JTextField companyZipField;
    private JTextField companyPhoneField;
    private JTextField companyEmailField;
    private JTextField taxIdField;
    private JTextField taxRateField;
    private JTextField taxNameField;

    // Bill To fields
    private JTextField billToNameField;
    private JTextField billToAddress1Field;
    private JTextField billToAddress2Field;
    private JTextField billToCityField;
    private JComboBox billToProvinceCombo;
    private JTextField billToZipField;

    // Ship To fields
    private JTextField shipToNameField;
    private JTextField shipToAddress1Field;
    private JTextField shipToAddress2Field;
    private JTextField shipToCityField;
    private JComboBox shipToProvinceCombo;
    private JTextField shipToZipField;
    private JCheckBox sameAsBillCheckBox;

    /**
     * Same object as SearchState.primaryPref when the dialog is created; loadPreferences reads its
     * client's bill-to and ship-to provinces to preselect the company-tab province boxes, rather
     * than those of clientPreference.
     */
    private InvoicePreferenceV2 defaultPreference = SearchState.primaryPref;

    // Multiple suppliers support
    private List<InvoicePreferenceSupplier> suppliers = SearchState.primaryPref.getSuppliers();
    /**
     * Supplier whose values the company-tab form shows and whose object saveSupplier overwrites in
     * place. Combo indexes 0 to suppliers.size()-1 map to entries of suppliers, taken from
     * SearchState.primaryPref at creation. Choosing the last combo entry replaces this with a new
     * empty supplier, and validateSupplierForm also creates one when it is null.
     */
    private InvoicePreferenceSupplier selectedSupplier ;
    /**
     * Client record from the accessor; its values seed the company-tab bill-to and ship-to fields,
     * and saveBillShipPreference modifies this same object before sending it.
     */
    private  InvoicePreferenceClient clientPreference;
    /**
     * Holds one label per supplier in list order, followed by the new-supplier label as the final
     * item.
     */
    private JComboBox<String> supplierCombo;
    /**
     * Mirrors getIsDefault of the selected supplier and is disabled, so only code changes it;
     * saveSupplier copies its state into setIsDefault.
     */
    private JCheckBox defaultCheckBox;

    private BackgroundPanel localPanel;
    private BackgroundPanel spareLocalPanel;
    private JButton saveLocalButton;

    // Local Supplier Info fields
    private JTextField localCompanyNameField;
    private JTextField localAddress1Field;
    private JTextField localAddress2Field;
    private JTextField localCityField;
    private JComboBox localProvinceCombo;
    private JTextField localZipField;
    private JTextField localPhoneField;
    private JTextField localEmailField;
    private JTextField localTaxIdField;
    private JTextField localTaxRateField;
    private JTextField localTaxNameField;

    // Local Bill To fields
    private JTextField localBillToNameField;
    private JTextField localBillToAddress1Field;
    private JTextField localBillToAddress2Field;
    private JTextField localBillToCityField;
    private JComboBox localBillToProvinceCombo;
    private JTextField localBillToZipField;
    private JCheckBox localSameAsBillCheckBox;

    // Local Ship To fields
    private JTextField localShipToNameField;
    private JTextField localShipToAddress1Field;
    private JTextField localShipToAddress2Field;
    private JTextField localShipToCityField;
    private JTextField localShipToZipField;
    private JComboBox localShipToProvinceCombo;

    /**
     * Read from SearchState.secondaryPref when the dialog object is created; field initializers
     * run before the constructor body, so these are ready when the local-tab fields are built
     * there.
     */
    private InvoicePreferenceClient localClient = SearchState.secondaryPref.getClient();
    /**
     * Takes the first supplier of the secondary preference, so that list must hold at least one
     * entry or get(0) throws IndexOutOfBoundsException while the dialog is being created. Besides
     * seeding the local fields, it supplies the tax name and rate that updateLocalTaxFromProvince
     * shows outside Canada.
     */
    private InvoicePreferenceSupplier localSupplier = SearchState.secondaryPref.getSuppliers().get(0);

    private ResourceBundle messages;
    /**
     * The company-tab supplier save, the bill/ship save and the local save all write into this
     * accessor; the company tab also reads its initial client and supplier from it.
     */
    private InvoicePreferenceAccessor preferenceStore;

    /**
     * Builds both tabs top to bottom, wiring listeners as widgets are made, then fills the forms
     * through loadPreferences and sizes the window. The dialog is modal, so a caller's
     * setVisible(true) blocks until the dialog is disposed.
     */
    public InvoicePreferenceDialog(JFrame parent, String title, ResourceBundle messages,
                                 InvoicePreferenceAccessor preferenceStore) {
        super(parent, title, true);
        this.preferenceStore = preferenceStore;

        if (!suppliers.isEmpty()) {
            selectedSupplier = suppliers.get(0);
        } else {
            selectedSupplier = null;
        }

        clientPreference = preferenceStore.getClientPreference();
        // From here on selectedSupplier is the accessor's supplier, which loadPreferences looks up
        // in suppliers to pick the combo entry.
        selectedSupplier = preferenceStore.getSupplierPreference();
        this.messages = messages;

        setIconImage(AppUtils.loadDefaultIcon(this.getClass()).getImage());
        // BorderLayout lets the tabbed pane in CENTER take all of the dialog's space.
        setLayout(new BorderLayout());

        JTabbedPane tabbedPane = new JTabbedPane();
        add(tabbedPane, BorderLayout.CENTER);

        companyPanel = new BackgroundPanel();
        unusedPanel = new BackgroundPanel();
        // companyPanel sits in the CENTER of a BorderLayout container, so it stretches to fill the
        // scroll viewport; the local tab instead puts localPanel at NORTH.
        JPanel companyContainer = new JPanel(new BorderLayout());
        companyContainer.add(companyPanel, BorderLayout.CENTER);
        tabbedPane.add("Company Preference", new JScrollPane(companyContainer));

        int padding = 15;
        Border emptyBorder = BorderFactory.createEmptyBorder(padding, padding, padding, padding);
        // The compound border draws the empty border outside the titled one, which leaves 15
        // pixels of padding on every side around the titled frame.
        TitledBorder titledBorder = BorderFactory.createTitledBorder(messages.getString("lb_pd"));

        companyPanel.setBorder(BorderFactory.createCompoundBorder(emptyBorder, titledBorder));
        companyPanel.setLayout(new GridBagLayout());


        GridBagConstraints gbc = new GridBagConstraints();
        Insets insets = new Insets(5, 0, 5, 15);
        Insets insets1 = new Insets(5, 15, 5, 0);
        Insets insets2 = new Insets(5, 15, 5, 15);

        // Supplier selection row (dropdown + New + Default)
        BackgroundPanel supplierSelectRow = new BackgroundPanel();
        // Default FlowLayout centres the label, combo and checkbox in one row.
        supplierSelectRow.setLayout(new FlowLayout());
        supplierSelectRow.add(new JLabel(messages.getString("lb_supplier") + ":"));
        supplierCombo = new JComboBox<>();
        // Suppliers without a name get a 1-based placeholder, so for names "Acme", "" and "Beta"
        // the combo reads "Acme", "Supplier 2", "Beta", then the new-supplier label. Items are
        // added before the listener is attached, so the automatic selection of the first added
        // item never reaches the listener, which reads defaultCheckBox before that field is
        // assigned.
        for (int i = 0; i < suppliers.size(); i++) {
            String name = suppliers.get(i).getCompanyName();
            if (name == null || name.isEmpty()) {
                name = "Supplier " + (i + 1);
            }
            supplierCombo.addItem(name);
        }
        // Added after every real supplier, so its index always equals suppliers.size(); with no
        // suppliers it is the only item, at index 0.
        supplierCombo.addItem(messages.getString("lb_new_supplier"));
        // The last index means new supplier; indexes below suppliers.size() pick a listed
        // supplier. Index -1, reported when nothing is selected, matches neither branch and
        // changes nothing.
        supplierCombo.addActionListener(e -> {
            int idx = supplierCombo.getSelectedIndex();
            if (idx == supplierCombo.getItemCount() - 1) {
                // The fresh supplier becomes selectedSupplier so that saveSupplier fills and sends
                // it. clearSupplierForm leaves the tax fields alone, so
                // updateSupplierTaxFromProvince then resets them for the current province or the
                // new object's values.
                selectedSupplier = new InvoicePreferenceSupplier();
                clearSupplierForm();
                defaultCheckBox.setSelected(false);
                updateSupplierTaxFromProvince();
            } else if (idx >= 0 && idx < suppliers.size()) {
                // loadSupplierIntoForm also sets the default checkbox; the line after repeats that
                // from the same getter.
                selectedSupplier = suppliers.get(idx);
                loadSupplierIntoForm();
                defaultCheckBox.setSelected(selectedSupplier.getIsDefault());
            }
        });
        supplierSelectRow.add(supplierCombo);
        // Created after the combo listener that uses it; this order works only because no
        // selection event reaches that listener before loadPreferences runs.
        defaultCheckBox = new JCheckBox(messages.getString("lb_default"));
        defaultCheckBox.setBackground(AppUtils.DEFAULT_COLOR);
        // Disabled, so the user cannot change the default flag from here.
        defaultCheckBox.setEnabled(false);
        supplierSelectRow.add(defaultCheckBox);

        // Company Name row
        BackgroundPanel companyNameRow = new BackgroundPanel();
        companyNameRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        companyNameRow.add(createFieldLabel(messages.getString("lb_inv_company_name") + ":"));
        companyNameField = new JTextField("");
        companyNameField.setColumns(20);
        companyNameRow.add(companyNameField);

        // Address rows
        BackgroundPanel address1Row = new BackgroundPanel();
        address1Row.setLayout(new FlowLayout(FlowLayout.LEFT));
        address1Row.add(createFieldLabel(messages.getString("lb_inv_address1") + ":"));
        companyAddress1Field = new JTextField("");
        companyAddress1Field.setColumns(20);
        address1Row.add(companyAddress1Field);

        BackgroundPanel address2Row = new BackgroundPanel();
        address2Row.setLayout(new FlowLayout(FlowLayout.LEFT));
        address2Row.add(createFieldLabel(messages.getString("lb_inv_address2") + ":"));
        companyAddress2Field = new JTextField("");
        companyAddress2Field.setColumns(20);
        address2Row.add(companyAddress2Field);

        // City row
        BackgroundPanel cityRow = new BackgroundPanel();
        cityRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        cityRow.add(createFieldLabel(messages.getString("lb_inv_city") + ":"));
        companyCityField = new JTextField("");
        companyCityField.setColumns(10);
        cityRow.add(companyCityField);

        BackgroundPanel zipRow = new BackgroundPanel();
        zipRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        zipRow.add(createFieldLabel(messages.getString("lb_inv_zip") + ":"));
        companyZipField = new JTextField("");
        companyZipField.setColumns(5);
        zipRow.add(companyZipField);

        // Province row
        BackgroundPanel provinceRow = new BackgroundPanel();
        provinceRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        provinceRow.add(createFieldLabel(messages.getString("lb_inv_province") + ":"));
        companyProvinceCombo = new JComboBox<>();
        // The province list is filled before the item listener is attached, so filling it triggers
        // no tax update. An ItemListener is called for both the deselected and the newly selected
        // item, so each province change runs updateSupplierTaxFromProvince twice, both times
        // seeing the new selection.
        SearchState.provinces.forEach(companyProvinceCombo::addItem);
        companyProvinceCombo.addItemListener(e -> updateSupplierTaxFromProvince());
        provinceRow.add(companyProvinceCombo);

        // Phone/Email rows
        BackgroundPanel phoneRow = new BackgroundPanel();
        phoneRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        phoneRow.add(createFieldLabel(messages.getString("lb_inv_phone") + ":"));
        companyPhoneField = new JTextField("");
        companyPhoneField.setColumns(10);
        phoneRow.add(companyPhoneField);

        BackgroundPanel emailRow = new BackgroundPanel();
        emailRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        emailRow.add(createFieldLabel(messages.getString("lb_inv_email") + ":"));
        companyEmailField = new JTextField("");
        companyEmailField.setColumns(25);
        emailRow.add(companyEmailField);

        // Tax rows
        BackgroundPanel taxIdRow = new BackgroundPanel();
        taxIdRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        taxIdRow.add(createFieldLabel(messages.getString("lb_inv_tax_id") + ":"));
        taxIdField = new JTextField("");
        taxIdField.setColumns(20);
        taxIdRow.add(taxIdField);

        BackgroundPanel taxNameRow = new BackgroundPanel();
        taxNameRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        taxNameRow.add(createFieldLabel(messages.getString("lb_inv_tax_name") + ":"));
        taxNameField = new JTextField("");
        taxNameField.setColumns(20);
        // In Canada the tax name, and below the tax rate, are read-only because
        // updateSupplierTaxFromProvince derives them from the province.
        if (SearchState.country.equals("CAN")) {
            taxNameField.setEditable(false);
        }
        taxNameRow.add(taxNameField);

        BackgroundPanel taxRateRow = new BackgroundPanel();
        taxRateRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        taxRateRow.add(createFieldLabel(messages.getString("lb_inv_tax_rate") + ":"));

        // The Canadian start value is the sum of every SearchState.provinceTaxes rate: rates 5.0
        // and 7.0 show as "12.0". loadPreferences replaces this text with the tax for the selected
        // province or supplier.
        Boolean canada = SearchState.country.equals("CAN");
        if (canada) {
            Double rate = SearchState.provinceTaxes.stream().mapToDouble(Tax::getRate).sum();
            taxRateField = new JTextField(String.valueOf(rate));
        } else {
            taxRateField = new JTextField("0.0");
        }
        taxRateField.setColumns(5);

        if (canada) {
            taxRateField.setEditable(false);
        }

        taxRateRow.add(taxRateField);
        taxRateRow.add(new JLabel("%"));

        // Bill To row
        BackgroundPanel billToHeaderRow = new BackgroundPanel();
        billToHeaderRow.setLayout(new FlowLayout());
        billToHeaderRow.add(new JLabel(" ** " + messages.getString("lb_inv_bill_to").toUpperCase() + " ** "));

        BackgroundPanel billToNameRow = new BackgroundPanel();
        billToNameRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        billToNameRow.add(createFieldLabel(messages.getString("lb_bill_ship_to_name") + ":"));
        // Bill-to fields show the accessor's client record and are read-only here, yet the
        // overwrite button still validates and saves them.
        billToNameField = new JTextField(clientPreference.getBillToName());
        billToNameField.setEditable(false);
        billToNameField.setColumns(20);
        billToNameRow.add(billToNameField);

        BackgroundPanel billToAddress1Row = new BackgroundPanel();
        billToAddress1Row.setLayout(new FlowLayout(FlowLayout.LEFT));
        billToAddress1Row.add(createFieldLabel(messages.getString("lb_inv_address1") + ":"));
        billToAddress1Field = new JTextField(clientPreference.getBillToAddress1());
        billToAddress1Field.setColumns(20);
        billToAddress1Field.setEditable(false);
        billToAddress1Row.add(billToAddress1Field);

        BackgroundPanel billToAddress2Row = new BackgroundPanel();
        billToAddress2Row.setLayout(new FlowLayout(FlowLayout.LEFT));
        billToAddress2Row.add(createFieldLabel(messages.getString("lb_inv_address2") + ":"));
        billToAddress2Field = new JTextField(clientPreference.getBillToAddress2());
        billToAddress2Field.setColumns(20);
        billToAddress2Field.setEditable(false);
        billToAddress2Row.add(billToAddress2Field);

        BackgroundPanel billToCityRow = new BackgroundPanel();
        billToCityRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        billToCityRow.add(createFieldLabel(messages.getString("lb_inv_city") + ":"));
        billToCityField = new JTextField(clientPreference.getBillToCity());
        billToCityField.setColumns(10);
        billToCityField.setEditable(false);
        billToCityRow.add(billToCityField);

        BackgroundPanel billToZipRow = new BackgroundPanel();
        billToZipRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        billToZipRow.add(createFieldLabel(messages.getString("lb_inv_zip") + ":"));
        billToZipField = new JTextField(clientPreference.getBillToZip());
        billToZipField.setColumns(5);
        billToZipField.setEditable(false);
        billToZipRow.add(billToZipField);

        BackgroundPanel billToProvinceRow = new BackgroundPanel();
        billToProvinceRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        billToProvinceRow.add(createFieldLabel(messages.getString("lb_inv_province") + ":"));
        // This box holds exactly one item, the client's saved bill-to province, so the selection
        // cannot move to another province; setEditable(false) only blocks typing free text.
        billToProvinceCombo = new JComboBox<>(new String[]{clientPreference.getBillToProvince()});
        billToProvinceCombo.setEditable(false);
        billToProvinceRow.add(billToProvinceCombo);

        // Ship To row with same as bill checkbox
        BackgroundPanel shipToHeaderRow = new BackgroundPanel();
        shipToHeaderRow.setLayout(new FlowLayout());
        shipToHeaderRow.add(new JLabel(" ** " + messages.getString("lb_inv_ship_to").toUpperCase() + " ** "));
        // Same-as-bill box sits in the ship-to header row next to its title label.
        sameAsBillCheckBox = new HighlightCheckBox();
        sameAsBillCheckBox.setText(messages.getString("lb_inv_ship_to_same_as_bill_to"));
        shipToHeaderRow.add(sameAsBillCheckBox);
        // Checking copies each bill-to value into the ship-to widgets and then locks them;
        // unchecking unlocks them without restoring earlier ship-to values. While the ship-to
        // province box is not editable, a bill-to province outside SearchState.provinces leaves
        // its selection unchanged, because setSelectedItem ignores items missing from a
        // non-editable combo's list.
        sameAsBillCheckBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                shipToNameField.setText(billToNameField.getText());
                shipToAddress1Field.setText(billToAddress1Field.getText());
                shipToAddress2Field.setText(billToAddress2Field.getText());
                shipToCityField.setText(billToCityField.getText());
                shipToZipField.setText(billToZipField.getText());
                shipToProvinceCombo.setSelectedItem(billToProvinceCombo.getSelectedItem());
                setShipToReadOnly(true);
            } else {
                setShipToReadOnly(false);
            }
        });

        BackgroundPanel shipToNameRow = new BackgroundPanel();
        shipToNameRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        shipToNameRow.add(createFieldLabel(messages.getString("lb_bill_ship_to_name") + ":"));
        // Ship-to fields start from the accessor's client and, unlike bill-to, stay editable
        // unless the same-as-bill box is checked.
        shipToNameField = new JTextField(clientPreference.getShipToName());
        shipToNameField.setColumns(20);
        shipToNameRow.add(shipToNameField);

        BackgroundPanel shipToAddress1Row = new BackgroundPanel();
        shipToAddress1Row.setLayout(new FlowLayout(FlowLayout.LEFT));
        shipToAddress1Row.add(createFieldLabel(messages.getString("lb_inv_address1") + ":"));
        shipToAddress1Field = new JTextField(clientPreference.getShipToAddress1());
        shipToAddress1Field.setColumns(20);
        shipToAddress1Row.add(shipToAddress1Field);

        BackgroundPanel shipToAddress2Row = new BackgroundPanel();
        shipToAddress2Row.setLayout(new FlowLayout(FlowLayout.LEFT));
        shipToAddress2Row.add(createFieldLabel(messages.getString("lb_inv_address2") + ":"));
        shipToAddress2Field = new JTextField(clientPreference.getShipToAddress2());
        shipToAddress2Field.setColumns(20);
        shipToAddress2Row.add(shipToAddress2Field);

        BackgroundPanel shipToCityRow = new BackgroundPanel();
        shipToCityRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        shipToCityRow.add(createFieldLabel(messages.getString("lb_inv_city") + ":"));
        shipToCityField = new JTextField(clientPreference.getShipToCity());
        shipToCityField.setColumns(10);
        shipToCityRow.add(shipToCityField);

        BackgroundPanel shipToZipRow = new BackgroundPanel();
        shipToZipRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        shipToZipRow.add(createFieldLabel(messages.getString("lb_inv_zip") + ":"));
        shipToZipField = new JTextField(clientPreference.getShipToZip());
        shipToZipField.setColumns(5);
        shipToZipRow.add(shipToZipField);

        BackgroundPanel shipToProvinceRow = new BackgroundPanel();
        shipToProvinceRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        shipToProvinceRow.add(createFieldLabel(messages.getString("lb_inv_province") + ":"));
        // Unlike the bill-to box this lists every province; loadPreferences selects the stored
        // ship-to province from SearchState.primaryPref.
        shipToProvinceCombo = new JComboBox<>();
        SearchState.provinces.forEach(shipToProvinceCombo::addItem);
        shipToProvinceRow.add(shipToProvinceCombo);

        // Supplier Information Panel
        BackgroundPanel supplierInfoPanel = new BackgroundPanel();
        // Each row goes into its own GridBag cell in a single column, with gridy advancing by one
        // per row; fill HORIZONTAL with weightx 1 makes every row span the panel width.
        supplierInfoPanel.setBorder(BorderFactory.createTitledBorder("Supplier Information"));
        supplierInfoPanel.setLayout(new GridBagLayout());
        GridBagConstraints supGbc = new GridBagConstraints();
        supGbc.fill = GridBagConstraints.HORIZONTAL;
        supGbc.weightx = 1.0;
        supGbc.gridx = 0;
        supGbc.gridy = 0;
        supGbc.insets = new Insets(2, 5, 2, 5);

        supplierInfoPanel.add(supplierSelectRow, supGbc);
        supGbc.gridy++;
        supplierInfoPanel.add(companyNameRow, supGbc);
        supGbc.gridy++;

        BackgroundPanel supRow1 = new BackgroundPanel(new FlowLayout(FlowLayout.LEFT));
        supRow1.add(address1Row);
        supRow1.add(address2Row);
        supplierInfoPanel.add(supRow1, supGbc);
        supGbc.gridy++;

        BackgroundPanel supRow2 = new BackgroundPanel(new FlowLayout(FlowLayout.LEFT));
        supRow2.add(cityRow);
        supRow2.add(zipRow);
        supRow2.add(provinceRow);
        supplierInfoPanel.add(supRow2, supGbc);
        supGbc.gridy++;

        BackgroundPanel supRow3 = new BackgroundPanel(new FlowLayout(FlowLayout.LEFT));
        supRow3.add(phoneRow);
        supRow3.add(emailRow);
        supplierInfoPanel.add(supRow3, supGbc);
        supGbc.gridy++;

        BackgroundPanel supRow4 = new BackgroundPanel(new FlowLayout(FlowLayout.LEFT));
        supRow4.add(taxIdRow);
        supRow4.add(taxNameRow);
        supRow4.add(taxRateRow);
        supRow4.add(new JLabel("%"));
        supplierInfoPanel.add(supRow4, supGbc);
        supGbc.gridy++;

        // GridBagLayout copies the constraints at each add, so changing supGbc here affects only
        // the button row added below.
        supGbc.anchor = GridBagConstraints.EAST;
        BackgroundPanel supButtonRow = new BackgroundPanel();
        supButtonRow.setLayout(new FlowLayout(FlowLayout.RIGHT));
        JButton saveSupplierButton = new JButton(messages.getString("bt_save_supplier") );
        // Validation runs first and may create selectedSupplier when it is null, which
        // saveSupplier needs because it writes straight into selectedSupplier. On error only the
        // message is shown and nothing is sent.
        saveSupplierButton.addActionListener(e -> {
            String error = validateSupplierForm();
            if (error != null) {
                JOptionPane.showMessageDialog(this, error);
                return;
            }
            saveSupplier();
        });
        supButtonRow.add(saveSupplierButton);
        supplierInfoPanel.add(supButtonRow, supGbc);

        // The supplier section takes row 0 of companyPanel; the billing section goes into row 1
        // after gbc.gridy++ below.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        companyPanel.add(supplierInfoPanel, gbc);


        // Billing & Shipping Information Panel
        BackgroundPanel billShipPanel = new BackgroundPanel();
        billShipPanel.setBorder(BorderFactory.createTitledBorder("Billing & Shipping Information"));
        billShipPanel.setLayout(new GridBagLayout());
        GridBagConstraints bsGbc = new GridBagConstraints();
        bsGbc.fill = GridBagConstraints.HORIZONTAL;
        bsGbc.weightx = 1.0;
        bsGbc.gridx = 0;
        bsGbc.gridy = 0;
        bsGbc.insets = new Insets(2, 5, 2, 5);

        billShipPanel.add(billToHeaderRow, bsGbc);
        bsGbc.gridy++;
        billShipPanel.add(billToNameRow, bsGbc);
        bsGbc.gridy++;

        BackgroundPanel bsRow1 = new BackgroundPanel(new FlowLayout(FlowLayout.LEFT));
        bsRow1.add(billToAddress1Row);
        bsRow1.add(billToAddress2Row);
        billShipPanel.add(bsRow1, bsGbc);
        bsGbc.gridy++;

        BackgroundPanel bsRow2 = new BackgroundPanel(new FlowLayout(FlowLayout.LEFT));
        bsRow2.add(billToCityRow);
        bsRow2.add(billToZipRow);
        bsRow2.add(billToProvinceRow);
        billShipPanel.add(bsRow2, bsGbc);
        bsGbc.gridy++;

        // The separator is a full-width row of its own between the bill-to and ship-to blocks.
        billShipPanel.add(new JSeparator(SwingConstants.HORIZONTAL), bsGbc);
        bsGbc.gridy++;

        billShipPanel.add(shipToHeaderRow, bsGbc);
        bsGbc.gridy++;
        billShipPanel.add(shipToNameRow, bsGbc);
        bsGbc.gridy++;

        BackgroundPanel bsRow3 = new BackgroundPanel(new FlowLayout(FlowLayout.LEFT));
        bsRow3.add(shipToAddress1Row);
        bsRow3.add(shipToAddress2Row);
        billShipPanel.add(bsRow3, bsGbc);
        bsGbc.gridy++;

        BackgroundPanel bsRow4 = new BackgroundPanel(new FlowLayout(FlowLayout.LEFT));
        bsRow4.add(shipToCityRow);
        bsRow4.add(shipToZipRow);
        bsRow4.add(shipToProvinceRow);
        billShipPanel.add(bsRow4, bsGbc);
        bsGbc.gridy++;

        bsGbc.anchor = GridBagConstraints.EAST;
        BackgroundPanel bsButtonRow = new BackgroundPanel();
        bsButtonRow.setLayout(new FlowLayout(FlowLayout.RIGHT));
        overwritePreferenceButton = new JButton(messages.getString("lb_inv_pref_ow"));
        // Only the bill-to and ship-to section is validated and sent here; supplier fields play no
        // part.
        overwritePreferenceButton.addActionListener(e -> {
            String error = validateBillShipForm();
            if (error != null) {
                JOptionPane.showMessageDialog(this, error);
                return;
            }
            saveBillShipPreference();
        });
        bsButtonRow.add(overwritePreferenceButton);
        billShipPanel.add(bsButtonRow, bsGbc);

        gbc.gridy++;
        companyPanel.add(billShipPanel, gbc);

        localPanel = new BackgroundPanel();
        spareLocalPanel = new BackgroundPanel();
        // Placed at NORTH, localPanel keeps its preferred height at the top of the scroll view
        // instead of stretching.
        JPanel localContainer = new JPanel(new BorderLayout());
        localContainer.add(localPanel, BorderLayout.NORTH);
        tabbedPane.add("Local Preference", new JScrollPane(localContainer));

        Border localEmptyBorder = BorderFactory.createEmptyBorder(padding, padding, padding, padding);
        localPanel.setBorder(localEmptyBorder);
        localPanel.setLayout(new GridBagLayout());

        // Local Company Name row
        BackgroundPanel localCompanyNameRow = new BackgroundPanel();
        localCompanyNameRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localCompanyNameRow.add(createFieldLabel(messages.getString("lb_inv_company_name") + ":"));
        // Local supplier fields start from localSupplier's stored values; the tax name and rate
        // set here are set again by updateLocalTaxFromProvince at the end of loadPreferences.
        localCompanyNameField = new JTextField(localSupplier.getCompanyName());
        localCompanyNameField.setColumns(20);
        localCompanyNameRow.add(localCompanyNameField);

        // Local Address rows
        BackgroundPanel localAddress1Row = new BackgroundPanel();
        localAddress1Row.setLayout(new FlowLayout(FlowLayout.LEFT));
        localAddress1Row.add(createFieldLabel(messages.getString("lb_inv_address1") + ":"));
        localAddress1Field = new JTextField(localSupplier.getCompanyAddress1());
        localAddress1Field.setColumns(20);
        localAddress1Row.add(localAddress1Field);

        BackgroundPanel localAddress2Row = new BackgroundPanel();
        localAddress2Row.setLayout(new FlowLayout(FlowLayout.LEFT));
        localAddress2Row.add(createFieldLabel(messages.getString("lb_inv_address2") + ":"));
        localAddress2Field = new JTextField(localSupplier.getCompanyAddress2());
        localAddress2Field.setColumns(20);
        localAddress2Row.add(localAddress2Field);

        // Local City/Zip/Province row
        BackgroundPanel localCityRow = new BackgroundPanel();
        localCityRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localCityRow.add(createFieldLabel(messages.getString("lb_inv_city") + ":"));
        localCityField = new JTextField(localSupplier.getCompanyCity());
        localCityField.setColumns(10);
        localCityRow.add(localCityField);

        BackgroundPanel localZipRow = new BackgroundPanel();
        localZipRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localZipRow.add(createFieldLabel(messages.getString("lb_inv_zip") + ":"));
        localZipField = new JTextField(localSupplier.getCompanyZip());
        localZipField.setColumns(5);
        localZipRow.add(localZipField);

        BackgroundPanel localProvinceRow = new BackgroundPanel();
        localProvinceRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localProvinceRow.add(createFieldLabel(messages.getString("lb_inv_province") + ":"));
        localProvinceCombo = new JComboBox<>();
        SearchState.provinces.forEach(localProvinceCombo::addItem);
        // An ActionListener here, not an ItemListener, so a selection change updates the local tax
        // once. It is attached after the provinces are added, so the automatic first selection
        // does not call it.
        localProvinceCombo.addActionListener(e -> updateLocalTaxFromProvince());
        localProvinceRow.add(localProvinceCombo);

        // Local Phone/Email row
        BackgroundPanel localPhoneRow = new BackgroundPanel();
        localPhoneRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localPhoneRow.add(createFieldLabel(messages.getString("lb_inv_phone") + ":"));
        localPhoneField = new JTextField(localSupplier.getCompanyPhone());
        localPhoneField.setColumns(10);
        localPhoneRow.add(localPhoneField);

        BackgroundPanel localEmailRow = new BackgroundPanel();
        localEmailRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localEmailRow.add(createFieldLabel(messages.getString("lb_inv_email") + ":"));
        localEmailField = new JTextField(localSupplier.getCompanyEmail());
        localEmailField.setColumns(25);
        localEmailRow.add(localEmailField);

        // Local Tax rows
        BackgroundPanel localTaxIdRow = new BackgroundPanel();
        localTaxIdRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localTaxIdRow.add(createFieldLabel(messages.getString("lb_inv_tax_id") + ":"));
        localTaxIdField = new JTextField(localSupplier.getSupplierTaxId());
        localTaxIdField.setColumns(20);
        localTaxIdRow.add(localTaxIdField);

        BackgroundPanel localTaxNameRow = new BackgroundPanel();
        localTaxNameRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localTaxNameRow.add(createFieldLabel(messages.getString("lb_inv_tax_name") + ":"));
        localTaxNameField = new JTextField(localSupplier.getSupplierTaxName());
        localTaxNameField.setColumns(20);
        // As on the company tab, Canadian tax name and rate come from the province and are
        // read-only.
        if (SearchState.country.equals("CAN")) {
            localTaxNameField.setEditable(false);
        }
        localTaxNameRow.add(localTaxNameField);

        BackgroundPanel localTaxRateRow = new BackgroundPanel();
        localTaxRateRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localTaxRateRow.add(createFieldLabel(messages.getString("lb_inv_tax_rate") + ":"));
        // The stored rate is shown through String.valueOf, so 13.0 appears as "13.0".
        localTaxRateField = new JTextField(String.valueOf(localSupplier.getSupplierTaxRate()));
        localTaxRateField.setColumns(5);
        if (SearchState.country.equals("CAN")) {
            localTaxRateField.setEditable(false);
        }
        localTaxRateRow.add(localTaxRateField);
        localTaxRateRow.add(new JLabel("%"));

        // Local Bill To row
        BackgroundPanel localBillToNameRow = new BackgroundPanel();
        localBillToNameRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localBillToNameRow.add(createFieldLabel(messages.getString("lb_bill_ship_to_name") + ":"));
        // Local bill-to fields are read-only like the company tab's, but validateLocalForms still
        // requires them.
        localBillToNameField = new JTextField(localClient.getBillToName());
        localBillToNameField.setEditable(false);
        localBillToNameField.setColumns(20);
        localBillToNameRow.add(localBillToNameField);

        BackgroundPanel localBillToAddress1Row = new BackgroundPanel();
        localBillToAddress1Row.setLayout(new FlowLayout(FlowLayout.LEFT));
        localBillToAddress1Row.add(createFieldLabel(messages.getString("lb_inv_address1") + ":"));
        localBillToAddress1Field = new JTextField(localClient.getBillToAddress1());
        localBillToAddress1Field.setColumns(20);
        localBillToAddress1Field.setEditable(false);
        localBillToAddress1Row.add(localBillToAddress1Field);

        BackgroundPanel localBillToAddress2Row = new BackgroundPanel();
        localBillToAddress2Row.setLayout(new FlowLayout(FlowLayout.LEFT));
        localBillToAddress2Row.add(createFieldLabel(messages.getString("lb_inv_address2") + ":"));
        localBillToAddress2Field = new JTextField(localClient.getBillToAddress2());
        localBillToAddress2Field.setColumns(20);
        localBillToAddress2Field.setEditable(false);
        localBillToAddress2Row.add(localBillToAddress2Field);

        BackgroundPanel localBillToCityRow = new BackgroundPanel();
        localBillToCityRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localBillToCityRow.add(createFieldLabel(messages.getString("lb_inv_city") + ":"));
        localBillToCityField = new JTextField(localClient.getBillToCity());
        localBillToCityField.setColumns(10);
        localBillToCityField.setEditable(false);
        localBillToCityRow.add(localBillToCityField);

        BackgroundPanel localBillToZipRow = new BackgroundPanel();
        localBillToZipRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localBillToZipRow.add(createFieldLabel(messages.getString("lb_inv_zip") + ":"));
        localBillToZipField = new JTextField(localClient.getBillToZip());
        localBillToZipField.setColumns(5);
        localBillToZipField.setEditable(false);
        localBillToZipRow.add(localBillToZipField);

        BackgroundPanel localBillToProvinceRow = new BackgroundPanel();
        localBillToProvinceRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localBillToProvinceRow.add(createFieldLabel(messages.getString("lb_inv_province") + ":"));
        // Single-item box like the company bill-to province; copyCompanyToLocal swaps its one item
        // for the company tab's bill-to province.
        localBillToProvinceCombo = new JComboBox<>(new String[]{localClient.getBillToProvince()});
        localBillToProvinceCombo.setEditable(false);
        localBillToProvinceRow.add(localBillToProvinceCombo);

        // Local Ship To row with checkbox
        BackgroundPanel localShipToHeaderRow = new BackgroundPanel();
        localShipToHeaderRow.setLayout(new FlowLayout());
        // Same copy-and-lock behaviour as the company-tab checkbox, applied to the local ship-to
        // widgets.
        localSameAsBillCheckBox = new HighlightCheckBox();
        localSameAsBillCheckBox.setText(messages.getString("lb_inv_ship_to_same_as_bill_to"));
        localShipToHeaderRow.add(localSameAsBillCheckBox);
        localSameAsBillCheckBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                localShipToNameField.setText(localBillToNameField.getText());
                localShipToAddress1Field.setText(localBillToAddress1Field.getText());
                localShipToAddress2Field.setText(localBillToAddress2Field.getText());
                localShipToCityField.setText(localBillToCityField.getText());
                localShipToZipField.setText(localBillToZipField.getText());
                localShipToProvinceCombo.setSelectedItem(localBillToProvinceCombo.getSelectedItem());
                setLocalShipToReadOnly(true);
            } else {
                setLocalShipToReadOnly(false);
            }
        });

        BackgroundPanel localShipToNameRow = new BackgroundPanel();
        localShipToNameRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localShipToNameRow.add(createFieldLabel(messages.getString("lb_bill_ship_to_name") + ":"));
        localShipToNameField = new JTextField(localClient.getShipToName());
        localShipToNameField.setColumns(20);
        localShipToNameRow.add(localShipToNameField);

        BackgroundPanel localShipToAddress1Row = new BackgroundPanel();
        localShipToAddress1Row.setLayout(new FlowLayout(FlowLayout.LEFT));
        localShipToAddress1Row.add(createFieldLabel(messages.getString("lb_inv_address1") + ":"));
        localShipToAddress1Field = new JTextField(localClient.getShipToAddress1());
        localShipToAddress1Field.setColumns(20);
        localShipToAddress1Row.add(localShipToAddress1Field);

        BackgroundPanel localShipToAddress2Row = new BackgroundPanel();
        localShipToAddress2Row.setLayout(new FlowLayout(FlowLayout.LEFT));
        localShipToAddress2Row.add(createFieldLabel(messages.getString("lb_inv_address2") + ":"));
        localShipToAddress2Field = new JTextField(localClient.getShipToAddress2());
        localShipToAddress2Field.setColumns(20);
        localShipToAddress2Row.add(localShipToAddress2Field);

        BackgroundPanel localShipToCityRow = new BackgroundPanel();
        localShipToCityRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localShipToCityRow.add(createFieldLabel(messages.getString("lb_inv_city") + ":"));
        localShipToCityField = new JTextField(localClient.getShipToCity());
        localShipToCityField.setColumns(10);
        localShipToCityRow.add(localShipToCityField);

        BackgroundPanel localShipToZipRow = new BackgroundPanel();
        localShipToZipRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localShipToZipRow.add(createFieldLabel(messages.getString("lb_inv_zip") + ":"));
        localShipToZipField = new JTextField(localClient.getShipToZip());
        localShipToZipField.setColumns(5);
        localShipToZipRow.add(localShipToZipField);

        BackgroundPanel localShipToProvinceRow = new BackgroundPanel();
        localShipToProvinceRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        localShipToProvinceRow.add(createFieldLabel(messages.getString("lb_inv_province") + ":"));
        // Full province list; loadPreferences selects localClient's ship-to province.
        localShipToProvinceCombo = new JComboBox<>();
        SearchState.provinces.forEach(localShipToProvinceCombo::addItem);
        localShipToProvinceRow.add(localShipToProvinceCombo);

        // Local Supplier Information Panel
        BackgroundPanel localSupplierPanel = new BackgroundPanel();
        localSupplierPanel.setBorder(BorderFactory.createTitledBorder("Local Supplier Information"));
        localSupplierPanel.setLayout(new GridBagLayout());
        GridBagConstraints lsGbc = new GridBagConstraints();
        // Same one-column GridBag layout as the company supplier panel; lsRow4 is the last row, so
        // gridy is not advanced after it.
        lsGbc.fill = GridBagConstraints.HORIZONTAL;
        lsGbc.weightx = 1.0;
        lsGbc.gridx = 0;
        lsGbc.gridy = 0;
        lsGbc.insets = new Insets(2, 5, 2, 5);

        localSupplierPanel.add(localCompanyNameRow, lsGbc);
        lsGbc.gridy++;

        BackgroundPanel lsRow1 = new BackgroundPanel(new FlowLayout(FlowLayout.LEFT));
        lsRow1.add(localAddress1Row);
        lsRow1.add(localAddress2Row);
        localSupplierPanel.add(lsRow1, lsGbc);
        lsGbc.gridy++;

        BackgroundPanel lsRow2 = new BackgroundPanel(new FlowLayout(FlowLayout.LEFT));
        lsRow2.add(localCityRow);
        lsRow2.add(localZipRow);
        lsRow2.add(localProvinceRow);
        localSupplierPanel.add(lsRow2, lsGbc);
        lsGbc.gridy++;

        BackgroundPanel lsRow3 = new BackgroundPanel(new FlowLayout(FlowLayout.LEFT));
        lsRow3.add(localPhoneRow);
        lsRow3.add(localEmailRow);
        localSupplierPanel.add(lsRow3, lsGbc);
        lsGbc.gridy++;

        BackgroundPanel lsRow4 = new BackgroundPanel(new FlowLayout(FlowLayout.LEFT));
        lsRow4.add(localTaxIdRow);
        lsRow4.add(localTaxNameRow);
        lsRow4.add(localTaxRateRow);
        localSupplierPanel.add(lsRow4, lsGbc);

        // localPanel gets three rows: the supplier section, the billing section, and the button
        // row.
        GridBagConstraints localGbc = new GridBagConstraints();
        localGbc.gridx = 0;
        localGbc.gridy = 0;
        localGbc.fill = GridBagConstraints.HORIZONTAL;
        localGbc.weightx = 1.0;
        localPanel.add(localSupplierPanel, localGbc);

        // Local Billing & Shipping Information Panel
        BackgroundPanel localBillShipPanel = new BackgroundPanel();
        localBillShipPanel.setBorder(BorderFactory.createTitledBorder("Local Billing & Shipping Information"));
        localBillShipPanel.setLayout(new GridBagLayout());
        GridBagConstraints lbsGbc = new GridBagConstraints();
        lbsGbc.fill = GridBagConstraints.HORIZONTAL;
        lbsGbc.weightx = 1.0;
        lbsGbc.gridx = 0;
        lbsGbc.gridy = 0;
        lbsGbc.insets = new Insets(2, 5, 2, 5);

        localBillShipPanel.add(localBillToNameRow, lbsGbc);
        lbsGbc.gridy++;

        BackgroundPanel lbs2FlowLayout = new BackgroundPanel(new FlowLayout(FlowLayout.LEFT));
        lbs2FlowLayout.add(localBillToAddress1Row);
        lbs2FlowLayout.add(localBillToAddress2Row);
        localBillShipPanel.add(lbs2FlowLayout, lbsGbc);
        lbsGbc.gridy++;

        BackgroundPanel lbs3FlowLayout = new BackgroundPanel(new FlowLayout(FlowLayout.LEFT));
        lbs3FlowLayout.add(localBillToCityRow);
        lbs3FlowLayout.add(localBillToZipRow);
        lbs3FlowLayout.add(localBillToProvinceRow);
        localBillShipPanel.add(lbs3FlowLayout, lbsGbc);
        lbsGbc.gridy++;

        localBillShipPanel.add(new JSeparator(SwingConstants.HORIZONTAL), lbsGbc);
        lbsGbc.gridy++;

        localBillShipPanel.add(localShipToHeaderRow, lbsGbc);
        lbsGbc.gridy++;
        localBillShipPanel.add(localShipToNameRow, lbsGbc);
        lbsGbc.gridy++;

        BackgroundPanel lbs = new BackgroundPanel(new FlowLayout(FlowLayout.LEFT));
        lbs.add(localShipToAddress1Row);
        lbs.add(localShipToAddress2Row);
        localBillShipPanel.add(lbs, lbsGbc);
        lbsGbc.gridy++;

        BackgroundPanel lbs4FlowLayout = new BackgroundPanel(new FlowLayout(FlowLayout.LEFT));
        lbs4FlowLayout.add(localShipToCityRow);
        lbs4FlowLayout.add(localShipToZipRow);
        lbs4FlowLayout.add(localShipToProvinceRow);
        localBillShipPanel.add(lbs4FlowLayout, lbsGbc);

        // Button row for local tab
        BackgroundPanel localButtonRow = new BackgroundPanel();
        localButtonRow.setLayout(new FlowLayout(FlowLayout.RIGHT));

        // Copies the company tab's current on-screen values, including unsaved edits, into the
        // local tab; nothing is saved until the local save button is used.
        JButton copyToLocalButton = new JButton(messages.getString("bt_sync"));
        copyToLocalButton.addActionListener(e -> copyCompanyToLocal());
        localButtonRow.add(copyToLocalButton);

        saveLocalButton = new JButton(messages.getString("bt_save"));
        // Checks the whole local tab in one pass and, when it passes, hands both local records to
        // the accessor and closes the dialog.
        saveLocalButton.addActionListener(e -> {
            String error = validateLocalForms();
            if (error != null) {
                JOptionPane.showMessageDialog(this, error);
                return;
            }
            saveLocalInvoicePreferences();
        });
        localButtonRow.add(saveLocalButton);

        // The local billing section takes row 1 of localPanel and the buttons row 2, anchored to
        // the right.
        localGbc.gridy++;
        localPanel.add(localBillShipPanel, localGbc);
        localGbc.gridy++;
        localGbc.anchor = GridBagConstraints.EAST;
        localPanel.add(localButtonRow, localGbc);

        // Runs after every widget and listener exists, because the combo selections it makes fire
        // listeners that write to the supplier, tax and default fields.
        loadPreferences();

        // The default size of 1000 by 700 is also the minimum, so the window cannot be shrunk
        // below it.
        Dimension minSize = new Dimension(1000, 700);
        setSize(minSize);
        setMinimumSize(minSize);
        setLocationRelativeTo(parent);
        // Runs after the default size and centring, so any bounds it applies replace them.
        WindowBounds.restoreBounds(this);
        // Closing the window disposes it without saving; only the buttons store data.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }


    /**
     * Builds fresh supplier and client objects from the company tab, hands both to the accessor
     * without calling the remote service, then confirms and closes the dialog. Unlike saveSupplier
     * it neither trims the text nor records the default flag.
     */
    private void saveNewInvoicePreferences() {
        InvoicePreferenceSupplier supplier = new InvoicePreferenceSupplier();
        supplier.setCompanyName(companyNameField.getText());
        supplier.setCompanyAddress1(companyAddress1Field.getText());
        supplier.setCompanyAddress2(companyAddress2Field.getText());
        supplier.setCompanyCity(companyCityField.getText());
        supplier.setCompanyProvince((String) companyProvinceCombo.getSelectedItem());
        supplier.setCompanyZip(companyZipField.getText());
        supplier.setCompanyPhone(companyPhoneField.getText());
        supplier.setCompanyEmail(companyEmailField.getText());
        supplier.setSupplierTaxId(taxIdField.getText());
        supplier.setSupplierTaxRate(NumberUtils.toDouble(taxRateField.getText(), 0.0));
        supplier.setSupplierTaxName(taxNameField.getText());

        // This local variable shadows the clientPreference field, so the field's object keeps its
        // old values and the accessor receives a new object.
        InvoicePreferenceClient clientPreference = new InvoicePreferenceClient();
        clientPreference.setBillToName(billToNameField.getText());
        clientPreference.setBillToAddress1(billToAddress1Field.getText());
        clientPreference.setBillToAddress2(billToAddress2Field.getText());
        clientPreference.setBillToCity(billToCityField.getText());
        clientPreference.setBillToProvince((String) billToProvinceCombo.getSelectedItem());
        clientPreference.setBillToZip(billToZipField.getText());
        clientPreference.setShipToName(shipToNameField.getText());
        clientPreference.setShipToAddress1(shipToAddress1Field.getText());
        clientPreference.setShipToAddress2(shipToAddress2Field.getText());
        clientPreference.setShipToCity(shipToCityField.getText());
        clientPreference.setShipToProvince((String) shipToProvinceCombo.getSelectedItem());
        clientPreference.setShipToZip(shipToZipField.getText());

        preferenceStore.setClientPreference(clientPreference);
        preferenceStore.setSupplierPreference(supplier);

        JOptionPane.showMessageDialog(this, messages.getString("ms_succ_update_invoice_pref"));
        this.dispose();
    }

    /**
     * Copies widget values only; no record and no store changes until the local save runs.
     */
    private void copyCompanyToLocal() {
        // Copy Company Information to Local form
        localCompanyNameField.setText(companyNameField.getText());
        localAddress1Field.setText(companyAddress1Field.getText());
        localAddress2Field.setText(companyAddress2Field.getText());
        localCityField.setText(companyCityField.getText());
        // Selecting the local province fires its action listener, which rewrites the local tax
        // fields. The tax name and rate copied a few lines below then overwrite that, so the local
        // tab ends up with the company tab's tax values. setText works on the read-only Canadian
        // tax fields too.
        localProvinceCombo.setSelectedItem(companyProvinceCombo.getSelectedItem());
        localZipField.setText(companyZipField.getText());
        localPhoneField.setText(companyPhoneField.getText());
        localEmailField.setText(companyEmailField.getText());
        localTaxIdField.setText(taxIdField.getText());
        localTaxNameField.setText(taxNameField.getText());
        localTaxRateField.setText(taxRateField.getText());

        // Copy Bill To Information to Local form
        localBillToNameField.setText(billToNameField.getText());
        localBillToAddress1Field.setText(billToAddress1Field.getText());
        localBillToAddress2Field.setText(billToAddress2Field.getText());
        localBillToCityField.setText(billToCityField.getText());
        // the bill-to province box holds only the saved province: it takes the company's
        localBillToProvinceCombo.removeAllItems();
        // Adding to the now empty model also selects the new item, so the local save reads this
        // province.
        localBillToProvinceCombo.addItem(billToProvinceCombo.getSelectedItem());
        localBillToZipField.setText(billToZipField.getText());

        // Copy Ship To Information to Local form
        localShipToNameField.setText(shipToNameField.getText());
        localShipToAddress1Field.setText(shipToAddress1Field.getText());
        localShipToAddress2Field.setText(shipToAddress2Field.getText());
        localShipToCityField.setText(shipToCityField.getText());
        localShipToProvinceCombo.setSelectedItem(shipToProvinceCombo.getSelectedItem());
        localShipToZipField.setText(shipToZipField.getText());
    }

    /**
     * Expects validateLocalForms to have passed. Builds new supplier and client objects from the
     * local tab and hands both to the same accessor setters the company tab uses, then confirms
     * and closes the dialog. Text is stored untrimmed and no remote call is made.
     */
    private void saveLocalInvoicePreferences() {
        // Collect validated Company Information
        InvoicePreferenceSupplier companyPreference = new InvoicePreferenceSupplier();
        companyPreference.setCompanyName(localCompanyNameField.getText());
        companyPreference.setCompanyAddress1(localAddress1Field.getText());
        companyPreference.setCompanyAddress2(localAddress2Field.getText());
        companyPreference.setCompanyCity(localCityField.getText());
        companyPreference.setCompanyProvince((String) localProvinceCombo.getSelectedItem());
        companyPreference.setCompanyZip(localZipField.getText());
        companyPreference.setCompanyPhone(localPhoneField.getText());
        companyPreference.setCompanyEmail(localEmailField.getText());
        companyPreference.setSupplierTaxId(localTaxIdField.getText());
        // A blank rate, which validation allows, becomes 0.0 through the fallback.
        companyPreference.setSupplierTaxRate(NumberUtils.toDouble(localTaxRateField.getText(), 0.0));
        companyPreference.setSupplierTaxName(localTaxNameField.getText());

        // Collect validated Client Information
        InvoicePreferenceClient clientPreference = new InvoicePreferenceClient();
        clientPreference.setBillToName(localBillToNameField.getText());
        clientPreference.setBillToAddress1(localBillToAddress1Field.getText());
        clientPreference.setBillToAddress2(localBillToAddress2Field.getText());
        clientPreference.setBillToCity(localBillToCityField.getText());
        clientPreference.setBillToProvince((String) localBillToProvinceCombo.getSelectedItem());
        clientPreference.setBillToZip(localBillToZipField.getText());
        clientPreference.setShipToName(localShipToNameField.getText());
        clientPreference.setShipToAddress1(localShipToAddress1Field.getText());
        clientPreference.setShipToAddress2(localShipToAddress2Field.getText());
        clientPreference.setShipToCity(localShipToCityField.getText());
        clientPreference.setShipToProvince((String) localShipToProvinceCombo.getSelectedItem());
        clientPreference.setShipToZip(localShipToZipField.getText());

        // Save to local preference store
        preferenceStore.setClientPreference(clientPreference);
        preferenceStore.setSupplierPreference(companyPreference);
        JOptionPane.showMessageDialog(this, messages.getString("ms_succ_update_invoice_pref"));
        this.dispose();
    }
    /**
     * Selects the combo entries that match the stored records and fills the fields that depend on
     * them. Each selection may fire a listener, so the explicit load and tax calls after the
     * selections give the same result whether a listener ran or not.
     */
    public void loadPreferences() {
        // Load suppliers for multi-supplier dropdown
        if (suppliers.isEmpty()) {
            // Select the New entry and clear the form
            if (supplierCombo.getItemCount() > 0) {
                // With no suppliers the only item is the new-supplier entry at index 0, so this
                // selects it; the clear and tax update below still run in case re-selecting an
                // already selected item fires no event.
                supplierCombo.setSelectedIndex(supplierCombo.getItemCount() - 1);
            }
            clearSupplierForm();
            defaultCheckBox.setSelected(false);
            updateSupplierTaxFromProvince();
        } else {
            // With at least one supplier the combo holds suppliers.size() + 1 items, so this test
            // holds whenever this branch runs.
            if (supplierCombo.getItemCount() > 1) {
                // Prefer the selected supplier if it exists in the list
                if (selectedSupplier != null) {
                    // indexOf compares with equals, so the accessor's supplier is found only when
                    // it equals a list entry under InvoicePreferenceSupplier's equality; otherwise
                    // the first supplier is chosen.
                    int idx = suppliers.indexOf(selectedSupplier);
                    if (idx != -1) {
                        supplierCombo.setSelectedIndex(idx);
                    } else {
                        supplierCombo.setSelectedIndex(0);
                    }
                } else {
                    supplierCombo.setSelectedIndex(0);
                }
            }
            // Fills the form from whatever selectedSupplier holds after the selection above,
            // whether or not the combo listener already did so.
            loadSupplierIntoForm();
        }

        // Select bill-to and ship-to provinces
        billToProvinceCombo.setSelectedItem(defaultPreference.getClient().getBillToProvince());
        shipToProvinceCombo.setSelectedItem(defaultPreference.getClient().getShipToProvince());

        // Select local provinces and refresh local tax
        localProvinceCombo.setSelectedItem(localSupplier.getCompanyProvince());
        localBillToProvinceCombo.setSelectedItem(localClient.getBillToProvince());
        localShipToProvinceCombo.setSelectedItem(localClient.getShipToProvince());
        // Called explicitly because re-selecting the province already shown may not fire the
        // action listener. In Canada this replaces the stored local tax with the province's tax.
        updateLocalTaxFromProvince();
    }

    /**
     * In Canada, tax name and rate come from AppUtils.getTaxNameAndRate for the selected province.
     * Elsewhere they are reset to the selected supplier's saved values, or to blank and "0.0" when
     * there is no supplier. Outside Canada, a province change therefore throws away unsaved tax
     * edits on the company tab.
     */
    private void updateSupplierTaxFromProvince() {
        // String.valueOf turns a null selection into the text "null" rather than throwing.
        Pair<String, Double> taxInfo = AppUtils.getTaxNameAndRate(String.valueOf(companyProvinceCombo.getSelectedItem()));
        Boolean canada = SearchState.country.equals("CAN");
        if (canada) {
            taxNameField.setText(taxInfo.getKey());
            // A looked-up rate of 13.0 appears as "13.0", which validateSupplierForm and
            // saveSupplier parse back to 13.0.
            taxRateField.setText(String.valueOf(taxInfo.getValue()));
        } else {
            if(selectedSupplier!=null){
                taxNameField.setText(selectedSupplier.getSupplierTaxName());
                taxRateField.setText(String.valueOf(selectedSupplier.getSupplierTaxRate()));
            } else {
                taxNameField.setText("");
                taxRateField.setText("0.0");
            }
            
        }
    }

    /**
     * Same rule for the local tab, with localSupplier as the source outside Canada;
     * selectedSupplier plays no part here.
     */
    private void updateLocalTaxFromProvince() {
        Pair<String, Double> taxInfo = AppUtils.getTaxNameAndRate(String.valueOf(localProvinceCombo.getSelectedItem()));
        Boolean canada = SearchState.country.equals("CAN");
        if (canada) {
            localTaxNameField.setText(taxInfo.getKey());
            localTaxRateField.setText(String.valueOf(taxInfo.getValue()));
        } else {
            localTaxNameField.setText(localSupplier.getSupplierTaxName());
            localTaxRateField.setText(String.valueOf(localSupplier.getSupplierTaxRate()));
        }
    }

    /**
     * Selects the province before updating tax, so the Canadian lookup uses the supplier's
     * province. Tax fields are never copied directly here; they always go through
     * updateSupplierTaxFromProvince.
     */
    private void loadSupplierIntoForm() {
        // If selectedSupplier is null, treat the form as a new supplier
        if (selectedSupplier == null) {
            clearSupplierForm();
            defaultCheckBox.setSelected(false);
            return;
        }
        companyNameField.setText(selectedSupplier.getCompanyName());
        companyAddress1Field.setText(selectedSupplier.getCompanyAddress1());
        companyAddress2Field.setText(selectedSupplier.getCompanyAddress2());
        companyCityField.setText(selectedSupplier.getCompanyCity());
        companyZipField.setText(selectedSupplier.getCompanyZip());
        companyPhoneField.setText(selectedSupplier.getCompanyPhone());
        companyEmailField.setText(selectedSupplier.getCompanyEmail());
        taxIdField.setText(selectedSupplier.getSupplierTaxId());
        // A supplier without a province keeps whatever province the box already shows, and the tax
        // is derived from that one.
        if (selectedSupplier.getCompanyProvince() != null) {
            companyProvinceCombo.setSelectedItem(selectedSupplier.getCompanyProvince());
        }
        updateSupplierTaxFromProvince();
        // Setting it here covers calls from loadPreferences, where the combo listener may not have
        // run.
        defaultCheckBox.setSelected(selectedSupplier.getIsDefault());
    }

    /**
     * Blanks the text fields but leaves the province, tax name and tax rate as they are; the combo
     * listener and loadPreferences follow it with updateSupplierTaxFromProvince to reset the tax.
     * requestFocus has no visible effect until the dialog is displayed.
     */
    private void clearSupplierForm() {
        companyNameField.setText("");
        companyAddress1Field.setText("");
        companyAddress2Field.setText("");
        companyCityField.setText("");
        companyZipField.setText("");
        companyPhoneField.setText("");
        companyEmailField.setText("");
        taxIdField.setText("");
        companyNameField.requestFocus();
    }

    /**
     * Fixes the width at 100 pixels, keeps the natural height and right-aligns the text, so the
     * labels of stacked rows line up and end next to their fields. JLabel cuts off text wider than
     * 100 pixels with an ellipsis.
     */
    private JLabel createFieldLabel(String text) {
        JLabel label = new JLabel(text);
        label.setPreferredSize(new Dimension(100, label.getPreferredSize().height));
        label.setHorizontalAlignment(JLabel.RIGHT);
        return label;
    }

    /**
     * Toggles editing for the five ship-to text fields. For the province box, setEditable only
     * controls typing free text, so a list item can still be chosen in read-only mode, and leaving
     * read-only mode makes the box accept typed values.
     */
    private void setShipToReadOnly(boolean readOnly) {
        shipToNameField.setEditable(!readOnly);
        shipToAddress1Field.setEditable(!readOnly);
        shipToAddress2Field.setEditable(!readOnly);
        shipToCityField.setEditable(!readOnly);
        shipToZipField.setEditable(!readOnly);
        shipToProvinceCombo.setEditable(!readOnly);
    }

    /**
     * Same toggle for the local ship-to widgets, with the same province-box behaviour.
     */
    private void setLocalShipToReadOnly(boolean readOnly) {
        localShipToNameField.setEditable(!readOnly);
        localShipToAddress1Field.setEditable(!readOnly);
        localShipToAddress2Field.setEditable(!readOnly);
        localShipToCityField.setEditable(!readOnly);
        localShipToZipField.setEditable(!readOnly);
        localShipToProvinceCombo.setEditable(!readOnly);
    }

    // Per-form validation helpers
    private String validateSupplierForm() {
        // Returns the first problem found, checking top to bottom, or null when the form passes.
        // Creating selectedSupplier here when it is null gives saveSupplier an object to write
        // into, so the button handler must call this first.
        if(selectedSupplier==null){
            selectedSupplier = new InvoicePreferenceSupplier();
        }

        if (companyNameField.getText().isBlank()) return "Company Name is required";
        if (companyAddress1Field.getText().isBlank()) return "Company Address1 is required";
        if (companyCityField.getText().isBlank()) return "Company City is required";
        if (companyZipField.getText().isBlank()) return "Company Zip is required";
        if (companyPhoneField.getText().isBlank()) return "Company Phone is required";
        if (companyEmailField.getText().isBlank()) return "Company Email is required";
        if (!AppUtils.isValidEmail(companyEmailField.getText())) return messages.getString("msg_invalid_email");
        // A blank rate passes; a filled one must parse and lie between 0 and 100 inclusive, and
        // then needs a tax name. So "105" and "abc" give "Invalid Tax Rate", while "7.5" with no
        // tax name gives "Tax Name is required".
        if (!taxRateField.getText().isBlank()) {
            try {
                double rate = Double.parseDouble(taxRateField.getText());
                if (rate < 0 || rate > 100) return "Invalid Tax Rate";
                if (taxNameField.getText().isBlank()) return "Tax Name is required";
            } catch (NumberFormatException e) {
                return "Invalid Tax Rate";
            }
        }
        return null;
    }

    private String validateBillShipForm() {
        if (billToNameField.getText().isBlank()) return "Bill To Name is required";
        if (billToAddress1Field.getText().isBlank()) return "Bill To Address1 is required";
        if (billToCityField.getText().isBlank()) return "Bill To City is required";
        if (billToZipField.getText().isBlank()) return "Bill To Zip is required";
        if (shipToNameField.getText().isBlank()) return "Ship To Name is required";
        if (shipToAddress1Field.getText().isBlank()) return "Ship To Address1 is required";
        if (shipToCityField.getText().isBlank()) return "Ship To City is required";
        if (shipToZipField.getText().isBlank()) return "Ship To Zip is required";
        return null;
    }

    /**
     * The supplier check returns early, so the bill/ship check runs only once the supplier form
     * passes; the supplier check's side effect of creating selectedSupplier applies here as well.
     */
    private String validateAllForms() {
        String supplierErr = validateSupplierForm();
        if (supplierErr != null) return supplierErr;
        String billShipErr = validateBillShipForm();
        if (billShipErr != null) return billShipErr;
        return null;
    }

    /**
     * Applies the supplier rules, then the bill-to and ship-to rules, to the local tab, stopping
     * at the first failure. Unlike validateSupplierForm it leaves selectedSupplier untouched.
     */
    private String validateLocalForms() {
        if (localCompanyNameField.getText().isBlank()) return "Company Name is required";
        if (localAddress1Field.getText().isBlank()) return "Company Address1 is required";
        if (localCityField.getText().isBlank()) return "Company City is required";
        if (localZipField.getText().isBlank()) return "Company Zip is required";
        if (localPhoneField.getText().isBlank()) return "Company Phone is required";
        if (localEmailField.getText().isBlank()) return "Company Email is required";
        if (!AppUtils.isValidEmail(localEmailField.getText())) return messages.getString("msg_invalid_email");
        if (!localTaxRateField.getText().isBlank()) {
            try {
                // Same 0 to 100 inclusive bounds as the company form; a blank rate skips this
                // block.
                Double rate = Double.parseDouble(localTaxRateField.getText());
                if (rate < 0 || rate > 100) return "Invalid Tax Rate";
                if (localTaxNameField.getText().isBlank()) return "Tax Name is required";
            } catch (NumberFormatException e) {
                return "Invalid Tax Rate";
            }
        }

        if (localBillToNameField.getText().isBlank()) return "Bill To Name is required";
        if (localBillToAddress1Field.getText().isBlank()) return "Bill To Address1 is required";
        if (localBillToCityField.getText().isBlank()) return "Bill To City is required";
        if (localBillToZipField.getText().isBlank()) return "Bill To Zip is required";

        if (localShipToNameField.getText().isBlank()) return "Ship To Name is required";
        if (localShipToAddress1Field.getText().isBlank()) return "Ship To Address1 is required";
        if (localShipToCityField.getText().isBlank()) return "Ship To City is required";
        if (localShipToZipField.getText().isBlank()) return "Ship To Zip is required";

        return null;
    }

    /**
     * Writes the trimmed form values into selectedSupplier itself, so when that object came from
     * suppliers, the list entry changes even if the service then reports failure. The supplier is
     * sent with the shop, org and vendor ids from SearchState. The dialog stays open after either
     * outcome.
     */
    private void saveSupplier() {
        try {
            InvoicePreferenceSupplier supplier = selectedSupplier;
            supplier.setCompanyName(this.companyNameField.getText().trim());
            supplier.setCompanyAddress1(this.companyAddress1Field.getText().trim());
            supplier.setCompanyAddress2(this.companyAddress2Field.getText().trim());
            supplier.setCompanyCity(this.companyCityField.getText().trim());
            supplier.setCompanyZip(this.companyZipField.getText().trim());
            // toString on the selected province throws when nothing is selected; the outer catch
            // turns that into the generic error message.
            supplier.setCompanyProvince(this.companyProvinceCombo.getSelectedItem().toString());
            supplier.setCompanyPhone(this.companyPhoneField.getText().trim());
            supplier.setCompanyEmail(this.companyEmailField.getText().trim());
            supplier.setSupplierTaxId(this.taxIdField.getText().trim());
            supplier.setSupplierTaxName(this.taxNameField.getText().trim());
            supplier.setIsDefault(this.defaultCheckBox.isSelected());
            // Validation leaves only blank text or a valid number here, and parseDouble rejects
            // blank text, so a blank rate is saved as 0.0.
            try {
                supplier.setSupplierTaxRate(Double.parseDouble(this.taxRateField.getText().trim()));
            } catch (NumberFormatException e) {
                supplier.setSupplierTaxRate(0.0);
            }

            // A non-null returned id counts as success and is stored on the supplier before it
            // goes to the accessor; null means the service refused and the accessor is left alone.
            Long supId = SearchState.matchService.updateInvoicePreferenceSupplier(
                    SearchState.shopId,
                    SearchState.orgId,
                    SearchState.vendorId,
                    supplier
            );
            
            if (supId != null) {
                supplier.setId(supId);
                preferenceStore.setSupplierPreference(supplier);
                JOptionPane.showMessageDialog(this, messages.getString("msg_supplier_saved"));
            } else {
                JOptionPane.showMessageDialog(this, messages.getString("msg_supplier_save_failed"));
            }
        } catch (Exception e) {
            // Any exception, including one from the service call, is logged with its stack trace
            // and reported with a generic message; the accessor is not updated then.
            logger.error(e.getMessage(), e);
            JOptionPane.showMessageDialog(this, messages.getString("ms_something_wrong"));
        }
    }

    /**
     * Same pattern as saveSupplier for the client record. Trimmed values go into the
     * clientPreference object from the accessor, which changes before the service call, and the
     * accessor receives it only when the service returns a non-null result.
     */
    private void saveBillShipPreference() {
        try {
            InvoicePreferenceClient client = clientPreference;
            client.setBillToName(this.billToNameField.getText().trim());
            client.setBillToAddress1(this.billToAddress1Field.getText().trim());
            client.setBillToAddress2(this.billToAddress2Field.getText().trim());
            client.setBillToCity(this.billToCityField.getText().trim());
            client.setBillToZip(this.billToZipField.getText().trim());
            // Both provinces must have a selection; a null selection throws here and ends in the
            // generic error message.
            client.setBillToProvince(this.billToProvinceCombo.getSelectedItem().toString());

            client.setShipToName(this.shipToNameField.getText().trim());
            client.setShipToAddress1(this.shipToAddress1Field.getText().trim());
            client.setShipToAddress2(this.shipToAddress2Field.getText().trim());
            client.setShipToCity(this.shipToCityField.getText().trim());
            client.setShipToZip(this.shipToZipField.getText().trim());
            client.setShipToProvince(this.shipToProvinceCombo.getSelectedItem().toString());


            // Success is judged only by a non-null result; the returned value itself is not kept.
            if (SearchState.matchService.updateInvoicePreferenceClient(SearchState.shopId, SearchState.orgId, SearchState.vendorId, client) != null) {
                preferenceStore.setClientPreference(client);
                JOptionPane.showMessageDialog(this, messages.getString("ms_succ_save_invoice_pref"));
            } else {
                JOptionPane.showMessageDialog(this, messages.getString("ms_fail_save_invoice_pref"));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            JOptionPane.showMessageDialog(this, messages.getString("ms_something_wrong"));
        }
    }
}
