package com.velmerix;

import com.velmerix.estimate.Estimation;
import com.velmerix.gui.api.StatusProgressDialog;
import com.velmerix.parts.Invoice;
import com.velmerix.ui.LineItem;
import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;
import javax.swing.ImageIcon;
import org.apache.commons.lang3.tuple.Pair;

public class AppUtils {
    public static Color DEFAULT_COLOR;
    public static String APP_KEY;
    public static SimpleDateFormat DATE_FORMAT;
    public static ImageIcon loadImage(Class<?> c, String path) { return null; }
    public static ImageIcon loadDefaultIcon(Class<?> c) { return null; }
    public static void openInvoicePdfAsync(Component owner, StatusProgressDialog busy, ResourceBundle bundle, Invoice invoice, String emsFileName, boolean preview, String description) { }
    public static Preferences getDbPrefs(boolean systemWide) { return null; }
    public static boolean isSystemWideInstall() { return false; }
    public static boolean savePreference(String key, String value, Component parent, ResourceBundle bundle) { return false; }
    public static void saveIntPreference(String key, Integer value, Component parent, ResourceBundle bundle) { }
    public static void migrateInvoicePreferences(Preferences prefs) { }
    public static Pair<String, Double> getTaxNameAndRate(String province) { return null; }
    public static boolean isValidEmail(String email) { return false; }
    public static boolean isValidUrl(String url) { return false; }
    public static String truncateDescription(String s) { return null; }
    public static String getBasePath(Estimation e) { return null; }
    public static String getFullPath(Estimation e) { return null; }
    public static String getCacheKey(Estimation e) { return null; }
    public static void applyProcessType(LineItem item) { }
    public static File choosePdfFile(Component parent, String filterDescription, ResourceBundle bundle) { return null; }
    public static boolean isOwnedByCurrentClient(String clientId) { return false; }
    public static boolean isDiscountOverwriteAllowed() { return false; }
    public static void addDebugEvent(String type, String message) { }
    public static String stripWhitespace(String s) { return null; }
}
