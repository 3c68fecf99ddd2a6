/*
 * Starts the desktop client's main window and gates it on the workstation's registration. The
 * constructor picks the UI language from the saved preference, puts the API client into
 * SearchState and validates the stored shop and workstation ids with the server. Only a licensed
 * result that passes checkVersion reaches startMain, which runs loadConfiguration and then
 * applyPreferences to fill SearchState, builds the toolbar, tabs and menus, and starts the message
 * and sync schedulers. Every other path shows a dialog and disposes the frame. The settings dialog
 * calls back into saveSettings, and exit stops both schedulers before ending the JVM.
 */
package com.velmerix.gui;

import com.velmerix.AppUtils;
import com.velmerix.SearchState;
import com.velmerix.api.PropertyLoader;
import com.velmerix.api.SourceSyncRunner;
import com.velmerix.api.VelmeRixApiClient;
import com.velmerix.client.ClientConfig;
import com.velmerix.client.ClientHelper;
import com.velmerix.client.ClientV3;
import com.velmerix.common.Global;
import com.velmerix.common.License;
import com.velmerix.common.WorkstationVersionStatus;
import com.velmerix.gui.api.CancellableProgressDialog;
import com.velmerix.gui.api.StatusProgressDialog;
import com.velmerix.gui.components.MessageDialogs;
import com.velmerix.gui.components.Messages;
import com.velmerix.gui.components.WindowBounds;
import com.velmerix.gui.dialogs.EmsSettingsDialog;
import com.velmerix.gui.dialogs.SettingsController;
import com.velmerix.gui.invoice.InvoiceSearchDialog;
import com.velmerix.gui.invoice.InvoiceSettingsDialog;
import com.velmerix.gui.locale.FrenchMessages;
import com.velmerix.gui.locale.UiStrings;
import com.velmerix.gui.message.MessageDialog;
import com.velmerix.gui.message.MessageScheduler;
import com.velmerix.gui.registration.RegistrationDialog;
import com.velmerix.gui.registration.RegistrationListener;
import com.velmerix.parts.PartsConfig;
import com.velmerix.parts.PartsType;
import com.velmerix.parts.PartsTypeHelper;
import com.velmerix.ui.EmsSource;
import com.velmerix.ui.EmsSourceHelper;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.WindowConstants;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main window: checks the licence of this workstation, loads the shop's configuration from the server,
 * then lists the estimates and starts the in-app messages and the background sync.
 */
public class MainFrame extends JFrame implements SettingsController, RegistrationListener, MessageDialog.DialogListener {
    private static final Logger log = LoggerFactory.getLogger(MainFrame.class);
    /**
     * Keys under the application preferences node that hold the registration: onRegistered writes
     * them and the constructor and showRegistration read them.
     */
    public static String CLIENT_ID_KEY = "CLIENT_ID";
    public static String WORKSTATION_KEY = "WORKSTATION";
    public static String FRENCH = "fr";

    /**
     * The node is chosen once, when the frame is built: the system root when an all users install
     * created it, the user root otherwise. Every read and write in this class goes through this
     * node.
     */
    private final Preferences prefs = AppUtils.getDbPrefs(AppUtils.isSystemWideInstall());
    private final ResourceBundle bundle;
    private final VelmeRixApiClient client;
    private FileListToolbar toolbar;
    private EstimateTabs tabs;
    private MessageScheduler messageScheduler;
    private ScheduledExecutorService syncScheduler;
    private ClientConfig systemConfig;

