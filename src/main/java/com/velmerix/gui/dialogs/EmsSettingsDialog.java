/*
 * Builds a modal settings window where the user sets an export folder and a trader folder for each
 * EMS source, picks which parts types to keep, and adjusts auto-delete days, load options,
 * discount, price threshold and several flags. The constructor creates every component and its
 * listeners, buildLayout places them into stacked titled panels, and populate fills them from
 * values the caller supplies. The path fields share one existence-and-duplicate check:
 * updatePathHighlights uses it to turn fields red as the user types, and the Save handler uses it
 * again to refuse saving. Save pushes keep types and folder changes through
 * SearchState.matchService, hands the remaining settings to the SettingsController, and then hides
 * the dialog.
 */
package com.velmerix.gui.dialogs;

import com.velmerix.AppUtils;
import com.velmerix.SearchState;
import com.velmerix.gui.components.BackgroundPanel;
import com.velmerix.gui.components.DirectoryChooser;
import com.velmerix.gui.components.HighlightCheckBox;
import com.velmerix.gui.components.IconButton;
import com.velmerix.gui.components.Messages;
import com.velmerix.gui.components.WindowBounds;
import com.velmerix.gui.components.WrappingTextArea;
import com.velmerix.parts.PartsType;
import com.velmerix.parts.PartsTypeHelper;
import com.velmerix.ui.EmsSource;
import com.velmerix.ui.EmsSourceHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callers hand in a SettingsController through setController and fill the fields through populate;
 * the dialog itself never reads stored settings except through SearchState.
 */
public class EmsSettingsDialog extends JDialog {

    private static final Logger LOG = LoggerFactory.getLogger(EmsSettingsDialog.class);
    /**
     * Key strings shared with other code; inside this class only PRICE_THRESHOLD_KEY is used, as
     * the preference name written when the price threshold changes on Save.
     */
    public static String EXPORT_PATH_KEY = "_EXPORT_PATH";
    public static String TRADER_PATH_KEY = "_TRADER_PATH";
    public static String DISC_KEY = "_DISC";
    public static String AUTO_PUSH_KEY = "AUTO_PUSH";
    public static String AUTO_RS_KEY = "AUTO_RS";
    public static String AUTO_RT_KEY = "AUTO_RT";
    public static String MANUAL_TARGET_KEY = "MANUAL_TARGET";
    public static String LOAD_PERIOD_KEY = "LOAD_PERIOD";
    public static String LOAD_NUMBER_KEY = "LOAD_NUMBER";
    public static String OVERWRITE_DISCOUNT_KEY = "OVERWRITE_DISCOUNT";
    public static String APPLY_SHOP_DISCOUNT_KEY = "APPLY_SHOP_DISCOUNT";
    public static String PARTS_TYPE_KEY_PREFIX = "PARTS_TYPE_";
    public static String PART_SEARCH_SCOPE_KEY = "PART_SEARCH_SCOPE";
    public static String FIX_M_C_KEY = "FIX_M_C";
    public static String MESSAGE_STOPPED_AT_KEY = "MESSAGE_STOPPED_AT";
    public static String LAST_UPLOADED_AT_KEY = "LAST_UPLOADED_AT";
    public static String EMS_PDF_PATH_KEY = "ems_pdf_path";
    public static String MUTE_INSURANCE_KEY = "MUTE_INSURANCE";
    public static String ENABLE_OEM_ONLY_KEY = "ENABLE_OEM_ONLY";
    public static String LANGUAGE_KEY = "LANGUAGE";
    public static String PRICE_THRESHOLD_KEY = "PRICE_THRESHOLD";

    private JButton saveButton;
    private JButton cancelButton;

    /**
     * Two text areas per source name: index 0 holds the export folder and index 1 the trader
     * folder. The chooser listener, highlighting, Save and populate all rely on this order and on
     * each array having exactly two entries.
     */
    private Map<String, WrappingTextArea[]> pathFieldsByName = new HashMap<>();
    /**
     * Folder buttons per source name, indexed like pathFieldsByName; buildLayout fetches them by
     * the same source name, so both maps must share their keys.
     */
    private Map<String, IconButton[]> folderButtonsByName = new HashMap<>();

    /**
     * Keep-type check boxes keyed by parts type id, filled by buildLayout only for types that
     * allow keep type; when no such type exists this map stays empty and Save sends an empty id
     * list.
     */
    private Map<Integer, JCheckBox> keepTypeBoxesById = new HashMap<>();

    private JCheckBox autoPushBox;

    private JSpinner autoDeleteSpinner;

    /**
     * The models, not the spinners, hold the min and max that the input verifiers and
     * validateSpinner read, so changing a range here also changes the checks and the numbers in
     * their error messages.
     */
    private SpinnerNumberModel autoDeleteModel;

    private JSpinner autoDeleteAdjSpinner;

    private SpinnerNumberModel autoDeleteAdjModel;

    private JSpinner discountSpinner;

    private SpinnerNumberModel discountModel;

    private JSpinner priceThresholdSpinner;

    private SpinnerNumberModel priceThresholdModel;

    private JCheckBox manualTargetBox;

    /**
     * Read on every Save click; while it is null, Save skips beforeSave, saveSettings, the folder
     * upload and the price threshold update, but still pushes keep types and hides the dialog.
     */
    private SettingsController controller;

    /**
     * Parts types loaded once in the constructor; Save looks types up here by id and changes their
     * keep-type flag in place.
     */
    private List<PartsType> partsTypes;

    private List<EmsSource> emsSources;

    /**
     * Lookup from source name to the source object, used on Save to write the stripped paths back
     * onto each source; a name with no entry here is skipped.
     */
    private Map<String, EmsSource> emsSourcesByName;

    /**
     * The selected index, not the item text, is what populate sets and Save passes on; the period
     * box gets seven items and the number box five, both added in buildLayout.
     */
    private JComboBox<String> loadPeriodBox;

    private JComboBox<String> loadNumberBox;

    private JCheckBox fixMcBox;

    private JCheckBox muteInsuranceBox;

    private JCheckBox enableOemOnlyBox;

    private JCheckBox applyDiscountBox;

    /**
     * Created in buildLayout only when discount overwrite is allowed, so these two labels may be
     * null and populate checks them before use.
     */
    private JLabel discountLabel;

    private JLabel percentLabel;

    /**
     * Localized strings for every label, title and message in the dialog; a missing key makes
     * getString throw.
     */
    private ResourceBundle bundle = Messages.getBundle();

    /**
     * Creates every input component first, because buildLayout adds them to panels and the
     * listeners refer to them, then wires validation, lays out and places the window, and attaches
     * the Save and Cancel handlers last.
     */
    public EmsSettingsDialog(JFrame owner, String title) {
        // The third argument makes the dialog modal, so showing it blocks input to the owner frame
        // until Save or Cancel hides it.
        super(owner, title, true);

        // Sources are loaded once here; the loops below create one pair of path fields and buttons
        // per source, keyed by its name, so two sources with the same name would overwrite each
        // other's map entries.
        this.partsTypes = PartsTypeHelper.getTypes();
        this.emsSources = EmsSourceHelper.getAllSources();
        this.emsSourcesByName = EmsSourceHelper.getMapByName();

        setIconImage(AppUtils.loadDefaultIcon(this.getClass()).getImage());
        // The folder icon is scaled to 16 by 16 pixels and one instance is shared by every folder
        // button.
        ImageIcon folderIcon = new ImageIcon(AppUtils.loadImage(EmsSettingsDialog.class, "/images/folder.png").getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));

