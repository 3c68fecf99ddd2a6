/*
 * Holds the application's shared state as static fields: the match-service client, the shop, org
 * and vendor ids passed to its calls, per-vehicle-key caches that EmsUploadTask fills from
 * parts-search results, the emsInfos queue that EmsInfoSaveTask drains, and settings. Those
 * SwingWorker tasks write the plain HashMaps from background threads. pageSizeFor and
 * dateMillisFor turn stored index settings into a row count and a cutoff time, and getActivePref
 * picks one of two invoice preferences by the usePrimary flag.
 */
package com.velmerix;

import com.velmerix.api.VelmeRixApiClient;
import com.velmerix.api.SourceSyncRunner;
import com.velmerix.client.Tax;
import com.velmerix.common.Constants;
import com.velmerix.common.DebugInfo;
import com.velmerix.parts.EmsInfo;
import com.velmerix.parts.EmsPartsMatchDto;
import com.velmerix.parts.EmsPdfData;
import com.velmerix.parts.InventorySource;
import com.velmerix.parts.InvoicePreferenceV2;
import com.velmerix.parts.PartsParameters;
import com.velmerix.parts.PkPnDto;
import com.velmerix.ui.EmsVehicleDto;
import com.velmerix.ui.ProcessType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

public class SearchState {

    public static String anyValueMarker = "_ANY_";

    /**
     * Index passed to dateMillisFor by getDefaultDateMillis; the default 0 gives a cutoff three
     * days back.
     */
    public static int dateRangeIndex = 0;

    /**
     * Index passed to pageSizeFor by getPageSize; the default 1 gives 100 rows.
     */
    public static int pageSizeIndex = 1;

    /**
     * Both sync tasks call this without a null check, so it must be assigned before either task
     * runs.
     */
    public static VelmeRixApiClient matchService;

    public static Map<String, Object> sessionCache = new HashMap<>();

    /**
     * EmsUploadTask drops entries last modified over six hours ago and removes processed entries
     * whose fromTask flag is set.
     */
    public static Map<String, EmsVehicleDto> vehicleDtos = new HashMap<>();

    /**
     * EmsInfoSaveTask removes each entry it visits, whether or not that entry qualified for
     * upload.
     */
    public static Map<String, EmsInfo> emsInfos = new HashMap<>();

    /**
     * Merged with putAll after every search rather than replaced per key, so a later search
     * overwrites entries with the same key; clientInfos, vendorInfos and pnAltMappings work the
     * same way.
     */
    public static Map<String, PkPnDto> pnMappings = new HashMap<>();

    public static String shopId;

    public static String vendorId;

    public static String orgId;

    public static Integer clientId;

    public static String userKey;

    public static String portalUrl;

    public static Map<String, EmsPartsMatchDto.PartsMatchClientInfo> clientInfos = new HashMap<>();

    public static Map<Integer, EmsPartsMatchDto.PartsMatchVendorInfo> vendorInfos = new HashMap<>();

    /**
     * Replaced for a vehicle key after each non-null search result, as are allowChangePrices,
     * inventoryWithPictures, newParts and amPriceMappings.
     */
    public static Map<String, Map<Integer, EmsPartsMatchDto.PartsMatchPartsInfo>> partsByKey = new HashMap<>();

    public static Map<String, InventorySource> allowChangePrices = new HashMap<>();

    public static Map<String, Map<Integer, List<Long>>> inventoryWithPictures = new HashMap<>();

    public static Map<String, Map<Integer, List<Long>>> partIds = new HashMap<>();

    public static Map<String, Set<Integer>> newParts = new HashMap<>();

    public static Map<String, Map<Long, Integer>> quantityByPart = new HashMap<>();

    public static Map<String, Map<Long, Integer>> quantityMappings = new HashMap<>();

    public static PartsParameters partsParameters;

    public static SourceSyncRunner syncRunner;

    public static Map<String, Map<Integer, Double>> amPriceMappings = new HashMap<>();

    public static Map<String, String> pnAltMappings = new HashMap<>();

    public static Map<String, Map<Integer, EmsPdfData>> pdfDataByKey = new HashMap<>();

    /**
     * Keys are vin, file name and part number joined by underscores; EmsUploadTask clears every
     * key with a vehicle's vin_fileName_ prefix before storing fresh invoices.
     */
    public static Map<String, List<EmsPartsMatchDto.OrderedInvoice>> orderedInvoices = new HashMap<>();