    public MainFrame(String[] args) throws SQLException {
        // the in-app message's JavaFX view needs GTK 3: AWT must load the same one when it opens a PDF or a link
        System.setProperty("jdk.gtk.version", "3");
        // The language is decided only here, at startup; the language menu just stores the new
        // choice and asks for a restart.
        boolean french = FRENCH.equals(prefs.get(EmsSettingsDialog.LANGUAGE_KEY, ""));
        if (french) {
            Locale.setDefault(Locale.FRENCH);
            // the frame's constructor has already fixed Swing's default from the old one: the standard dialogs read it
            JComponent.setDefaultLocale(Locale.FRENCH);
        }
        // One bundle for the life of the frame, shared with other components through Messages.
        bundle = french ? new FrenchMessages() : new UiStrings();
        Messages.setBundle(bundle);
        setTitle(bundle.getString("tt_title"));
        setIconImage(AppUtils.loadDefaultIcon(getClass()).getImage());
        MessageDialogs.setProgressDialog(new CancellableProgressDialog(this, bundle.getString("ms_load")));
        MessageDialogs.setStatusDialog(new StatusProgressDialog(this, bundle.getString("ms_process")));
        client = new VelmeRixApiClient();
        // Other code reaches the server through this same client, e.g.
        // AppUtils.openInvoicePdfAsync fetches invoice PDFs with it.
        SearchState.matchService = client;

        String clientId = prefs.get(CLIENT_ID_KEY, null);
        String workstation = prefs.get(WORKSTATION_KEY, null);
        // A blank or missing id means the workstation is not registered: the registration dialog
        // opens with exitOnClose set and the frame is disposed without loading anything.
        if (StringUtils.isBlank(clientId) || StringUtils.isBlank(workstation)) {
            showRegistration(null, true);
            dispose();
            return;
        }
        // Both vendorId and orgId take the workstation id; every later server call passes shopId
        // with one or both of them.
        SearchState.shopId = clientId;
        SearchState.vendorId = workstation;
        SearchState.orgId = workstation;
        Pair<Integer, String> license = client.validateWorkstation(SearchState.shopId, SearchState.vendorId, SearchState.orgId, System.currentTimeMillis());
        int status = license.getLeft();
        // A reason such as "Expired" becomes "  ** Expired **", appended to the message the
        // registration dialog shows; a blank reason adds nothing.
        String reason = StringUtils.isBlank(license.getRight()) ? "" : "  ** " + license.getRight() + " **";
        // A status of 426 goes to checkVersion(true), which then shows the hard upgrade message
        // and returns false, so startup stops. Only a licensed status whose version check passes
        // reaches startMain.
        if (status == License.licensed.getStatus() || status == 426) {
            if (checkVersion(status == 426)) {
                startMain();
                return;
            }
        } else if (status == License.exception.getStatus()) {
            // On a network error no registration dialog is shown, since the saved ids may still be
            // valid.
            JOptionPane.showMessageDialog(null, bundle.getString("ms_network_error") + "\n" + bundle.getString("ms_check_network"));
        } else if (status == License.noSubscription.getStatus()) {
            showRegistration(bundle.getString("ms_not_active") + reason, true);
        } else {
            showRegistration(bundle.getString("ms_something_wrong") + reason, true);
        }
        // Reached on every path that did not start the main window, including a failed version
        // check.
        dispose();
    }

    /**
     * Everything that follows a passed licence check: the configuration, the window, the estimates,
     * the in-app messages and the background sync.
     */
    public void startMain() {
        try {
            // Any failure of the server calls, or a missing system configuration, aborts before
            // the window is built, so no partly configured frame is ever shown.
            loadConfiguration();
        } catch (Exception e) {
            log.error("failed to load the configuration", e);
            JOptionPane.showMessageDialog(null, bundle.getString("ms_time_error"));
            dispose();
            return;
        }
        // The toolbar and the tabs are wired both ways: the toolbar sends its events to the tabs,
        // and the tabs keep the toolbar to update it.
        toolbar = new FileListToolbar();
        tabs = new EstimateTabs(this);
        toolbar.setListener(tabs);
        tabs.setToolbar(toolbar);
        setLayout(new BorderLayout());
        add(toolbar, BorderLayout.NORTH);
        add(tabs, BorderLayout.CENTER);
        setJMenuBar(buildMenus());

        // The close button must go through exit(), which asks for confirmation and stops the
        // schedulers; a JFrame would otherwise just hide on close.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        // Default size and centring come first so that the bounds restored next, when there are
        // any, replace them.
        setSize(1280, 768);
        setLocationRelativeTo(null);
        WindowBounds.restoreBounds(this);
        setVisible(true);

        // Auto-delete days for EMS and adjustment files, 0 when never saved; saveSettings writes
        // the same keys and refreshes with its new values.
        tabs.refreshEstimates(prefs.getInt(EmsSettingsDialog.AUTO_RS_KEY, 0), prefs.getInt(EmsSettingsDialog.AUTO_RT_KEY, 0));
        // The message scheduler exists only when the configuration has message settings; exit
        // checks for null for that reason.
        if (systemConfig.getMessageSettings() != null) {
            messageScheduler = new MessageScheduler(this, systemConfig.getMessageSettings(), prefs, this);
            messageScheduler.start();
        }
        // With a non-zero doJob, the single thread runs the sync first after startDelay minutes,
        // then interval minutes after each run ends, so runs never overlap. With 5 and 30, a run
        // starting at minute 5 that lasts 2 minutes is followed by one at minute 37.
        if (SearchState.partsParameters != null && SearchState.partsParameters.getDoJob() != 0) {
            SourceSyncRunner runner = new SourceSyncRunner(prefs);
            SearchState.setSyncRunner(runner);
            syncScheduler = Executors.newSingleThreadScheduledExecutor();
            syncScheduler.scheduleWithFixedDelay(() -> runner.processSources(SearchState.partsParameters),
                    SearchState.partsParameters.getStartDelayInMinutes(), SearchState.partsParameters.getIntervalInMinutes(), TimeUnit.MINUTES);
        }
    }