        saveButton = new JButton(bundle.getString("bt_save"));
        cancelButton = new JButton(bundle.getString("bt_cancel"));

        // Both auto-delete spinners take whole days from 0 to 1825 in steps of 1, starting at 0.
        autoDeleteModel = new SpinnerNumberModel(0, 0, 1825, 1);
        autoDeleteSpinner = new JSpinner(autoDeleteModel);

        autoDeleteAdjModel = new SpinnerNumberModel(0, 0, 1825, 1);
        autoDeleteAdjSpinner = new JSpinner(autoDeleteAdjModel);

        // Discount runs from 0 to 99 in whole steps, starting at 0.
        discountModel = new SpinnerNumberModel(0, 0, 99, 1);
        discountSpinner = new JSpinner(discountModel);

        // The price threshold starts at and cannot go below 1 in the spinner; Save still replaces
        // zero or below with 1.
        priceThresholdModel = new SpinnerNumberModel(1, 1, 999999, 1);
        priceThresholdSpinner = new JSpinner(priceThresholdModel);

        autoPushBox = new HighlightCheckBox();
        manualTargetBox = new HighlightCheckBox();
        fixMcBox = new HighlightCheckBox();
        muteInsuranceBox = new HighlightCheckBox();
        enableOemOnlyBox = new HighlightCheckBox();
        applyDiscountBox = new HighlightCheckBox();

        // The initial M-C state comes from SearchState; populate replaces it with the caller's
        // value.
        fixMcBox.setSelected(SearchState.fixMcEnabled);

        loadPeriodBox = new JComboBox<>();
        loadNumberBox = new JComboBox<>();

        // Both load boxes are greyed out unless extended loading is on, yet Save still passes on
        // their selected indexes.
        if (!SearchState.extendLoadingPeriod) {
            loadNumberBox.setEnabled(false);
            loadPeriodBox.setEnabled(false);
        }