    public static List<Pair<Pattern, ProcessType>> processPatterns = new ArrayList<>();

    public static boolean fixMcEnabled = false;

    public static Set<String> seenKeys = new HashSet<>();

    public static boolean debugEnabled = false;

    public static Integer wsId = 0;

    public static Map<String, DebugInfo> debugInfos = new HashMap<>();

    public static String fixMcMode = "0";

    public static boolean discountEnabled = true;

    public static InvoicePreferenceV2 primaryPref;

    public static InvoicePreferenceV2 secondaryPref;

    public static List<Tax> taxes;

    public static List<Tax> provinceTaxes;

    public static boolean oemOnlyEnabled = true;

    public static List<String> provinces;

    public static String country;

    public static boolean extendLoadingPeriod;

    public static Set<String> ad1PrivateFields = new HashSet<>();

    /**
     * Chooses what getActivePref returns: true for primaryPref, false for secondaryPref.
     */
    public static boolean usePrimary = true;

    public static Double defaultShopDiscount = Constants.DEFAULT_SHOP_DISCOUNT;

    public static Double shopDiscount = Constants.DEFAULT_SHOP_DISCOUNT;

    public static boolean ready = true;

    public static boolean allowOffline;

    public static boolean allowIncludeAll;

    public static String puTaskType = "PU_TASK";

    public static boolean retryEnabled = true;

    public static int priceThreshold = 60 * 5;

    public static boolean confirmIncludeAll = true;

    public static boolean removePrivacy;

    public static int getPageSize() {
        return pageSizeFor(pageSizeIndex);
    }

    /**
     * Indexes 0 to 6 map to 50, 100, 150, 200, 500, 1000 and 9999 rows, and any other index,
     * negative ones included, falls back to 50, so index 4 gives 500 and index 7 gives 50.
     */
    public static int pageSizeFor(int pageSizeIndex) {
        switch (pageSizeIndex) {
            case 0:
                return 50;
            case 1:
                return 100;
            case 2:
                return 150;
            case 3:
                return 200;
            case 4:
                return 500;
            case 5:
                return 1000;
            case 6:
                return 9999;
            default:
                return 50;
        }
    }

    public static long getDefaultDateMillis() {
        return dateMillisFor(dateRangeIndex);
    }

    /**
     * Moves back from the current time by 3, 10, 30, 90 or 180 days for indexes 0 to 4, or by 1 or
     * 10 years for 5 and 6; -1 keeps the current time, and any other index acts like 1. Index 5
     * gives the same clock time one year earlier.
     */
    public static long dateMillisFor(int index) {
        Calendar cal = Calendar.getInstance();
        switch (index) {
            case 0:
                cal.add(Calendar.DATE, -3);
                break;
            case 1:
                cal.add(Calendar.DATE, -10);
                break;
            case 2:
                cal.add(Calendar.DATE, -30);
                break;
            case 3:
                cal.add(Calendar.DATE, -90);
                break;
            case 4:
                cal.add(Calendar.DATE, -180);
                break;
            case 5:
                cal.add(Calendar.YEAR, -1);
                break;
            case 6:
                cal.add(Calendar.YEAR, -10);
                break;
            case -1:
                break;
            default:
                cal.add(Calendar.DATE, -10);
                break;
        }
        return cal.getTimeInMillis();
    }

    public static SourceSyncRunner getSyncRunner() {
        return syncRunner;
    }

    public static void setSyncRunner(SourceSyncRunner syncRunner) {
        SearchState.syncRunner = syncRunner;
    }

    /**
     * Returns null when the chosen preference has not been set, since neither field has an initial
     * value.
     */
    public static InvoicePreferenceV2 getActivePref() {
        return usePrimary ? primaryPref : secondaryPref;
    }

    public static InvoicePreferenceV2 getPrimaryPref() {
        return primaryPref;
    }

    public static void setPrimaryPref(InvoicePreferenceV2 primaryPref) {
        SearchState.primaryPref = primaryPref;
    }

    public static InvoicePreferenceV2 getSecondaryPref() {
        return secondaryPref;
    }

    public static void setSecondaryPref(InvoicePreferenceV2 secondaryPref) {
        SearchState.secondaryPref = secondaryPref;
    }
}