    private void loadConfiguration() throws Exception {
        // A null configuration is turned into an exception so that startMain shows the error and
        // disposes the frame.
        systemConfig = client.getSystemConfig(SearchState.shopId, SearchState.orgId, SearchState.vendorId);
        if (systemConfig == null) {
            throw new IllegalStateException("no system configuration");
        }
        SearchState.debugEnabled = systemConfig.isEnableDebug();
        SearchState.wsId = systemConfig.getWsId();
        SearchState.country = systemConfig.getCountry();
        SearchState.provinces = systemConfig.getProvinces();
        SearchState.allowOffline = systemConfig.isAllowOffline();
        SearchState.allowIncludeAll = systemConfig.isAllowIncludeAll();
        SearchState.confirmIncludeAll = systemConfig.isShowIncludeAllWarning();
        SearchState.extendLoadingPeriod = systemConfig.isExtendLoadingPeriod();
        // A threshold saved on this workstation wins over the server's default.
        SearchState.priceThreshold = prefs.getInt(EmsSettingsDialog.PRICE_THRESHOLD_KEY, systemConfig.getPriceThreshold());
        // The portal address comes from the local properties, not from the server.
        SearchState.portalUrl = new PropertyLoader().getProperties().getProperty("portal.url");

        ClientV3 clientInfo = client.getClientInfo(SearchState.shopId, SearchState.orgId);
        ClientHelper.setClient(clientInfo);
        // the client info carries no privacy switch: Mute Insurance (SearchState.removePrivacy) blanks the insurer's AD1 fields
        ClientHelper.setIfRemovePrivacy(true);
        SearchState.ad1PrivateFields = Set.of("INS_CO_ID", "INS_CO_NM", "INS_ADDR1", "INS_ADDR2", "INS_CITY", "INS_ST", "INS_ZIP", "INS_CTRY",
                "INS_PH1", "INS_PH1X", "INS_PH2", "INS_PH2X", "INS_FAX", "INS_FAXX", "INS_CT_LN", "INS_CT_FN", "INS_TITLE", "INS_CT_PH", "INS_CT_PHX", "INS_EA");

        PartsConfig partsConfig = client.getPartsConfig(SearchState.shopId, SearchState.orgId);
        PartsTypeHelper.initMap(partsConfig.getPartsTypes());
        // The first parts type marked as target becomes the target type; when none is marked, no
        // target type is set.
        partsConfig.getPartsTypes().stream().filter(PartsType::isTarget).findFirst().ifPresent(PartsTypeHelper::setTargetType);
        PartsTypeHelper.setTieredDiscs(new ArrayList<>(partsConfig.getPartsTypeTieredDiscs()));
        PartsTypeHelper.setExtraDiscs(new ArrayList<>(partsConfig.getPartsTypeExtraDiscs()));
        PartsTypeHelper.setShopDiscs(new ArrayList<>(partsConfig.getPartsTypeShopDiscs()));
        // Rebuilt on each load in the server's order; AppUtils.applyProcessType takes the first
        // pattern found anywhere in a line's description, ignoring case, so a pattern "repair"
        // matches "Bumper REPAIR left" and earlier patterns win.
        SearchState.processPatterns = new ArrayList<>();
        partsConfig.getPartsAdjOperations().forEach(op -> SearchState.processPatterns.add(
                Pair.of(Pattern.compile(op.getDescMatchPattern(), Pattern.CASE_INSENSITIVE), op.getProcessType())));
        SearchState.defaultShopDiscount = partsConfig.getDefaultShopDiscount();

        // the server's EMS folder lists carry no source names: a source's folders are its own saved ones
        List<EmsSource> sources = partsConfig.getEmsSources();
        // Per-source folders are stored under the source name followed by the key suffix; a saved
        // value wins and the server's value, or "", is the default. saveSettings writes the same
        // keys.
        for (EmsSource source : sources) {
            source.setExportPath(prefs.get(source.getName() + EmsSettingsDialog.EXPORT_PATH_KEY, StringUtils.defaultString(source.getExportPath())));
            source.setTraderPath(prefs.get(source.getName() + EmsSettingsDialog.TRADER_PATH_KEY, StringUtils.defaultString(source.getTraderPath())));
        }
        // Initialised only after the saved folders are set, so AppUtils.getBasePath builds
        // estimate keys from them.
        EmsSourceHelper.init(sources);

        // Stored per shop; AppUtils.isDiscountOverwriteAllowed reads this entry.
        Global.GLOBAL_CONFIG.put(SearchState.shopId, client.getGlobalConfig(SearchState.shopId, SearchState.orgId));
        SearchState.primaryPref = client.getInvoicePreferenceV2(SearchState.shopId, SearchState.orgId);
        // The server's invoice preference is primaryPref; the locally saved invoice fields become
        // secondaryPref.
        AppUtils.loadLocalInvoicePreference(prefs);
        SearchState.taxes = client.getTaxes(SearchState.shopId, SearchState.orgId);
        // Only the taxes of the client's own province; AppUtils.getTaxNameAndRate filters the full
        // list for any other province.
        SearchState.provinceTaxes = SearchState.taxes.stream().filter(x -> x.getProvinceState().equals(clientInfo.getProvince())).toList();
        SearchState.partsParameters = client.getCollectParameters(SearchState.shopId, SearchState.orgId);
        client.updateNetworkInfo(SearchState.shopId, SearchState.orgId);
        // Must come last: it reads systemConfig and defaultShopDiscount, both set above.
        applyPreferences();
    }

