package com.velmerix;

import com.velmerix.client.ClientHelper;
import com.velmerix.client.ClientV3;
import com.velmerix.client.Tax;
import com.velmerix.common.DebugInfo;
import com.velmerix.common.Global;
import com.velmerix.estimate.Estimation;
import com.velmerix.gui.api.StatusProgressDialog;
import com.velmerix.gui.dialogs.EmsSettingsDialog;
import com.velmerix.gui.invoice.InvoiceFieldKeys;
import com.velmerix.parts.EmsPartsMatchDto;
import com.velmerix.parts.Invoice;
import com.velmerix.parts.InvoicePreferenceClient;
import com.velmerix.parts.InvoicePreferenceSupplier;
import com.velmerix.parts.InvoicePreferenceV2;
import com.velmerix.ui.EmsSource;
import com.velmerix.ui.EmsSourceHelper;
import com.velmerix.ui.LineItem;
import com.velmerix.ui.ProcessType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared helpers of the desktop client: resources, preferences, invoice PDFs and estimate keys.
 */
public class AppUtils {
    private static final Logger LOG = LoggerFactory.getLogger(AppUtils.class);

    public static final Color DEFAULT_COLOR = new Color(245, 245, 245);
    /** Key of the pk-signature header; the product's own key is not in this tree, the stand-in server does not check it. */
    public static final String APP_KEY = "PartsKick-Velmerix";
    /**
     * A SimpleDateFormat keeps mutable state while it formats, so this shared instance must not be
     * used by two threads at once.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The same node name is used under both roots; isSystemWideInstall tells them apart by whether
     * it exists under the system root.
     */
    private static final String PREFS_NODE = "partskickui";
    private static final String APP_ICON = "/images/app-icon.png";
    /**
     * abbreviate counts the "..." in this limit, so a 300-character message becomes its first 197
     * characters followed by "...".
     */
    private static final int MAX_MESSAGE_LENGTH = 200;
    private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * Class.getResource resolves a path with a leading slash from the classpath root, and any
     * other path relative to the package of c.
     */
    public static ImageIcon loadImage(Class<?> c, String path) {
        URL url = c.getResource(path);
        if (url == null) LOG.error("Unable to load image: {}", path);
        return new ImageIcon(url);
    }

    public static ImageIcon loadDefaultIcon(Class<?> c) {
        return loadImage(c, APP_ICON);
    }

    /**
     * Fetches the PDF of an invoice in the background and opens it: the preview endpoint for an invoice not issued
     * yet (no id), the stored invoice otherwise. When keepOwnerOpen is false (the invoice was just issued) the owner
     * window is closed afterwards.
     */
    public static void openInvoicePdfAsync(Component owner, StatusProgressDialog busy, ResourceBundle bundle, Invoice invoice,
                                           String emsFileName, boolean keepOwnerOpen, String description) {
        new SwingWorker<File, Void>() {
            @Override
            protected File doInBackground() throws Exception {
                busy.setVisible(true);
                busy.setIndeterminate(true);
                // The caller's invoice is changed: both fields are set before the request, so the
                // PDF carries them, and they stay set after this call.
                invoice.setEmsFileName(emsFileName).setDescription(description);
                // MainFrame sets the default locale to French when that language is chosen, so the
                // PDF follows the interface language.
                String lang = Locale.getDefault().getLanguage();
                byte[] data = invoice.getId() == null
                        ? SearchState.matchService.getInvoicePreviewPdf(SearchState.shopId, SearchState.orgId, invoice, lang)
                        : SearchState.matchService.getInvoicePdf(SearchState.shopId, SearchState.orgId, invoice.getId(), lang);
                // get() in done() rethrows this, so pdf stays null there and the generic error
                // message is shown.
                if (data == null) {
                    throw new IllegalStateException("no PDF for invoice " + invoice.getInvoiceNumber());
                }
                // With "EST1.ems" and invoice number 45 the prefix is "EST1_45_", and
                // createTempFile adds a unique part before ".pdf". The file is not deleted here
                // because the viewer opens it after this method returns.
                File pdf = File.createTempFile(StringUtils.substringBefore(emsFileName, ".") + "_" + invoice.getInvoiceNumber() + "_", ".pdf");
                Files.write(pdf.toPath(), data);
                return pdf;
            }

            @Override
            protected void done() {
                // The busy dialog is hidden before get(), so it also closes when the background
                // step failed.
                busy.setIndeterminate(false);
                busy.setVisible(false);
                File pdf = null;
                try {
                    // A failure in doInBackground arrives here wrapped in an ExecutionException.
                    // If only the open fails, pdf is already set and the message gives its path.
                    pdf = get();
                    Desktop.getDesktop().open(pdf);
                } catch (Exception e) {
                    LOG.error("Failed to open the invoice PDF", e);
                    // no PDF viewer: the PDF is saved all the same, say where
                    JOptionPane.showMessageDialog(owner, pdf == null ? bundle.getString("ms_something_wrong") : bundle.getString("ms_file_saved") + pdf.getAbsolutePath());
                }
                // The owner is closed whether or not the PDF could be opened. An owner that is not
                // a Window is never closed.
                if (!keepOwnerOpen && owner instanceof Window window) {
                    window.dispose();
                }
            }
        }.execute();
    }