        // One listener serves every folder button: it reads the button name, set below as source
        // name plus _export or _trader, to find which text area to fill. Example: a button named
        // Alpha_trader splits into Alpha and trader, selects pathFieldsByName.get(Alpha)[1] and
        // opens the chooser at that field's current folder.
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JButton btn = (JButton) e.getSource();
                if (StringUtils.isNotBlank(btn.getName())) {
                    // Exactly two parts are required, so a source name that itself contains an
                    // underscore yields three or more parts and ends at the error message below.
                    String[] name = btn.getName().split("_");
                    if (name != null && name.length == 2) {
                        WrappingTextArea[] pathFields = pathFieldsByName.get(name[0]);
                        if (pathFields != null && pathFields.length == 2) {
                            // Any suffix other than export, compared without case, selects the
                            // trader field.
                            WrappingTextArea pathField = "export".equalsIgnoreCase(name[1]) ? pathFields[0] : pathFields[1];
                            String folderPath = pathField.getText();
                            JFileChooser fileChooser = new DirectoryChooser();
                            // A blank field opens the chooser at the working directory, written as
                            // a dot.
                            fileChooser.setCurrentDirectory(new File(StringUtils.isNotBlank(folderPath) ? folderPath : "."));
                            fileChooser.setDialogTitle(bundle.getString("export".equalsIgnoreCase(name[1]) ? "lb_source_file_location": "lb_target_file_location") + " for " + name[0]);
                            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                            fileChooser.setAcceptAllFileFilterUsed(false);
                            // Only an approved selection changes the field; setting the text fires
                            // the document listeners, which redo the highlighting.
                            if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                                pathField.setText(String.valueOf(fileChooser.getSelectedFile()));
                            }
                            return;
                        }
                    }
                }
                // Reached when the button has no name, the name does not split into two parts, or
                // no two-field entry exists for that source.
                JOptionPane.showMessageDialog(null, bundle.getString("ms_something_wrong"));
            }
        };

        // For each source: two path areas whose every edit triggers a full re-highlight, and two
        // folder buttons named so the shared listener can find their fields.
        for (EmsSource src : emsSources) {
            WrappingTextArea[] pathFields = new WrappingTextArea[] {
                new WrappingTextArea(),
                new WrappingTextArea()
            };
            // All three document events rerun updatePathHighlights over every field, because an
            // edit here can make another field a duplicate or stop it being one. Example: typing
            // the same folder into a second source's export field turns both fields red.
            pathFields[0].getDocument().addDocumentListener(new DocumentListener() {

                @Override
                public void insertUpdate(DocumentEvent e) {
                    updatePathHighlights();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    updatePathHighlights();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    updatePathHighlights();
                }
            });
            pathFields[1].getDocument().addDocumentListener(new DocumentListener() {

                @Override
                public void insertUpdate(DocumentEvent e) {
                    updatePathHighlights();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    updatePathHighlights();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    updatePathHighlights();
                }
            });

            // The export button's name ends in _export and the trader button's in _trader; the
            // chooser listener keys on these suffixes.
            IconButton folderButton1 = new IconButton(folderIcon);
            folderButton1.setName(src.getName() + "_export");
            folderButton1.addActionListener(listener);

            IconButton folderButton2 = new IconButton(folderIcon);
            folderButton2.setName(src.getName() + "_trader");
            folderButton2.addActionListener(listener);

            IconButton[] folderButtons = new IconButton[] {
                folderButton1,
                folderButton2
            };

            // Registering under the source name ties these components to buildLayout, Save and
            // populate, which all look them up by that name.
            pathFieldsByName.put(src.getName(), pathFields);
            folderButtonsByName.put(src.getName(), folderButtons);
        }

        // Add a ChangeListener to check the spinner's value when it changes
        autoDeleteModel.addChangeListener(e -> {
            // Fires on every model change, whether from the arrows or from a value committed in
            // the text field, and checks the new value against the model's bounds.
            Number newValue = (Number) autoDeleteSpinner.getValue();
            validateSpinner(autoDeleteSpinner, bundle.getString("lb_auto_delete_ems"), newValue);
        });

        // Add a PropertyChangeListener to check if the value was entered manually
        JComponent editor = autoDeleteSpinner.getEditor();
        // Only a default editor exposes a formatted text field; with any other editor the
        // typed-input checks below are not installed.
        if (editor instanceof JSpinner.DefaultEditor) {
            JFormattedTextField formattedTextField = ((JSpinner.DefaultEditor) editor).getTextField();
            // Runs when the text field's value property changes, that is when typed text is
            // committed to a value.
            formattedTextField.addPropertyChangeListener("value", e -> {
                Number newValue = (Number) autoDeleteSpinner.getValue();
                validateSpinner(autoDeleteSpinner, bundle.getString("lb_auto_delete_ems"), newValue);
            });

            // Checked before focus leaves the text field; returning false keeps focus there.
            // Out-of-range or unparsable text is replaced by the spinner's current value, so the
            // field never keeps a value outside the model's range.
            formattedTextField.setInputVerifier(new InputVerifier() {
                @Override
                public boolean verify(JComponent input) {
                    JFormattedTextField textField = (JFormattedTextField) input;
                    try {
                        // Commas are removed before parsing so grouped numbers pass. Example:
                        // 1,500 parses to 1500, inside 0 to 1825, and is accepted; 2,000 parses to
                        // 2000, above 1825, and shows the maximum message with 1825.
                        int value = Integer.parseInt(textField.getText().replace(",", ""));
                        int maxValue = ((Number) autoDeleteModel.getMaximum()).intValue();
                        if (value > maxValue) {
                            JOptionPane.showMessageDialog(EmsSettingsDialog.this,
                                    bundle.getString("lb_auto_delete_ems") + ": " + bundle.getString("ms_max_value") + " " + autoDeleteModel.getMaximum(),
                                    bundle.getString("ms_invalid_value"),
                                    JOptionPane.ERROR_MESSAGE);
                            textField.setText(autoDeleteSpinner.getValue().toString()); // Reset to old value
                            return false;
                        }

                        int minValue = ((Number) autoDeleteModel.getMinimum()).intValue();
                        if (value < minValue) {
                            JOptionPane.showMessageDialog(EmsSettingsDialog.this,
                                    bundle.getString("lb_auto_delete_ems") + ": " + bundle.getString("ms_min_value") + " " + autoDeleteModel.getMinimum(),
                                    bundle.getString("ms_invalid_value"),
                                    JOptionPane.ERROR_MESSAGE);
                            textField.setText(autoDeleteSpinner.getValue().toString()); // Reset to old value
                            return false;
                        }

                        return true; // Valid value, accept the new input
                    } catch (NumberFormatException ex) {
                        // Non-numeric text such as abc shows no message; the field simply reverts
                        // to the spinner's value.
                        textField.setText(autoDeleteSpinner.getValue().toString()); // Reset to old value
                        return false; // Invalid input, reject the new input
                    }
                }
            });
        }

        // The adjustment spinner gets the same change listener, commit listener and verifier as
        // the auto-delete spinner, with its own label key and model.
        autoDeleteAdjModel.addChangeListener(e -> {
            Number newValue = (Number) autoDeleteAdjSpinner.getValue();
            validateSpinner(autoDeleteAdjSpinner, bundle.getString("lb_auto_delete_adj"), newValue);
        });

        // Add a PropertyChangeListener to check if the value was entered manually
        JComponent adjEditor = autoDeleteAdjSpinner.getEditor();
        if (adjEditor instanceof JSpinner.DefaultEditor) {
            JFormattedTextField formattedTextField = ((JSpinner.DefaultEditor) adjEditor).getTextField();
            formattedTextField.addPropertyChangeListener("value", e -> {
                Number newValue = (Number) autoDeleteAdjSpinner.getValue();
                validateSpinner(autoDeleteAdjSpinner, bundle.getString("lb_auto_delete_adj"), newValue);
            });

            // Same integer parse and bound checks as the auto-delete verifier, against
            // autoDeleteAdjModel's range of 0 to 1825.
            formattedTextField.setInputVerifier(new InputVerifier() {
                @Override
                public boolean verify(JComponent input) {
                    JFormattedTextField textField = (JFormattedTextField) input;
                    try {
                        int value = Integer.parseInt(textField.getText().replace(",", ""));
                        int maxValue = ((Number) autoDeleteAdjModel.getMaximum()).intValue();
                        if (value > maxValue) {
                            JOptionPane.showMessageDialog(EmsSettingsDialog.this,
                                    bundle.getString("lb_auto_delete_adj") + ": " + bundle.getString("ms_max_value") + " " + autoDeleteAdjModel.getMaximum(),
                                    bundle.getString("ms_invalid_value"),
                                    JOptionPane.ERROR_MESSAGE);
                            textField.setText(autoDeleteAdjSpinner.getValue().toString()); // Reset to old value
                            return false;
                        }

                        int minValue = ((Number) autoDeleteAdjModel.getMinimum()).intValue();
                        if (value < minValue) {
                            JOptionPane.showMessageDialog(EmsSettingsDialog.this,
                                    bundle.getString("lb_auto_delete_adj") + ": " + bundle.getString("ms_min_value") + " " + autoDeleteAdjModel.getMinimum(),
                                    bundle.getString("ms_invalid_value"),
                                    JOptionPane.ERROR_MESSAGE);
                            textField.setText(autoDeleteAdjSpinner.getValue().toString()); // Reset to old value
                            return false;
                        }

                        return true; // Valid value, accept the new input
                    } catch (NumberFormatException ex) {
                        textField.setText(autoDeleteAdjSpinner.getValue().toString()); // Reset to old value
                        return false; // Invalid input, reject the new input
                    }
                }
            });
        }

        // The discount spinner gets a change check and a commit check like the two day spinners.
        discountModel.addChangeListener(e -> {
            Number newValue = (Number) discountSpinner.getValue();
            validateSpinner(discountSpinner, bundle.getString("lb_dis_overwrite"), newValue);
        });

        // Add a PropertyChangeListener to check if the value was entered manually
        JComponent disEditor = discountSpinner.getEditor();
        if (disEditor instanceof JSpinner.DefaultEditor) {
            JFormattedTextField formattedTextField = ((JSpinner.DefaultEditor) disEditor).getTextField();
            formattedTextField.addPropertyChangeListener("value", e -> {
                Number newValue = (Number) discountSpinner.getValue();
                validateSpinner(discountSpinner, bundle.getString("lb_dis_overwrite"), newValue);
            });

            // Parses the text as a decimal and compares it with the model's maximum of 99.
            // Example: 120 shows the maximum message and reverts to the spinner value, while 12.5
            // is accepted.
            formattedTextField.setInputVerifier(new InputVerifier() {
                @Override
                public boolean verify(JComponent input) {
                    JFormattedTextField textField = (JFormattedTextField) input;
                    try {
                        double value = Double.parseDouble(textField.getText().replace(",", ""));
                        double maxValue = ((Number) discountModel.getMaximum()).doubleValue();
                        if (value > maxValue) {
                            JOptionPane.showMessageDialog(EmsSettingsDialog.this,
                                    bundle.getString("lb_dis_overwrite") + ": " + bundle.getString("ms_max_value") + " " + discountModel.getMaximum(),
                                    bundle.getString("ms_invalid_value"),
                                    JOptionPane.ERROR_MESSAGE);
                            textField.setText(discountSpinner.getValue().toString()); // Reset to old value
                            return false;
                        }

                        return true; // Valid value, accept the new input
                    } catch (NumberFormatException ex) {
                        textField.setText(discountSpinner.getValue().toString()); // Reset to old value
                        return false; // Invalid input, reject the new input
                    }
                }
            });
        }

        // Layout runs once all components exist and before the window is positioned, since
        // buildLayout also sets the dialog's size and minimum size.
        buildLayout(bundle);

        // Set the dialog's size and position
        setLocationRelativeTo(owner);
        WindowBounds.restoreBounds(this);

        // Save checks paths first and, on any path error, shows a message and returns with the
        // dialog still open; the keep-type and folder-config calls catch their own failures, so
        // those do not stop the dialog from hiding.
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Both flags start true and turn false once any source has a non-blank path of
                // that kind, so at least one export path and one trader path are needed across all
                // sources.
                boolean exportEmpty = true;
                boolean traderEmpty = true;
                boolean pathsInvalid = false;
                // Count occurrences of each path, ignoring whitespace and case
                Map<String, Integer> pathCounts = new HashMap<>();
                // First pass counts every non-blank path, export and trader together, after
                // stripping whitespace and lower-casing, so a folder used as one source's export
                // folder and another's trader folder also counts twice. Example: C:\Ems and c:\ems
                // both map to c:\ems with a count of 2.
                for (Map.Entry<String, WrappingTextArea[]> entry : pathFieldsByName.entrySet()) {
                    String exportPath = entry.getValue()[0].getText();
                    String traderPath = entry.getValue()[1].getText();
                    if (StringUtils.isNotBlank(exportPath)) {
                        String norm = AppUtils.stripWhitespace(exportPath).toLowerCase();
                        pathCounts.put(norm, pathCounts.getOrDefault(norm, 0) + 1);
                    }
                    if (StringUtils.isNotBlank(traderPath)) {
                        String norm = AppUtils.stripWhitespace(traderPath).toLowerCase();
                        pathCounts.put(norm, pathCounts.getOrDefault(norm, 0) + 1);
                    }
                }

                // Second pass marks the run invalid when any non-blank path fails isValidPath or
                // has a count above 1; export paths must be readable and trader paths writable.
                for (Map.Entry<String, WrappingTextArea[]> entry : pathFieldsByName.entrySet()) {
                    String exportPath = entry.getValue()[0].getText();
                    if (StringUtils.isNotBlank(exportPath)) {
                        exportEmpty = false;
                        // invalid if not exists, not a folder, not readable, or duplicate
                        if (!isValidPath(exportPath, true)) {
                            pathsInvalid = true;
                        } else {
                            String norm = AppUtils.stripWhitespace(exportPath).toLowerCase();
                            if (pathCounts.getOrDefault(norm, 0) > 1) {
                                pathsInvalid = true;
                            }
                        }
                    }
                    String traderPath = entry.getValue()[1].getText();
                    if (StringUtils.isNotBlank(traderPath)) {
                        traderEmpty = false;
                        // invalid if not exists, not a folder, not writable, or duplicate
                        if (!isValidPath(traderPath, false)) {
                            pathsInvalid = true;
                        } else {
                            String norm = AppUtils.stripWhitespace(traderPath).toLowerCase();
                            if (pathCounts.getOrDefault(norm, 0) > 1) {
                                pathsInvalid = true;
                            }
                        }
                    }
                }

                // Errors are reported in a fixed order, empty export, then empty trader, then
                // invalid paths, and only the first one found is shown.
                if (exportEmpty) {
                    JOptionPane.showMessageDialog(EmsSettingsDialog.this,
                    bundle.getString("ms_export_paths_empty"),
                    bundle.getString("tt_validation_error"),
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }

                if (traderEmpty) {
                    JOptionPane.showMessageDialog(EmsSettingsDialog.this,
                    bundle.getString("ms_trader_paths_empty"),
                    bundle.getString("tt_validation_error"),
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }

                if (pathsInvalid) {
                    JOptionPane.showMessageDialog(EmsSettingsDialog.this,
                        bundle.getString("ms_fix_invalid_paths"),
                        bundle.getString("tt_validation_error"),
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Spinner values are read only after path validation passes, as boxed numbers that
                // the range guards below may replace.
                Integer autoDeleteSpinnerValue = ((Number) autoDeleteSpinner.getValue()).intValue();
                Integer autoDeleteAdjSpinnerValue = ((Number) autoDeleteAdjSpinner.getValue()).intValue();
                Double discountSpinnerValue = ((Number) discountSpinner.getValue()).doubleValue();
                // Only enabled boxes change the in-memory types, and only for types that allow
                // keep type and are not enforced; boxes for enforced types are disabled in
                // buildLayout, so those types keep their flags.
                if(keepTypeBoxesById.size() > 0) {
                    keepTypeBoxesById.entrySet().stream().filter(entry -> entry.getValue().isEnabled())
                        .forEach(entry -> {
                        PartsType type = partsTypes.stream().filter(
                            type1 -> type1.getId() == entry.getKey() && type1.isAllowKeepType() && !type1.isEnforce()).findFirst().orElse(null);
                        if(type != null) {
                            type.setKeepType(entry.getValue().isSelected());
                        }
                    });
                }
                // Unlike the loop above, the id list takes every selected box, including disabled
                // ones for enforced types that were shown ticked.
                List<Integer> keepTypeIds = keepTypeBoxesById.entrySet().stream().filter(entry -> entry.getValue().isSelected())
                    .map(entry -> entry.getKey()).toList();
                // Runs whether or not a controller is set; a failure is logged and reported to the
                // user, and Save carries on with the remaining steps.
                try {
                    SearchState.matchService.updatePartsKeepType(
                        SearchState.shopId,
                        SearchState.orgId,
                        SearchState.vendorId,
                        keepTypeIds
                    );
                } catch (Exception e1) {
                    LOG.error("Failed to update the keep-type settings", e1);
                    JOptionPane.showMessageDialog(EmsSettingsDialog.this, bundle.getString("ms_network_error"));
                }

                // A negative day count becomes 1 and a negative discount becomes 0.0 before the
                // values are handed on.
                if (autoDeleteSpinnerValue.intValue() < 0) {
                    autoDeleteSpinnerValue = 1;
                }
                if (autoDeleteAdjSpinnerValue.intValue() < 0) {
                    autoDeleteAdjSpinnerValue = 1;
                }
                if (discountSpinnerValue < 0) {
                    discountSpinnerValue = 0.0;
                }
                // A threshold of zero or less becomes 1, matching the spinner's minimum.
                Integer priceThresholdValue = ((Number) priceThresholdSpinner.getValue()).intValue();
                if (priceThresholdValue.intValue() <= 0) {
                    priceThresholdValue = 1;
                }

                if (controller != null) {
                    // beforeSave runs before any source object is changed and before saveSettings.
                    controller.beforeSave();
                    List<String> exportFolders = new ArrayList<>();
                    List<String> traderFolders = new ArrayList<>();
                    // A one-element array holds the flag because the lambda below cannot assign a
                    // captured local variable.
                    boolean[] foldersChanged = new boolean[]{false};
                    pathFieldsByName.entrySet().stream().forEach(entry -> {
                        // Paths are whitespace-stripped and written onto the matching source
                        // objects; non-blank ones are collected into the folder lists in map
                        // iteration order.
                        EmsSource src = emsSourcesByName.get(entry.getKey());
                        if (src != null) {
                            String exportPath = AppUtils.stripWhitespace(entry.getValue()[0].getText());
                            String traderPath = AppUtils.stripWhitespace(entry.getValue()[1].getText());
                            // Stored and new paths are compared as exact strings after stripping
                            // the new text, so a case-only edit still counts as a change; either
                            // path differing on any source sets the flag.
                            if (!StringUtils.equals(src.getExportPath(), exportPath) || !StringUtils.equals(src.getTraderPath(), traderPath)) {
                                foldersChanged[0] = true;
                            }
                            src.setExportPath(exportPath);
                            src.setTraderPath(traderPath);
                            if (StringUtils.isNotBlank(exportPath)) {
                                exportFolders.add(exportPath);
                            }
                            if (StringUtils.isNotBlank(traderPath)) {
                                traderFolders.add(traderPath);
                            }
                        }
                    });
                    // Everything except paths, keep types and price threshold goes to the
                    // controller in one call; the load boxes contribute their selected indexes,
                    // which are -1 when nothing is selected.
                    controller.saveSettings(autoPushBox.isSelected(),
                        autoDeleteSpinnerValue,
                        autoDeleteAdjSpinnerValue,
                        manualTargetBox.isSelected(),
                        loadPeriodBox.getSelectedIndex(),
                        loadNumberBox.getSelectedIndex(),
                        discountSpinnerValue,
                        applyDiscountBox.isSelected(),
                        fixMcBox.isSelected(),
                        muteInsuranceBox.isSelected(),
                        enableOemOnlyBox.isSelected());
                    // The folder lists go to matchService only when some path changed; a failure
                    // here is only logged, with no message to the user.
                    if (foldersChanged[0]) {
                        try {
                            SearchState.matchService.updateEmsFolderConfig(
                                SearchState.shopId,
                                SearchState.orgId,
                                SearchState.vendorId,
                                exportFolders,
                                traderFolders
                            );
                        } catch (Exception e2) {
                            LOG.error("Failed to update EMS folder config", e2);
                        }
                    }
                    // The threshold is stored in SearchState, sent to matchService and saved as a
                    // preference only when it differs from the current SearchState value.
                    if (SearchState.priceThreshold != priceThresholdValue.intValue()) {
                        SearchState.priceThreshold = priceThresholdValue;
                        SearchState.matchService.savePriceThreshold(SearchState.shopId, SearchState.orgId, SearchState.vendorId, priceThresholdValue);
                        AppUtils.saveIntPreference(PRICE_THRESHOLD_KEY, priceThresholdValue, EmsSettingsDialog.this, bundle);
                    }
                }

                // Hiding, not disposing, keeps the dialog and its components alive for the caller.
                setVisible(false);
            }
        });

        // Add action listener for the Cancel button
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel hides the dialog without touching sources, types or SearchState; edits
                // remain in the components, and populate sets most of them again but never the
                // keep-type boxes.
                setVisible(false);
            }
        });
    }

    /**
     * Stacks up to three titled panels, source paths, keep types and the other settings, into one
     * scroll pane, with Save and Cancel in a row above it. One GridBagConstraints object is reused
     * for every grid, so its gridx and gridy are reset before each new panel is filled.
     */
    private void buildLayout(ResourceBundle bundle) {
        JPanel srcPathPanel = new BackgroundPanel();
        JPanel typesPanel = null;
        JPanel settingsPanel = new BackgroundPanel();

        JPanel buttonPanel = new BackgroundPanel();

        // Each titled panel gets a 15-pixel empty margin outside its titled border.
        int padding = 15;
        Border margins = BorderFactory.createEmptyBorder(padding, padding, padding, padding);
        TitledBorder border1 = BorderFactory.createTitledBorder(bundle.getString("lb_est_adj_prefs"));
        TitledBorder border2 = BorderFactory.createTitledBorder(bundle.getString("lb_est_path_prefs"));
        settingsPanel.setBorder(BorderFactory.createCompoundBorder(margins, border1));
        settingsPanel.setLayout(new GridBagLayout());
        srcPathPanel.setBorder(BorderFactory.createCompoundBorder(margins, border2));
        srcPathPanel.setLayout(new GridBagLayout());

        GridBagConstraints srcPathConstrs = new GridBagConstraints();
        Insets insets = new Insets(0, 15, 0, 0);
        srcPathConstrs.fill = GridBagConstraints.NONE;
        srcPathConstrs.anchor = GridBagConstraints.WEST;
        srcPathConstrs.insets = insets;
        // Path rows go in one column, all export rows first and then all trader rows. Example:
        // with sources A and B, rows 0 and 1 hold A and B export, rows 2 and 3 hold A and B
        // trader.
        srcPathConstrs.gridy = 0;

        for (EmsSource src : emsSources) {
            JPanel panel = new BackgroundPanel();
            GroupLayout eventLogPanelLayout = new GroupLayout(panel);
            panel.setLayout(eventLogPanelLayout);

            // Enable auto gaps (spacing between components)
            eventLogPanelLayout.setAutoCreateGaps(true);
            eventLogPanelLayout.setAutoCreateContainerGaps(true);


            // Each row is label, folder button, then path area, aligned on their baselines.
            JLabel pathFieldNameLabel = new JLabel(bundle.getString("lb_est_file_loc_export") + " " + src.getName());
            eventLogPanelLayout.setHorizontalGroup(eventLogPanelLayout.createSequentialGroup()
                .addComponent(pathFieldNameLabel)
                    .addComponent(folderButtonsByName.get(src.getName())[0])
                .addComponent(pathFieldsByName.get(src.getName())[0]));

            eventLogPanelLayout.setVerticalGroup(eventLogPanelLayout.createSequentialGroup()
                .addGroup(eventLogPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(pathFieldNameLabel)
                    .addComponent(folderButtonsByName.get(src.getName())[0])
                    .addComponent(pathFieldsByName.get(src.getName())[0])));

            srcPathPanel.add(panel, srcPathConstrs);
            srcPathConstrs.gridy++;
        }


        for (EmsSource src : emsSources) {
            JPanel panel = new BackgroundPanel();
            GroupLayout eventLogPanelLayout = new GroupLayout(panel);
            panel.setLayout(eventLogPanelLayout);
            // Enable auto gaps (spacing between components)
            eventLogPanelLayout.setAutoCreateGaps(true);
            eventLogPanelLayout.setAutoCreateContainerGaps(true);


            JLabel pathFieldNameLabel = new JLabel(bundle.getString("lb_est_file_loc_trader") + " " + src.getName());
            eventLogPanelLayout.setHorizontalGroup(eventLogPanelLayout.createSequentialGroup()
                .addComponent(pathFieldNameLabel)
                    .addComponent(folderButtonsByName.get(src.getName())[1])
                .addComponent(pathFieldsByName.get(src.getName())[1]));

            eventLogPanelLayout.setVerticalGroup(eventLogPanelLayout.createSequentialGroup()
                .addGroup(eventLogPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(pathFieldNameLabel)
                    .addComponent(folderButtonsByName.get(src.getName())[1])
                    .addComponent(pathFieldsByName.get(src.getName())[1])));

            srcPathPanel.add(panel, srcPathConstrs);
            srcPathConstrs.gridy++;
        }

        // Types are fetched again here rather than taken from partsTypes and filtered to those
        // allowing keep type; the boxes are keyed by these ids, which Save then matches against
        // partsTypes.
        List<PartsType> types = PartsTypeHelper.getTypes().stream().filter(type -> type.isAllowKeepType()).toList();


        // With no such type the keep-type panel is never created and is left out of the window.
        if (types != null && types.size() > 0) {
            typesPanel = new BackgroundPanel();
            typesPanel.setBorder(BorderFactory.createCompoundBorder(margins, BorderFactory.createTitledBorder(bundle.getString("lb_est_type_prefs"))));
            typesPanel.setLayout(new GridBagLayout());
            srcPathConstrs.gridx = 0;
            srcPathConstrs.gridy = 0;
            // Four type check boxes per row
            for (int ind = 0; ind < types.size(); ind++) {
                // Four boxes per row, and gridy is raised before the first box, so rows start at
                // 1. Example: six types land at (0,1), (1,1), (2,1), (3,1), (0,2) and (1,2).
                if (ind % 4 == 0) {
                    srcPathConstrs.gridx = 0;
                    srcPathConstrs.gridy++;
                } else {
                    srcPathConstrs.gridx++;
                }
                PartsType type = types.get(ind);
                JPanel panel = new BackgroundPanel();
                GroupLayout eventLogPanelLayout = new GroupLayout(panel);
                panel.setLayout(eventLogPanelLayout);

                // Enable auto gaps (spacing between components)
                eventLogPanelLayout.setAutoCreateGaps(true);
                eventLogPanelLayout.setAutoCreateContainerGaps(true);

                JLabel nameLabel = new JLabel(type.getName());
                JCheckBox keepTypeBox = new HighlightCheckBox();
                // Registering the box is what makes Save see it; a later type with the same id
                // replaces the earlier entry.
                keepTypeBoxesById.put(type.getId(), keepTypeBox);
                keepTypeBox.setSelected(type.isKeepType());
                // Enforced types show their current setting but cannot be changed.
                keepTypeBox.setEnabled(!type.isEnforce());

                eventLogPanelLayout.setHorizontalGroup(eventLogPanelLayout.createSequentialGroup()
                    .addComponent(nameLabel)
                    .addComponent(keepTypeBox));

                eventLogPanelLayout.setVerticalGroup(eventLogPanelLayout.createSequentialGroup()
                    .addGroup(eventLogPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(nameLabel)
                        .addComponent(keepTypeBox)));

                typesPanel.add(panel, srcPathConstrs);
            }
        }

        // Constraints are reset for the settings panel, whose rows run down from 0, one per group,
        // with the discount and M-C rows added only under their conditions.
        srcPathConstrs.gridx = 0;
        srcPathConstrs.gridy = 0;


        JPanel panel = new BackgroundPanel();
        GroupLayout eventLogPanelLayout = new GroupLayout(panel);
        panel.setLayout(eventLogPanelLayout);

        // Enable auto gaps (spacing between components)
        eventLogPanelLayout.setAutoCreateGaps(true);
        eventLogPanelLayout.setAutoCreateContainerGaps(true);

        JLabel autoDeleteLabel = new JLabel(bundle.getString("lb_auto_delete_ems"));
        JLabel autoDaysLabel = new JLabel(bundle.getString("lb_auto_delete_ems_days"));
        JLabel autoDeleteAdjLabel = new JLabel(bundle.getString("lb_auto_delete_adj"));
        JLabel adjDaysLabel = new JLabel(bundle.getString("lb_auto_delete_adj_days"));

        // Both day spinners share one row, each between its label and a days label.
        eventLogPanelLayout.setHorizontalGroup(eventLogPanelLayout.createSequentialGroup()
            .addComponent(autoDeleteLabel)
            .addComponent(autoDeleteSpinner)
            .addComponent(autoDaysLabel)
            .addComponent(autoDeleteAdjLabel)
            .addComponent(autoDeleteAdjSpinner)
            .addComponent(adjDaysLabel));

        eventLogPanelLayout.setVerticalGroup(eventLogPanelLayout.createSequentialGroup()
            .addGroup(eventLogPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(autoDeleteLabel)
            .addComponent(autoDeleteSpinner)
            .addComponent(autoDaysLabel)
            .addComponent(autoDeleteAdjLabel)
            .addComponent(autoDeleteAdjSpinner)
            .addComponent(adjDaysLabel)));

        settingsPanel.add(panel, srcPathConstrs);

        srcPathConstrs.gridy++;

        JPanel panel15 = new BackgroundPanel();
        GroupLayout eventLogPanelLayout15 = new GroupLayout(panel15);
        panel15.setLayout(eventLogPanelLayout15);

        // Enable auto gaps (spacing between components)
        eventLogPanelLayout15.setAutoCreateGaps(true);
        eventLogPanelLayout15.setAutoCreateContainerGaps(true);

        JLabel manualTargetLabel = new JLabel(bundle.getString("lb_manual_location"));
        // Four spaces serve as a spacer between the manual-target pair and the other check boxes.
        JLabel spaceLabel = new JLabel("    ");

        JLabel autoPushLabel = new JLabel(bundle.getString("lb_auto_push"));
        JLabel muteLabel = new JLabel(bundle.getString("lb_mute_insurance"));
        JLabel oemOnlyLabel = new JLabel(bundle.getString("lb_enable_oem_only"));

        eventLogPanelLayout15.setHorizontalGroup(eventLogPanelLayout15.createSequentialGroup()
                .addComponent(manualTargetLabel)
                .addComponent(manualTargetBox)
                .addComponent(spaceLabel)
                .addComponent(autoPushLabel)
                .addComponent(autoPushBox)
                .addComponent(muteLabel)
                .addComponent(muteInsuranceBox)
                .addComponent(oemOnlyLabel)
                .addComponent(enableOemOnlyBox));

        eventLogPanelLayout15.setVerticalGroup(eventLogPanelLayout15.createSequentialGroup()
                .addGroup(eventLogPanelLayout15.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(manualTargetLabel)
                .addComponent(manualTargetBox)
                .addComponent(spaceLabel)
                .addComponent(autoPushLabel)
                .addComponent(autoPushBox)
                .addComponent(muteLabel)
                .addComponent(muteInsuranceBox)
                .addComponent(oemOnlyLabel)
                .addComponent(enableOemOnlyBox)));

        settingsPanel.add(panel15, srcPathConstrs);

        srcPathConstrs.gridy++;
        JPanel panel2 = new BackgroundPanel();
        GroupLayout eventLogPanelLayout2 = new GroupLayout(panel2);
        panel2.setLayout(eventLogPanelLayout2);

        // Enable auto gaps (spacing between components)
        eventLogPanelLayout2.setAutoCreateGaps(true);
        eventLogPanelLayout2.setAutoCreateContainerGaps(true);

        JLabel loadPeriodLabel = new JLabel(bundle.getString("lb_auto_load_period"));
        // Item order matters: Save passes the selected index and populate selects by index, so
        // populate must pass 0 to 6 here, or -1 for none; JComboBox throws
        // IllegalArgumentException for any other index.
        loadPeriodBox.addItem(bundle.getString("lb_auto_load_period1"));
        loadPeriodBox.addItem(bundle.getString("lb_auto_load_period2"));
        loadPeriodBox.addItem(bundle.getString("lb_auto_load_period3"));
        loadPeriodBox.addItem(bundle.getString("lb_auto_load_period4"));
        loadPeriodBox.addItem(bundle.getString("lb_auto_load_period5"));
        loadPeriodBox.addItem(bundle.getString("lb_auto_load_period6"));
        loadPeriodBox.addItem(bundle.getString("lb_auto_load_period7"));
        JLabel space2Label = new JLabel("    ");
        JLabel loadNumberLabel = new JLabel(bundle.getString("lb_auto_load_number"));
        // Five items, so populate accepts load numbers 0 to 4, or -1 for none.
        loadNumberBox.addItem(bundle.getString("lb_auto_load_number1"));
        loadNumberBox.addItem(bundle.getString("lb_auto_load_number2"));
        loadNumberBox.addItem(bundle.getString("lb_auto_load_number3"));
        loadNumberBox.addItem(bundle.getString("lb_auto_load_number4"));
        loadNumberBox.addItem(bundle.getString("lb_auto_load_number5"));

        eventLogPanelLayout2.setHorizontalGroup(eventLogPanelLayout2.createSequentialGroup()
                .addComponent(loadPeriodLabel)
                .addComponent(loadPeriodBox)
                .addComponent(space2Label)
                .addComponent(loadNumberLabel)
                .addComponent(loadNumberBox));

        eventLogPanelLayout2.setVerticalGroup(eventLogPanelLayout2.createSequentialGroup()
                .addGroup(eventLogPanelLayout2.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(loadPeriodLabel)
                .addComponent(loadPeriodBox)
                .addComponent(space2Label)
                .addComponent(loadNumberLabel)
                .addComponent(loadNumberBox)));

        settingsPanel.add(panel2, srcPathConstrs);

        // The discount row and its toggle listener exist only when discount overwrite is allowed;
        // otherwise the discount spinner is not shown, yet its value is still read and passed to
        // saveSettings.
        if(AppUtils.isDiscountOverwriteAllowed()) {
            srcPathConstrs.gridy++;

            JPanel panel3 = new BackgroundPanel();
            GroupLayout eventLogPanelLayout3 = new GroupLayout(panel3);
            panel3.setLayout(eventLogPanelLayout3);

            // Enable auto gaps (spacing between components)
            eventLogPanelLayout3.setAutoCreateGaps(true);
            eventLogPanelLayout3.setAutoCreateContainerGaps(true);

            JLabel applyDiscountLabel = new JLabel(bundle.getString("lb_apply_disc"));
            discountLabel = new JLabel(bundle.getString("lb_dis_overwrite"));
            percentLabel = new JLabel("%");
            JLabel space3Label = new JLabel("    ");

            // Toggling apply-discount enables or disables the label, spinner and percent sign
            // together, and sets the value to 0.0 when off or to SearchState.defaultShopDiscount
            // when on, so a discount typed before switching it off is not kept.
            applyDiscountBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    boolean applyDiscount = applyDiscountBox.isSelected();
                    discountLabel.setEnabled(applyDiscount);
                    percentLabel.setEnabled(applyDiscount);
                    discountSpinner.setEnabled(applyDiscount);
                    if (!applyDiscount) {
                        discountSpinner.setValue(0.0);
                    } else {
                        discountSpinner.setValue(SearchState.defaultShopDiscount);
                    }
                }
            });

            eventLogPanelLayout3.setHorizontalGroup(eventLogPanelLayout3.createSequentialGroup()
                    .addComponent(applyDiscountLabel)
                    .addComponent(applyDiscountBox)
                    .addComponent(space3Label)
                    .addComponent(discountLabel)
                    .addComponent(discountSpinner)
                    .addComponent(percentLabel));

            eventLogPanelLayout3.setVerticalGroup(eventLogPanelLayout3.createSequentialGroup()
                    .addGroup(eventLogPanelLayout3.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(applyDiscountLabel)
                    .addComponent(applyDiscountBox)
                    .addComponent(space3Label)
                    .addComponent(discountLabel)
                    .addComponent(discountSpinner)
                    .addComponent(percentLabel)));

            settingsPanel.add(panel3, srcPathConstrs);
        }

        // The threshold row follows the discount row, or the load row when the discount row is
        // absent.
        srcPathConstrs.gridy++;

        JPanel panel4 = new BackgroundPanel();
        GroupLayout eventLogPanelLayout4 = new GroupLayout(panel4);
        panel4.setLayout(eventLogPanelLayout4);

        // Enable auto gaps (spacing between components)
        eventLogPanelLayout4.setAutoCreateGaps(true);
        eventLogPanelLayout4.setAutoCreateContainerGaps(true);

        JLabel priceThresholdLabel = new JLabel(bundle.getString("lb_price_threshold"));

        eventLogPanelLayout4.setHorizontalGroup(eventLogPanelLayout4.createSequentialGroup()
                .addComponent(priceThresholdLabel)
                .addComponent(priceThresholdSpinner));

        eventLogPanelLayout4.setVerticalGroup(eventLogPanelLayout4.createSequentialGroup()
                .addGroup(eventLogPanelLayout4.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(priceThresholdLabel)
                .addComponent(priceThresholdSpinner)));

        settingsPanel.add(panel4, srcPathConstrs);

        // The M-C row appears only when SearchState.country is USA, ignoring case; without it
        // fixMcBox is not shown but its state is still saved.
        if (SearchState.country.equalsIgnoreCase("USA")) {
            srcPathConstrs.gridy++;

            JPanel mcPanel = new BackgroundPanel();
            GroupLayout mcLayout = new GroupLayout(mcPanel);
            mcPanel.setLayout(mcLayout);

            // Enable auto gaps (spacing between components)
            mcLayout.setAutoCreateGaps(true);
            mcLayout.setAutoCreateContainerGaps(true);

            JLabel mcLabel = new JLabel("M-C");

            mcLayout.setHorizontalGroup(mcLayout.createSequentialGroup()
                    .addComponent(mcLabel)
                    .addComponent(fixMcBox));

            mcLayout.setVerticalGroup(mcLayout.createSequentialGroup()
                    .addGroup(mcLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(mcLabel)
                    .addComponent(fixMcBox)));

            settingsPanel.add(mcPanel, srcPathConstrs);
        }

        // Buttons sit at the right edge, and Save takes Cancel's preferred size so the two match.
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);

        Dimension preferredSize = cancelButton.getPreferredSize();
        saveButton.setPreferredSize(preferredSize);

        BackgroundPanel p1 = new BackgroundPanel();
        // The same 900 by 800 dimension is used as the starting size and the minimum, so the
        // window can grow but not shrink, and content that does not fit scrolls.
        Dimension preferredSizeDiag = new Dimension(900, 800);
        setSize(preferredSizeDiag);

        // Set the minimum size to 900x800 pixels
        setMinimumSize(preferredSizeDiag);
        JScrollPane scrollPane = new JScrollPane(p1);

        // Panels stack top to bottom in a box layout, and this panel becomes the scroll pane's
        // visible view.
        JPanel allPanel = new JPanel();        
        allPanel.setLayout(new BoxLayout(allPanel, BoxLayout.PAGE_AXIS));
        allPanel.add(srcPathPanel);
        if(typesPanel != null) {
            allPanel.add(typesPanel);
        }
        allPanel.add(settingsPanel);

        scrollPane.setViewportView(allPanel);

        // Create the main layout and add the panel and button panel to it
        add(buttonPanel, BorderLayout.PAGE_START);
        // The button row sits at the top, and the scrollable content fills the rest of the dialog.
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Copies caller-supplied values into the components. Paths come from allSources matched by
     * name, and a source with no fields in this dialog is skipped; keep-type boxes are left as
     * buildLayout set them.
     */
    public void populate(List<EmsSource> allSources, boolean autoPush, int autoDeleteEmsDays, int autoDeleteAdjDays, boolean manualTarget, int loadPeriod, int loadNumber, Double discount, boolean applyDiscount, boolean fixMc, boolean muteInsurance, boolean enableOemOnly) {
        // The threshold is taken from SearchState, not from a parameter.
        this.priceThresholdSpinner.setValue(SearchState.priceThreshold);
        applyDiscountBox.setSelected(applyDiscount);
        // These null checks cover the case where buildLayout did not create the labels because
        // discount overwrite is not allowed.
        if (discountLabel != null) {
            discountLabel.setEnabled(applyDiscount);
        }
        if (percentLabel != null) {
            percentLabel.setEnabled(applyDiscount);
        }
        if (discountSpinner != null) {
            discountSpinner.setEnabled(applyDiscount);
            if (!applyDiscount) {
                discountSpinner.setValue(0.0);
            }
        }
        Dimension preferredSize = null;
        // Setting text fires the document listeners, so highlighting reruns for each field; the
        // explicit call after the loop also covers an empty source list.
        for (EmsSource src : allSources) {
            WrappingTextArea[] fields = pathFieldsByName.get(src.getName());
            if (fields != null && fields.length == 2) {
                fields[0].setText(src.getExportPath());
                fields[1].setText(src.getTraderPath());
                preferredSize = fields[0].getPreferredSize();
                // Each area's size is set to five times its preferred width at the same height.
                // Example: a preferred size of 60 by 20 becomes 300 by 20.
                Dimension newPreferredSize = new Dimension(preferredSize.width * 5, preferredSize.height);
                fields[0].setSize(newPreferredSize);
                fields[1].setSize(newPreferredSize);
            }
        }
        updatePathHighlights();
        autoPushBox.setSelected(autoPush);
        fixMcBox.setSelected(fixMc);
        autoDeleteSpinner.setValue(autoDeleteEmsDays);
        autoDeleteAdjSpinner.setValue(autoDeleteAdjDays);
        // When apply-discount is off the spinner is forced to 0.0 whatever discount was passed in.
        discountSpinner.setValue(applyDiscount ? discount : 0.0);
        manualTargetBox.setSelected(manualTarget);
        // Each index must fit the items added in buildLayout: 0 to 6 for period, 0 to 4 for
        // number, or -1 to clear.
        loadPeriodBox.setSelectedIndex(loadPeriod);
        loadNumberBox.setSelectedIndex(loadNumber);
        muteInsuranceBox.setSelected(muteInsurance);
        enableOemOnlyBox.setSelected(enableOemOnly);
    }

    // Helper method to validate folder path
    private boolean isValidPath(String path, boolean checkReadable) {
        // Blank counts as valid so an unused source passes; whether any path is set at all is
        // checked separately on Save.
        if (StringUtils.isBlank(path)) return true; // Blank is allowed
        File dir = new File(path);
        // A path must name an existing directory; export paths must also be readable and trader
        // paths writable, chosen by checkReadable.
        if (!dir.exists() || !dir.isDirectory()) return false;
        if (checkReadable && !dir.canRead()) return false;
        if (!checkReadable && !dir.canWrite()) return false;
        return true;
    }

    // Helper to update highlights for duplicate/invalid paths
    private void updatePathHighlights() {
        // Count occurrences of each path, ignoring whitespace and case
        Map<String, Integer> pathCounts = new HashMap<>();
        // Counts all non-blank paths, export and trader together, with the same normalization as
        // Save, so a field turns red on the same conditions that make Save refuse.
        for (Map.Entry<String, WrappingTextArea[]> entry : pathFieldsByName.entrySet()) {
            String exportPath = entry.getValue()[0].getText();
            String traderPath = entry.getValue()[1].getText();
            if (StringUtils.isNotBlank(exportPath)) {
                String norm = AppUtils.stripWhitespace(exportPath).toLowerCase();
                pathCounts.put(norm, pathCounts.getOrDefault(norm, 0) + 1);
            }
            if (StringUtils.isNotBlank(traderPath)) {
                String norm = AppUtils.stripWhitespace(traderPath).toLowerCase();
                pathCounts.put(norm, pathCounts.getOrDefault(norm, 0) + 1);
            }
        }

        for (Map.Entry<String, WrappingTextArea[]> entry : pathFieldsByName.entrySet()) {
            WrappingTextArea srcPathField = entry.getValue()[0];
            WrappingTextArea traderPathField = entry.getValue()[1];

            String exportPath = srcPathField.getText();
            // A blank path is valid and is never counted, so empty fields stay white.
            boolean srcValid = isValidPath(exportPath, true);
            if (srcValid && StringUtils.isNotBlank(exportPath)) {
                String norm = AppUtils.stripWhitespace(exportPath).toLowerCase();
                if (pathCounts.getOrDefault(norm, 0) > 1) srcValid = false;
            }
            // Valid fields are made non-opaque with a white background; invalid ones are made
            // opaque and given a light red background of (255, 200, 200).
            if (srcValid) {
                srcPathField.setOpaque(false);
                srcPathField.setBackground(Color.WHITE);
            } else {
                srcPathField.setOpaque(true);
                srcPathField.setBackground(new Color(255, 200, 200));
            }
            srcPathField.repaint();

            String traderPath = traderPathField.getText();
            boolean traderValid = isValidPath(traderPath, false);
            if (traderValid && StringUtils.isNotBlank(traderPath)) {
                String norm = AppUtils.stripWhitespace(traderPath).toLowerCase();
                if (pathCounts.getOrDefault(norm, 0) > 1) traderValid = false;
            }
            if (traderValid) {
                traderPathField.setOpaque(false);
                traderPathField.setBackground(Color.WHITE);
            } else {
                traderPathField.setOpaque(true);
                traderPathField.setBackground(new Color(255, 200, 200));
            }
            traderPathField.repaint();
        }
    }

    /**
     * Can be called any time after construction, since the Save handler reads the controller on
     * each click.
     */
    public void setController(SettingsController controller) {
        this.controller = controller;
    }

    /**
     * Compares the spinner's current value, not lastValue, with the model's bounds as doubles;
     * when out of range it shows the localized maximum or minimum message and sets the spinner to
     * lastValue. Any exception, such as a model that is not a SpinnerNumberModel, is only logged.
     */
    private void validateSpinner(JSpinner spinner, String label, Number lastValue) {
        try {
            SpinnerNumberModel spinnerModel = (SpinnerNumberModel) spinner.getModel();
            Number newValue = (Number) spinner.getValue();
            Number minValue = (Number) spinnerModel.getMinimum();
            Number maxValue = (Number) spinnerModel.getMaximum();

            // Example: for a range of 0 to 99 and a value of 120, the message shows the label, the
            // ms_max_value text and 99.
            if (newValue.doubleValue() > maxValue.doubleValue()) {
                JOptionPane.showMessageDialog(this,
                        label + ": " + bundle.getString("ms_max_value") + " " + spinnerModel.getMaximum(),
                        bundle.getString("ms_invalid_value"),
                        JOptionPane.ERROR_MESSAGE);
                spinner.setValue(lastValue);
            } else if (newValue.doubleValue() < minValue.doubleValue()) {
                JOptionPane.showMessageDialog(this,
                        label + ": " + bundle.getString("ms_min_value") + " " + spinnerModel.getMinimum(),
                        bundle.getString("ms_invalid_value"),
                        JOptionPane.ERROR_MESSAGE);
                spinner.setValue(lastValue);
            }
        } catch (Exception e) {
            LOG.error("Error validating spinner value", e);
        }
    }
}