    /**
     * Puts the saved preferences into SearchState.
     */
    private void applyPreferences() {
        SearchState.dateRangeIndex = prefs.getInt(EmsSettingsDialog.LOAD_PERIOD_KEY, systemConfig.getDefaultLoadingPeriod());
        SearchState.pageSizeIndex = prefs.getInt(EmsSettingsDialog.LOAD_NUMBER_KEY, systemConfig.getDefaultLoadingNumber());
        // With a default of 10.0, a saved 15.0 applies only while the apply flag is true; with the
        // flag false the discount stays 10.0 whatever is saved.
        SearchState.shopDiscount = prefs.getBoolean(EmsSettingsDialog.APPLY_SHOP_DISCOUNT_KEY, false)
                ? prefs.getDouble(EmsSettingsDialog.OVERWRITE_DISCOUNT_KEY, SearchState.defaultShopDiscount) : SearchState.defaultShopDiscount;
        SearchState.fixMcEnabled = prefs.getBoolean(EmsSettingsDialog.FIX_M_C_KEY, false);
        SearchState.removePrivacy = prefs.getBoolean(EmsSettingsDialog.MUTE_INSURANCE_KEY, false);
        // OEM only defaults to on when never saved; the other switches default to off.
        SearchState.oemOnlyEnabled = prefs.getBoolean(EmsSettingsDialog.ENABLE_OEM_ONLY_KEY, true);
    }

