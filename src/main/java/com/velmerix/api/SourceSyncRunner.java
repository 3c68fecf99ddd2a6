/*
 * Runs one sync pass over every configured EMS source. It maps each export directory to its source
 * name and loads estimate files newer than a cutoff. It builds Estimation objects tagged with
 * their source, then collects line items only for estimates with year, make and model, pausing
 * between each. It then starts the upload and info-save tasks and records the pass time. Last, it
 * sends and clears the collected debug info. getLastProcessed and saveLastProcessed share one
 * preferences key holding epoch seconds, which sets the next pass's cutoff.
 */
package com.velmerix.api;

import com.velmerix.AppUtils;
import com.velmerix.SearchState;
import com.velmerix.estimate.Estimation;
import com.velmerix.gui.dialogs.EmsSettingsDialog;
import com.velmerix.parts.PartsParameters;
import com.velmerix.sync.EmsInfoSaveTask;
import com.velmerix.sync.EmsUploadTask;
import com.velmerix.ui.EmsSource;
import com.velmerix.ui.EmsSourceHelper;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceSyncRunner {
    private final static Logger logger = LoggerFactory.getLogger(SourceSyncRunner.class);

    /**
     * Read for the last-processed time, and written to only in user-specific installs.
     */
    private final Preferences preferences;

    public SourceSyncRunner(Preferences preferences) {
        this.preferences = preferences;
    }

    public void processSources(PartsParameters partsParameters) {
        List<EmsSource> sources = EmsSourceHelper.getAllSources();
        // Keyed by export path, so sources sharing a path keep only the later source's name;
        // sources with a blank path are skipped.
        Map<String, String> exportPathToSourceMap = new HashMap<>();
        for (EmsSource source : sources) {
            if (StringUtils.isNotBlank(source.getExportPath())) {
                exportPathToSourceMap.put(source.getExportPath(), source.getName());
                if (SearchState.debugEnabled) {
                    AppUtils.addDebugEvent(SearchState.puTaskType, "source added: " + source.getExportPath() + " - " + source.getName());
                }
            }
        }
        LocalDateTime lastProcessed = getLastProcessed();
        if (SearchState.debugEnabled) {
            AppUtils.addDebugEvent(SearchState.puTaskType, "last processed: " + (lastProcessed == null ? "never" : lastProcessed.toString()));
        }
        if (lastProcessed == null) {
            // With no recorded pass, the window falls back to the last 30 days.
            lastProcessed = LocalDateTime.now().minusDays(30);
        }
        // Cutoff in epoch millis is the later of the max-age limit and the last pass; e.g. a
        // 7-days-ago age limit and a 2-days-ago last pass give the 2-day mark.
        final long lastUpdatedTime = Math.max(SearchState.dateMillisFor(partsParameters.getMaxAgeId()), lastProcessed.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());

        // Two-step approach:
        // Step 1: Gather ALL estimates from all sources first
        List<Estimation> allEstimations = new ArrayList<>();

        // Each directory is handled on its own, so a load failure skips only that source.
        exportPathToSourceMap.forEach((exportDir, source) -> {
            Pair<List<File>, Map<String, List<File>>> pair = null;
            try {
                pair = EmsFileProcessor.loadEnvFilesSince(exportDir, SearchState.pageSizeFor(partsParameters.getMaxFileId()), lastUpdatedTime, true);
            } catch (Exception e) {
                logger.error("failed to load the estimates under {}", exportDir, e);
                try {
                    // Errors from the report itself are swallowed so the loop continues with the
                    // next directory.
                    SearchState.matchService.reportPkPnError(SearchState.shopId, SearchState.orgId, SearchState.vendorId, exportDir, lastUpdatedTime);
                } catch (Exception ex) {
                }
            }
            if (pair == null) {
                return;
            }
            List<File> estimateFiles = pair.getKey();
            if (estimateFiles != null && !estimateFiles.isEmpty()) {
                for (int i = 0; i < estimateFiles.size(); i++) {
                    File estimateFile = estimateFiles.get(i);
                    Estimation estimation = EmsFileProcessor.readEstimate(estimateFile, pair.getValue());
                    // Estimates that fail to read or have no file name are dropped.
                    if (estimation != null && StringUtils.isNotBlank(estimation.getFileName())) {
                        estimation.setSource(source);
                        allEstimations.add(estimation);
                    }
                }
            }
            // Both collections are cleared once this directory's estimates are built.
            if (pair.getKey() != null) {
                pair.getKey().clear();
            }
            pair.getValue().clear();
        });

        // Step 2: Process parts for estimates that have make/model/year populated
        List<Estimation> estimationsWithMmy = allEstimations.stream()
                .filter(est -> StringUtils.isNotBlank(est.getYear())
                        && StringUtils.isNotBlank(est.getMake())
                        && StringUtils.isNotBlank(est.getModel()))
                .toList();
        if (SearchState.debugEnabled) {
            AppUtils.addDebugEvent(SearchState.puTaskType, "processing parts for " + estimationsWithMmy.size() + " estimations");
        }
        // Once the thread is interrupted, each later sleep throws at once, so the remaining
        // estimates run without a pause.
        estimationsWithMmy.forEach(estimation -> {
            EmsFileProcessor.collectLineItemsQuietly(AppUtils.getBasePath(estimation)
                    , estimation, "LIN", "ENV", true);
            try {
                Thread.sleep(partsParameters.getRequestIntervalInMilSecs());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // saveLastProcessed runs after both tasks are started, so the next pass's cutoff is set
        // from this moment.
        new EmsUploadTask().execute();
        new EmsInfoSaveTask().execute();
        saveLastProcessed();
        // Each debug info is sent separately and a failed send is only logged; the map is cleared
        // afterwards either way, so unsent entries are discarded.
        SearchState.debugInfos.values().forEach(debugInfo -> {
            try {
                SearchState.matchService.sendDebugInfo(SearchState.shopId, SearchState.orgId, debugInfo);
            } catch (Exception e) {
                logger.error("failed to send the debug events", e);
            }
        });
        SearchState.debugInfos.clear();
    }

    public LocalDateTime getLastProcessed() {
        Long lastMillis = preferences.getLong(EmsSettingsDialog.LAST_UPLOADED_AT_KEY, 0);
        // The stored value is epoch seconds, matching saveLastProcessed; the default of 0 means no
        // pass and returns null.
        return lastMillis == 0 ? null : LocalDateTime.ofInstant(Instant.ofEpochSecond(lastMillis), ZoneId.systemDefault());
    }

    public void saveLastProcessed() {
        try {
            // System-wide installs write to the preferences from AppUtils.getDbPrefs(true), not
            // the injected ones read by getLastProcessed.
            if (AppUtils.isSystemWideInstall()) {
                // System-wide installation (HKLM) - requires admin privileges to write
                try {
                    Preferences systemPrefs = AppUtils.getDbPrefs(true);
                    systemPrefs.putLong(EmsSettingsDialog.LAST_UPLOADED_AT_KEY, LocalDateTime.now().atZone(ZoneId.systemDefault()).toEpochSecond());
                    logger.debug("Successfully updated last processed timestamp in system-wide preferences (HKLM)");
                } catch (SecurityException e) {
                    // Access is denied because the application is running without admin privileges
                    logger.warn("Failed to update last processed timestamp in system-wide preferences (HKLM) - admin privileges required: {}",
                               e.getMessage());
                    // When the write is denied, the stored time stays unchanged, so the next pass
                    // reuses the old cutoff.
                    logger.info("Consider restarting the application with administrator privileges for system-wide installations");
                }
            } else {
                // User-specific installation (HKCU)
                preferences.putLong(EmsSettingsDialog.LAST_UPLOADED_AT_KEY, LocalDateTime.now().atZone(ZoneId.systemDefault()).toEpochSecond());
                logger.debug("Updated last processed timestamp in user-specific preferences (HKCU)");
            }
        } catch (Exception e) {
            // Any other failure is only logged, so this method never throws.
            logger.error("Failed to update last processed timestamp: {}", e.getMessage());
        }
    }
}