    /** The application node: under the system root (all users install, HKLM) or the user root (HKCU). */
    public static Preferences getDbPrefs(boolean systemWide) {
        return (systemWide ? Preferences.systemRoot() : Preferences.userRoot()).node(PREFS_NODE);
    }

    /** An all users install creates the application node under the system root. */
    public static boolean isSystemWideInstall() {
        try {
            // nodeExists only tests for the node, whereas Preferences.node creates it; this check
            // therefore never turns an install into a system-wide one.
            return Preferences.systemRoot().nodeExists(PREFS_NODE);
        } catch (BackingStoreException | SecurityException e) {
            LOG.warn("Cannot read the system preferences: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Stores a preference in the application node. Returns false when it cannot be written, e.g. the system node of
     * an all users install without administrator privileges; the caller reports it.
     */
    public static boolean savePreference(String key, String value, Component parent, ResourceBundle bundle) {
        try {
            // The root is chosen again on each call, so this writes to the same node MainFrame
            // reads, as long as the system node's existence does not change.
            Preferences prefs = getDbPrefs(isSystemWideInstall());
            // Preferences.put rejects a null value, so null is stored as "".
            prefs.put(key, StringUtils.defaultString(value));
            // flush writes to the backing store now, so a missing write permission is caught here
            // as a failure instead of being lost later.
            prefs.flush();
            return true;
        } catch (Exception e) {
            LOG.warn("Failed to save preference {}: {}", key, e.getMessage());
            return false;
        }
    }

    /**
     * A null value is stored as the text "null".
     */
    public static void saveIntPreference(String key, Integer value, Component parent, ResourceBundle bundle) {
        if (!savePreference(key, String.valueOf(value), parent, bundle)) {
            JOptionPane.showMessageDialog(parent, bundle.getString("ms_warning_save_local_pref"),
                    bundle.getString("tt_save_warning"), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Rebuilds the workstation's local invoice preference (one client, one supplier) from the flat invoice keys
     * saved by the invoice settings dialog.
     */
    public static void loadLocalInvoicePreference(Preferences prefs) {
        // A missing key reads as "". The tax rate falls back to 0.0 when it is missing or not a
        // number, and "13" reads as 13.0.
        InvoicePreferenceClient client = new InvoicePreferenceClient()
                .setBillToName(prefs.get(InvoiceFieldKeys.BILL_TO_NAME, ""))
                .setBillToAddress1(prefs.get(InvoiceFieldKeys.BILL_TO_ADDRESS1, ""))
                .setBillToAddress2(prefs.get(InvoiceFieldKeys.BILL_TO_ADDRESS2, ""))
                .setBillToCity(prefs.get(InvoiceFieldKeys.BILL_TO_CITY, ""))
                .setBillToProvince(prefs.get(InvoiceFieldKeys.BILL_TO_PROVINCE, ""))
                .setBillToZip(prefs.get(InvoiceFieldKeys.BILL_TO_ZIP, ""))
                .setShipToName(prefs.get(InvoiceFieldKeys.SHIP_TO_NAME, ""))
                .setShipToAddress1(prefs.get(InvoiceFieldKeys.SHIP_TO_ADDRESS1, ""))
                .setShipToAddress2(prefs.get(InvoiceFieldKeys.SHIP_TO_ADDRESS2, ""))
                .setShipToCity(prefs.get(InvoiceFieldKeys.SHIP_TO_CITY, ""))
                .setShipToProvince(prefs.get(InvoiceFieldKeys.SHIP_TO_PROVINCE, ""))
                .setShipToZip(prefs.get(InvoiceFieldKeys.SHIP_TO_ZIP, ""));
        InvoicePreferenceSupplier supplier = new InvoicePreferenceSupplier()
                .setCompanyName(prefs.get(InvoiceFieldKeys.COMPANY_NAME, ""))
                .setCompanyAddress1(prefs.get(InvoiceFieldKeys.COMPANY_ADDRESS1, ""))
                .setCompanyAddress2(prefs.get(InvoiceFieldKeys.COMPANY_ADDRESS2, ""))
                .setCompanyCity(prefs.get(InvoiceFieldKeys.COMPANY_CITY, ""))
                .setCompanyProvince(prefs.get(InvoiceFieldKeys.COMPANY_PROVINCE, ""))
                .setCompanyZip(prefs.get(InvoiceFieldKeys.COMPANY_ZIP, ""))
                .setCompanyPhone(prefs.get(InvoiceFieldKeys.COMPANY_PHONE, ""))
                .setCompanyEmail(prefs.get(InvoiceFieldKeys.COMPANY_EMAIL, ""))
                .setSupplierTaxId(prefs.get(InvoiceFieldKeys.SUPPLIER_TAX_ID, ""))
                .setSupplierTaxName(prefs.get(InvoiceFieldKeys.SUPPLIER_TAX_NAME, ""))
                .setSupplierTaxRate(NumberUtils.toDouble(prefs.get(InvoiceFieldKeys.SUPPLIER_TAX_RATE, ""), 0.0));
        // Each call replaces SearchState.secondaryPref with a preference holding exactly one
        // supplier.
        InvoicePreferenceV2 local = new InvoicePreferenceV2().setClient(client);
        local.getSuppliers().add(supplier);
        SearchState.secondaryPref = local;
    }

    /** The names (joined with "+") and the total rate of the taxes of a province or state. */
    public static Pair<String, Double> getTaxNameAndRate(String province) {
        // Provinces must match exactly, case included; a null province matches taxes with a null
        // province. Taxes A at 5.0 and B at 7.0 give ("A+B", 12.0), with the rates added, not
        // compounded. No match gives ("", 0.0).
        List<Tax> taxes = SearchState.taxes.stream().filter(t -> StringUtils.equals(t.getProvinceState(), province)).toList();
        return Pair.of(taxes.stream().map(Tax::getName).collect(Collectors.joining("+")),
                taxes.stream().mapToDouble(Tax::getRate).sum());
    }

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /** True only for an absolute http or https URL with a host. */
    public static boolean isValidUrl(String url) {
        // Surrounding spaces are ignored. A host without a scheme, or a scheme other than http or
        // https, gives false, and so does a string URI cannot parse.
        if (StringUtils.isBlank(url)) return false;
        try {
            URI uri = new URI(url.trim());
            return StringUtils.equalsAnyIgnoreCase(uri.getScheme(), "http", "https") && StringUtils.isNotBlank(uri.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    /** Shortens a message for a dialog. */
    public static String truncateDescription(String s) {
        // A null message stays null.
        return StringUtils.abbreviate(s, MAX_MESSAGE_LENGTH);
    }

    /** The export folder of the estimate's EMS source, ending with a separator; null when the source is unknown. */
    public static String getBasePath(Estimation e) {
        EmsSource source = EmsSourceHelper.getMapByName().get(e.getSource());
        if (source == null || StringUtils.isBlank(source.getExportPath())) return null;
        // The separator is appended as is, so "exports" becomes "exports" followed by
        // File.separator.
        return source.getExportPath() + File.separator;
    }

    /** The key of the estimate in the SearchState maps, as EmsFileProcessor writes it (folder + file name). */
    public static String getFullPath(Estimation e) {
        String base = getBasePath(e);
        return base == null ? null : base + e.getFileName();
    }

    public static String getCacheKey(Estimation e) {
        // The cache key is the full path itself, so cache entries and SearchState map entries
        // share one key.
        return getFullPath(e);
    }

    /** Sets the action of the first process pattern found in the line's description. */
    public static void applyProcessType(LineItem item) {
        // A null description is matched as "".
        String description = StringUtils.defaultString(item.getDescription());
        // The first match wins, so the order of processPatterns decides. MainFrame fills it in the
        // server's order, case-insensitive, and find() matches anywhere in the text. When nothing
        // matches, the action is left unchanged.
        for (Pair<Pattern, ProcessType> pattern : SearchState.processPatterns) {
            if (pattern.getKey().matcher(description).find()) {
                item.setAction(pattern.getValue());
                return;
            }
        }
    }

    /** Lets the user pick a PDF file, starting in the folder of the last one picked. */
    public static File choosePdfFile(Component parent, String filterDescription, ResourceBundle bundle) {
        Preferences prefs = getDbPrefs(isSystemWideInstall());
        // When no folder has been saved yet, JFileChooser starts in the user's default directory.
        JFileChooser chooser = new JFileChooser(prefs.get(EmsSettingsDialog.EMS_PDF_PATH_KEY, null));
        chooser.setFileFilter(new FileNameExtensionFilter(filterDescription, "pdf"));
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        // The folder of the picked file is remembered for the next time. A failed save only warns,
        // and the file is still returned.
        if (!savePreference(EmsSettingsDialog.EMS_PDF_PATH_KEY, file.getParent(), parent, bundle)) {
            JOptionPane.showMessageDialog(parent, bundle.getString("ms_warning_save_local_pref"),
                    bundle.getString("tt_save_warning"), JOptionPane.WARNING_MESSAGE);
        }
        return file;
    }

    /** True when the client has the same owner as the current client (or is the current client). */
    public static boolean isOwnedByCurrentClient(String clientId) {
        // Callers must pass a non-null clientId. A current client that is not a ClientV3 owns
        // nothing.
        if (!(ClientHelper.getClient() instanceof ClientV3 current)) return false;
        if (clientId.equalsIgnoreCase(current.getClientId())) return true;
        EmsPartsMatchDto.PartsMatchClientInfo info = SearchState.clientInfos.get(clientId);
        // A null owner on the current client matches no other client, only its own id.
        return info != null && current.getOwnerId() != null && current.getOwnerId().equals(info.getOwnerId());
    }

    public static boolean isDiscountOverwriteAllowed() {
        Map<String, Object> config = Global.GLOBAL_CONFIG.get(SearchState.shopId);
        // A missing shop config or key reads as "null", which parses as false. Only Boolean true
        // or the text "true" in any case enables the overwrite.
        return config != null && Boolean.parseBoolean(String.valueOf(config.get(Global.ALLOW_DISCOUNT_OVERWRITE)));
    }

    public static void addDebugEvent(String type, String message) {
        // One DebugInfo is created per event type, on that type's first event.
        SearchState.debugInfos.computeIfAbsent(type, k -> new DebugInfo()).addEvent(type, message, LocalDateTime.now());
    }

    /** Removes leading and trailing whitespace only, so a folder path keeps its inner spaces. */
    public static String stripWhitespace(String s) {
        // A null path stays null.
        return StringUtils.strip(s);
    }
}