    private boolean checkVersion(boolean upgradeRequired) {
        WorkstationVersionStatus status = null;
        // A failed lookup leaves status null, which blocks startup only when an upgrade is already
        // required.
        try {
            status = client.getWorkstationVersionStatus(SearchState.shopId, SearchState.orgId, SearchState.vendorId);
        } catch (Exception e) {
            log.error("failed to get the version status", e);
        }
        // The download link is added only when the server gives a download address.
        String link = status == null || StringUtils.isBlank(status.getDownloadUrl()) ? ""
                : "<br>" + bundle.getString("ms_force_upgrade_click") + "<a href=\"" + status.getDownloadUrl() + "\">" + status.getDownloadUrl() + "</a>"
                + bundle.getString("ms_force_upgrade_download");
        String message = status == null || StringUtils.isBlank(status.getMessage()) ? "" : status.getMessage() + "<br>";
        // Boolean.TRUE.equals counts a null flag as false. Startup is blocked when an upgrade is
        // required, a hard update is required, or the policy requires one and skipping is not set.
        if (upgradeRequired || (status != null && (Boolean.TRUE.equals(status.getHardUpdateRequired())
                || (Boolean.TRUE.equals(status.getPolicyHardUpdateRequired()) && !Boolean.TRUE.equals(status.getSkipHardUpgrade()))))) {
            MessageDialogs.showMessage(null, "<html>" + message + bundle.getString("ms_hard_upgrade") + link + "</html>",
                    bundle.getString("ms_force_upgrade"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // A soft update only informs: the single button continues with the current version and
        // startup goes on.
        if (status != null && Boolean.TRUE.equals(status.getUpdateRequired())) {
            MessageDialogs.showOption(null, "<html>" + message + (StringUtils.isBlank(status.getCutOff()) ? "" : bundle.getString("ms_upgrade_cutoff") + status.getCutOff()) + link + "</html>",
                    bundle.getString("ms_force_upgrade"), JOptionPane.INFORMATION_MESSAGE,
                    new Object[] {bundle.getString("bt_continue_current_version")}, null);
        }
        return true;
    }

    private void showRegistration(String message, boolean exitOnClose) {
        // exitOnClose is true from the constructor, where no main window exists yet, and false
        // from the registration menu item.
        RegistrationDialog dialog = new RegistrationDialog(this, bundle.getString("lb_registration"), RegistrationDialog.STATION_TYPE, client);
        dialog.setListener(this);
        dialog.setExitOnClose(exitOnClose);
        dialog.fillFields(prefs.get(CLIENT_ID_KEY, ""), prefs.get(WORKSTATION_KEY, ""));
        if (message != null) {
            dialog.setMessage(message);
        }
        dialog.setVisible(true);
    }

    private JMenuBar buildMenus() {
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu(bundle.getString("mu_file"));
        fileMenu.add(menuItem("mu_prefs", () -> {
            EmsSettingsDialog dialog = new EmsSettingsDialog(this, bundle.getString("tt_prefs"));
            dialog.setController(this);
            dialog.populate(EmsSourceHelper.getAllSources(),
                    prefs.getBoolean(EmsSettingsDialog.AUTO_PUSH_KEY, false),
                    prefs.getInt(EmsSettingsDialog.AUTO_RS_KEY, 0),
                    prefs.getInt(EmsSettingsDialog.AUTO_RT_KEY, 0),
                    prefs.getBoolean(EmsSettingsDialog.MANUAL_TARGET_KEY, false),
                    SearchState.dateRangeIndex,
                    SearchState.pageSizeIndex,
                    prefs.getDouble(EmsSettingsDialog.OVERWRITE_DISCOUNT_KEY, SearchState.defaultShopDiscount),
                    prefs.getBoolean(EmsSettingsDialog.APPLY_SHOP_DISCOUNT_KEY, false),
                    SearchState.fixMcEnabled,
                    SearchState.removePrivacy,
                    SearchState.oemOnlyEnabled);
            dialog.setVisible(true);
        }));
        fileMenu.add(menuItem("mu_registration", () -> showRegistration(null, false)));
        JMenu languageMenu = new JMenu(bundle.getString("lb_language"));
        ButtonGroup languages = new ButtonGroup();
        for (String[] language : new String[][] {{"en", "English"}, {FRENCH, "Français"}}) {
            // The item matching the saved language starts selected, English when none is saved;
            // the button group keeps one selected.
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(language[1], language[0].equals(prefs.get(EmsSettingsDialog.LANGUAGE_KEY, "en")));
            item.addActionListener(e -> {
                // Only the preference changes; the bundle in use stays until the restart the
                // message asks for.
                prefs.put(EmsSettingsDialog.LANGUAGE_KEY, language[0]);
                JOptionPane.showMessageDialog(this, bundle.getString("ms_restart_required"));
            });
            languages.add(item);
            languageMenu.add(item);
        }
        fileMenu.add(languageMenu);
        fileMenu.addSeparator();
        fileMenu.add(menuItem("mu_exit", this::exit));
        menuBar.add(fileMenu);

        JMenu inventoryMenu = new JMenu(bundle.getString("mu_inventory"));
        inventoryMenu.add(menuItem("mu_inventory_settings",
                () -> new InvoiceSettingsDialog(this, bundle.getString("tt_inventory_settings"), bundle).setVisible(true)));
        inventoryMenu.add(menuItem("mu_invoice_list",
                () -> new InvoiceSearchDialog(this, bundle.getString("mu_invoice_list")).setVisible(true)));
        menuBar.add(inventoryMenu);
        return menuBar;
    }

    private JMenuItem menuItem(String key, Runnable action) {
        JMenuItem item = new JMenuItem(bundle.getString(key));
        item.addActionListener(e -> action.run());
        return item;
    }

    private void exit() {
        // Any answer but Yes, including closing the confirmation, keeps the application running.
        if (JOptionPane.showConfirmDialog(this, bundle.getString("ms_exit_confirm"), bundle.getString("tt_exit_confirm"),
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        if (messageScheduler != null) {
            messageScheduler.shutdown();
        }
        if (syncScheduler != null) {
            // shutdownNow also interrupts a sync that is running.
            syncScheduler.shutdownNow();
        }
        dispose();
        System.exit(0);
    }

    @Override
    public void onRegistered(String clientName, String wsName) {
        // Saved for the next start, when the constructor reads them to validate the workstation.
        prefs.put(CLIENT_ID_KEY, clientName);
        prefs.put(WORKSTATION_KEY, wsName);
    }

    @Override
    public void onDontShowAgain(String messageName) {
        // One timestamp under a single key, whichever message was stopped.
        prefs.putLong(EmsSettingsDialog.MESSAGE_STOPPED_AT_KEY, System.currentTimeMillis());
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void beforeSave() {
        // The settings menu is built only in startMain after the tabs, so tabs is set whenever the
        // settings dialog can call back.
        tabs.onCancel();
    }

    @Override
    public void saveSettings(boolean autoPush, int autoDeleteEmsDays, int autoDeleteAdjDays, boolean manualTarget,
            int loadPeriod, int loadNumber, Double discount, boolean applyDiscount, boolean fixMc,
            boolean muteInsurance, boolean enableOemOnly) {
        prefs.putBoolean(EmsSettingsDialog.AUTO_PUSH_KEY, autoPush);
        prefs.putInt(EmsSettingsDialog.AUTO_RS_KEY, autoDeleteEmsDays);
        prefs.putInt(EmsSettingsDialog.AUTO_RT_KEY, autoDeleteAdjDays);
        prefs.putBoolean(EmsSettingsDialog.MANUAL_TARGET_KEY, manualTarget);
        prefs.putInt(EmsSettingsDialog.LOAD_PERIOD_KEY, loadPeriod);
        prefs.putInt(EmsSettingsDialog.LOAD_NUMBER_KEY, loadNumber);
        // The discount is stored even while the apply flag is off; applyPreferences uses it only
        // while the flag is on.
        prefs.putDouble(EmsSettingsDialog.OVERWRITE_DISCOUNT_KEY, discount);
        prefs.putBoolean(EmsSettingsDialog.APPLY_SHOP_DISCOUNT_KEY, applyDiscount);
        prefs.putBoolean(EmsSettingsDialog.FIX_M_C_KEY, fixMc);
        prefs.putBoolean(EmsSettingsDialog.MUTE_INSURANCE_KEY, muteInsurance);
        prefs.putBoolean(EmsSettingsDialog.ENABLE_OEM_ONLY_KEY, enableOemOnly);
        // Written with the same name and suffix keys loadConfiguration reads, so these folders win
        // over the server's at the next start.
        for (EmsSource source : EmsSourceHelper.getAllSources()) {
            prefs.put(source.getName() + EmsSettingsDialog.EXPORT_PATH_KEY, StringUtils.defaultString(source.getExportPath()));
            prefs.put(source.getName() + EmsSettingsDialog.TRADER_PATH_KEY, StringUtils.defaultString(source.getTraderPath()));
        }
        // Puts the values just saved into SearchState, then refreshes the estimates with the new
        // auto-delete days.
        applyPreferences();
        tabs.refreshEstimates(autoDeleteEmsDays, autoDeleteAdjDays);
    }
}
