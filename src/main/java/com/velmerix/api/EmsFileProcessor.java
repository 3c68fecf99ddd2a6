/*
 * Finds estimates in a directory of DBF files, where each .ENV file anchors a group of files that
 * share its base name, reads each estimate's header, vehicle, insured and line-item data, and
 * delivers the group to other directories with some files rewritten. The usual order is
 * loadRecentEnvFiles (or loadEnvFilesSince) to pick recent ENV files and build the group map, then
 * readEstimate with that map, then collectLineItems on the resulting Estimation, then
 * distributeEstimateFiles or copyFilesToDirectory once the new RO and file ids are set on that
 * Estimation. Shared state lives in SearchState's static fields: configuration flags are read
 * there, and parsed vehicles and EmsInfo records are published into its maps. cleanupOldEstimates
 * uses the same grouping scan to delete whole groups past a retention period.
 */
package com.velmerix.api;

import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;
import com.linuxense.javadbf.DBFWriter;
import com.velmerix.AppUtils;
import com.velmerix.SearchState;
import com.velmerix.client.ClientAd2AuditDto;
import com.velmerix.client.ClientHelper;
import com.velmerix.common.Global;
import com.velmerix.common.PartsUtils;
import com.velmerix.estimate.Estimation;
import com.velmerix.parts.EmsInfo;
import com.velmerix.parts.LineItemRecord;
import com.velmerix.parts.PartsItemDto;
import com.velmerix.parts.PartsTypeHelper;
import com.velmerix.ui.EmsVehicleDto;
import com.velmerix.ui.LineItem;
import com.velmerix.ui.ProcessType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state; all members are static, and whatever must outlive a call is written
 * into SearchState or onto the Estimation passed in.
 */
public class EmsFileProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(EmsFileProcessor.class);

    /**
     * Turns the UI's page-size and date-range selections into a file cap and a cutoff in epoch
     * millis through SearchState, then delegates to loadEnvFilesSince.
     */
    public static Pair<List<File>, Map<String, List<File>>> loadRecentEnvFiles(String path, int pageSizeIndex, int dateRangeIndex, boolean fromTask) {
        return loadEnvFilesSince(path, SearchState.pageSizeFor(pageSizeIndex), SearchState.dateMillisFor(dateRangeIndex), fromTask);
    }

    /**
     * Returns the chosen ENV files, newest first and capped at maxFilesToProcess, paired with a
     * map from each chosen file's upper-case base name to its scanned group. It returns null when
     * nothing is newer than fromDate or when any exception is caught. When fromTask is true,
     * ordinary logging is suppressed, and summary lines become debug events only if
     * SearchState.debugEnabled is set.
     */
    public static Pair<List<File>, Map<String, List<File>>> loadEnvFilesSince(String path, int maxFilesToProcess, long fromDate, boolean fromTask) {
        long startTime = System.currentTimeMillis();

        // This throw happens before the try block, so a blank path reaches the caller as a
        // RuntimeException instead of being turned into null.
        if (StringUtils.isBlank(path)) {
            String msg = "path is empty, Worker stopped!";
            if (!fromTask)
                LOG.error(msg);
            throw new RuntimeException(msg);
        }
        try {
            if (!fromTask)
                LOG.info("Processing files under {}", path);
            File dir = new File(path);

            // This exception is thrown inside the try, so the catch at the end swallows it and the
            // caller gets null, not an exception.
            if (!dir.isDirectory()) {
                String msg = "Directory " + path + " does not exist.";
                if (!fromTask)
                    LOG.error(msg);
                throw new RuntimeException(msg);
            }

            long scanStartedAt = System.currentTimeMillis();
            ScanResult scanResult = scanDirectory(dir);
            long scanMs = System.currentTimeMillis() - scanStartedAt;
            if (!fromTask) {
                // Sums the sizes of the groups, so files that belong to no ENV group are not part
                // of this total even though the scan listed them.
                int totalFiles = scanResult.getGroups().values().stream().mapToInt(List::size).sum();
                LOG.info("Scanned {} in {} ms. Total files: {}, ENV files: {}",
                        path, scanMs, totalFiles, scanResult.getFiles().size());
            }

            long filterStartedAt = System.currentTimeMillis();
            // The cutoff is strict: a file modified exactly at fromDate is excluded. Sorting
            // newest first is what lets the truncation below keep the most recent estimates.
            List<File> envFiles = scanResult.getFiles().stream()
                    .filter(file -> file.lastModified() > fromDate)
                    .sorted(Comparator.comparingLong(File::lastModified).reversed())
                    .toList();
            long filterMs = System.currentTimeMillis() - filterStartedAt;

            if (envFiles.isEmpty()) {
                if (!fromTask) {
                    LOG.info("No ENV files matched the load period under {}. Filter time: {} ms.", path, filterMs);
                }
                // Callers must handle a null return; an empty selection is never returned as an
                // empty pair.
                return null;
            }

            File[] envOfFiles = envFiles.toArray(new File[0]);
            String totalMsg = "Total ENV files under " + path + " : " + envOfFiles.length + " newer than " + new Date(fromDate);
            if (!fromTask) {
                LOG.info(totalMsg);
                LOG.info("Filtered and sorted ENV files under {} in {} ms.", path, filterMs);
            } else {
                if (SearchState.debugEnabled)
                    AppUtils.addDebugEvent(SearchState.puTaskType, totalMsg);
            }

            // keep only the newest files, the list is sorted newest first
            if (envOfFiles.length > maxFilesToProcess) {
                if (!fromTask)
                    LOG.info("Only first {} files will be processed, skip {}.", maxFilesToProcess, envOfFiles.length - maxFilesToProcess);

                // Keeps the first maxFilesToProcess entries, which are the newest. With 120
                // matches and a cap of 100, the 100 newest stay and the log reports 20 skipped. A
                // cap of 0 leaves an empty array, and the length check below then takes the "No
                // File match" branch and returns null.
                envOfFiles = Arrays.copyOf(envOfFiles, maxFilesToProcess);
            }

            long groupingStartedAt = System.currentTimeMillis();
            // The keys are upper-case base names. The scan created a group for each ENV key, so
            // getOrDefault only guards against a group being absent.
            Map<String, List<File>> filesByUniqueFileId = new HashMap<>();
            for (File envFile : envOfFiles) {
                String uniqueFileName = estimateKey(envFile);
                filesByUniqueFileId.put(uniqueFileName, scanResult.getGroups().getOrDefault(uniqueFileName, Collections.emptyList()));
            }
            if (!fromTask) {
                LOG.info("Prepared {} estimate groups under {} in {} ms.",
                        filesByUniqueFileId.size(), path, System.currentTimeMillis() - groupingStartedAt);
            }

            if (envOfFiles.length > 0) {
                String totalFiles = "###### " + path + " : Total candidate vehicles - " + envOfFiles.length + " found. Total time spent: " + (System.currentTimeMillis() - startTime) / 1000 + " seconds.";
                if (!fromTask)
                    LOG.info(totalFiles);
                else {
                    if (SearchState.debugEnabled)
                        AppUtils.addDebugEvent(SearchState.puTaskType, totalFiles);
                }
                // Returns a fresh ArrayList, so the caller can modify the file list without
                // touching the scan result.
                return Pair.of(new ArrayList<>(Arrays.asList(envOfFiles)), filesByUniqueFileId);
            } else {
                if (!fromTask)
                    LOG.info("No File match under {}", path);
            }

        } catch (Exception e) {
            // Any failure while scanning, filtering or grouping ends here. It is logged only
            // outside task mode, and the method falls through to return null.
            if (!fromTask)
                LOG.error(e.getMessage(), e);
        }

        return null;
    }

    /**
     * Deletes every estimate group whose ENV file is older than retentionDays, including the ENV
     * itself and its companions. Returns the bare names of the files deleted and of the files
     * whose deletion failed. A blank path, a non-positive retention, a path that is not a
     * directory or a directory with no ENV files all give an empty result without deleting
     * anything.
     */
    public static CleanupResult cleanupOldEstimates(String path, int retentionDays) {
        if (StringUtils.isBlank(path) || retentionDays <= 0) {
            return CleanupResult.empty();
        }

        long startedAt = System.currentTimeMillis();
        File dir = new File(path);
        if (!dir.isDirectory()) {
            return CleanupResult.empty();
        }

        // The long literals keep the multiplication from overflowing an int. For 30 days the
        // offset is 30 × 86,400,000 = 2,592,000,000 ms, which is above Integer.MAX_VALUE.
        long thresholdMillis = System.currentTimeMillis() - retentionDays * 24L * 60L * 60L * 1000L;
        ScanResult scanResult = scanDirectory(dir);
        if (scanResult.getFiles().isEmpty()) {
            LOG.info("Cleanup scan under {} found no ENV files. Total time: {} ms.", path, System.currentTimeMillis() - startedAt);
            return CleanupResult.empty();
        }
        List<String> deletedFiles = new ArrayList<>();
        List<String> failedFiles = new ArrayList<>();
        int deletedEstimateCount = 0;

        for (File envFile : scanResult.getFiles()) {
            // Groups modified at or after the threshold are kept; only ENV files strictly older
            // than it trigger deletion.
            if (envFile.lastModified() >= thresholdMillis) {
                continue;
            }

            // Counts groups whose deletion was attempted, whether or not every file in them was
            // actually removed.
            deletedEstimateCount++;
            String estimateKey = estimateKey(envFile);
            List<File> estimateFiles = scanResult.getGroups().getOrDefault(estimateKey, Collections.emptyList());
            // The group holds the ENV file as well, so a successful pass removes the estimate
            // entirely. Each outcome is recorded by file name only, not by full path.
            for (File estimateFile : estimateFiles) {
                if (estimateFile.delete()) {
                    deletedFiles.add(estimateFile.getName());
                } else {
                    failedFiles.add(estimateFile.getName());
                }
            }
        }

        LOG.info("Cleanup under {} completed in {} ms. Old estimate groups: {}, deleted files: {}, failed files: {}.",
                path, System.currentTimeMillis() - startedAt, deletedEstimateCount, deletedFiles.size(), failedFiles.size());
        return new CleanupResult(deletedFiles, failedFiles);
    }

    /**
     * Lists the regular, non-empty files whose names are longer than four characters, so stripping
     * a four-character extension always leaves a non-empty key. ENV files are recognised by a
     * case-insensitive suffix. Each ENV key is matched against the full listing, so the work grows
     * with the number of ENV files times the number of files.
     */
    private static ScanResult scanDirectory(File dir) {
        File[] allFiles = dir.listFiles(entry -> entry.isFile()
                && StringUtils.isNotBlank(entry.getName())
                && entry.getName().length() > 4
                && entry.length() > 0L);
        // listFiles returns null when the directory cannot be read; that case and an empty listing
        // both produce an empty scan.
        if (allFiles == null || allFiles.length == 0) {
            return new ScanResult(Collections.emptyList(), Collections.emptyMap());
        }

        List<File> allFileList = Arrays.asList(allFiles);
        List<File> envFiles = new ArrayList<>();
        for (File file : allFiles) {
            if (file.getName().toUpperCase().endsWith(".ENV")) {
                envFiles.add(file);
            }
        }

        Map<String, List<File>> filesByEstimate = new HashMap<>();
        // Holds every ENV base name, so that a lettered companion whose name is itself an estimate
        // key stays with its own estimate instead of being claimed by its neighbour.
        Set<String> keys = new HashSet<>(envFiles.stream().map(EmsFileProcessor::estimateKey).toList());
        for (File envFile : envFiles) {
            String key = estimateKey(envFile);
            // the estimate's own files, and its lettered companions (KEYA.AD1, KEYV.VEH) that are not another estimate's
            filesByEstimate.put(key, allFileList.stream()
                    .filter(file -> estimateKey(file).equals(key) || estimateKey(file).matches(Pattern.quote(key) + "[A-Z]") && !keys.contains(estimateKey(file)))
                    .toList());
        }

        return new ScanResult(envFiles, filesByEstimate);
    }

    /**
     * Upper-cases the name and drops its last four characters, which assumes a dot followed by a
     * three-letter extension: "ab12.env" gives "AB12". Every grouping, lookup and comparison in
     * this class depends on this key.
     */
    private static String estimateKey(File file) {
        String uniqueFileName = file.getName().toUpperCase();
        return uniqueFileName.substring(0, uniqueFileName.length() - 4);
    }

    /**
     * Reads the estimate with the AD1 insured and claim data included.
     */
    public static Estimation readEstimate(File file, Map<String, List<File>> filesByUniqueFileId) {
        return readEstimateQuietly(file, filesByUniqueFileId, false);
    }

    /**
     * Builds an Estimation from the first record of the ENV file (ESTFILE_ID and RO_ID), then from
     * the VEH and AD1 files in the estimate's group. It returns null only when ESTFILE_ID is
     * blank. Read errors are logged, and a partly filled Estimation is still returned. When quiet
     * is true, AD1 is skipped, so name, insurer and claim fields stay unset.
     */
    public static Estimation readEstimateQuietly(File file, Map<String, List<File>> filesByUniqueFileId, boolean quiet) {
        long startedAt = System.currentTimeMillis();
        String upperFileName = file.getName().toUpperCase();
        String uniqueFileName = upperFileName.substring(0, upperFileName.length() - 4);
        LOG.debug("Unique File: {}", uniqueFileName);

        String msgFlag = "*** " + uniqueFileName + " *** ";
        // The map must come from loadEnvFilesSince for the same directory, because the lookup uses
        // the upper-case base name as the key.
        List<File> filesForThis = filesByUniqueFileId.get(uniqueFileName);

        Estimation estimation = new Estimation();
        try (FileInputStream fis = new FileInputStream(file);
             DBFReader reader = new DBFReader(fis);) {
            int numberOfFields = reader.getFieldCount();
            List<String> fieldList = new ArrayList<>();
            for (int i = 0; i < numberOfFields; i++) {
                DBFField field = reader.getField(i);
                fieldList.add(field.getName().trim().toUpperCase());
            }
            Object rowObjects[] = reader.nextRecord(); // take the first record only

            // lastIndexOf gives -1 for a missing column, and the array access then throws. The
            // catch below logs it, and the method goes on to the companion files with no file id
            // set.
            String estFileId = (String) rowObjects[fieldList.lastIndexOf("ESTFILE_ID")];
            if (StringUtils.isBlank(estFileId)) {
                LOG.error("{} has no unique vehicle estimation ID defined. Skip this file.", file.getName());
                return null;
            }
            estimation.setFileId(estFileId);

            String roId = (String) rowObjects[fieldList.lastIndexOf("RO_ID")];
            // An RO_ID of "0" is treated the same as no RO.
            if (StringUtils.isNotBlank(roId) && !roId.equals("0")) {
                estimation.setRoId(roId);
            }
            // Stored upper case with its extension; later methods strip the last four characters
            // of this name to rebuild the group key.
            estimation.setFileName(upperFileName);
            estimation.setFileDate(new Date(file.lastModified()));

        } catch (Exception e) {
            LOG.error(msgFlag + e.getMessage(), e);
        }

        // The extension is taken as the last three characters. Only VEH and AD1 are read here;
        // ENV, LIN, AD2 and any other files in the group fall through the switch unchanged.
        for (File fileForThis : filesForThis) {
            String entireName1 = fileForThis.getName().toUpperCase();

            String ext = entireName1.substring(entireName1.length() - 3);
            switch (ext) {
                case "VEH" -> {
                    try (FileInputStream fis = new FileInputStream(fileForThis);
                         DBFReader reader = new DBFReader(fis);) {
                        int numberOfFields = reader.getFieldCount();
                        List<String> fieldList = new ArrayList<>();
                        for (int i = 0; i < numberOfFields; i++) {
                            DBFField field = reader.getField(i);
                            fieldList.add(field.getName().trim().toUpperCase());
                        }
                        Object rowObjects[] = reader.nextRecord(); // take the first record only
                        // readFieldValue tries the column names in order. A file without
                        // V_MODEL_YR but with MODEL_YR still yields the year.
                        estimation.setYear(readFieldValue(rowObjects, fieldList, "V_MODEL_YR", "MODEL_YR"));
                        String make = readFieldValue(rowObjects, fieldList, "V_MAKEDESC", "MAKEDESC", "V_MAKECODE", "MAKECODE");
                        // A vehicle with no make description or code gets "UNDEFINED" instead of
                        // null.
                        estimation.setMake(StringUtils.isNotBlank(make) ? make : "UNDEFINED");
                        estimation.setModel(readFieldValue(rowObjects, fieldList, "V_MODEL", "MODEL"));
                        estimation.setVin(readFieldValue(rowObjects, fieldList, "V_VIN", "VIN", "V_VIN_NUM"));
                    } catch (Exception e) {
                        LOG.error(msgFlag + e.getMessage(), e);
                    }
                }
                case "AD1" -> {
                    // Inside an arrow-case block, break leaves the switch, so quiet mode skips the
                    // AD1 file without opening it.
                    if (quiet) break;
                    try (FileInputStream fis = new FileInputStream(fileForThis);
                         DBFReader reader = new DBFReader(fis);) {
                        int numberOfFields = reader.getFieldCount();
                        List<String> fieldList = new ArrayList<>();
                        for (int i = 0; i < numberOfFields; i++) {
                            DBFField field = reader.getField(i);
                            fieldList.add(field.getName().trim().toUpperCase());
                        }
                        Object rowObjects[] = reader.nextRecord(); // take the first record only
                        estimation.setFirstName(readFieldValue(rowObjects, fieldList, "INSD_FN", "FIRST_NAME"));
                        estimation.setLastName(readFieldValue(rowObjects, fieldList, "INSD_LN", "LAST_NAME"));
                        estimation.setInsuranceCompany(readFieldValue(rowObjects, fieldList, "INS_CO_NM", "INSURER"));
                        estimation.setOwnerFirstName(readFieldValue(rowObjects, fieldList, "OWNR_FN", "OWNER_FIRST"));
                        estimation.setOwnerLastName(readFieldValue(rowObjects, fieldList, "OWNR_LN", "OWNER_LAST"));
                        estimation.setClaimNum(readFieldValue(rowObjects, fieldList, "CLM_NO", "CLAIM_NO"));
                        estimation.setClaimCity(readFieldValue(rowObjects, fieldList, "CLM_CITY", "CITY"));
                        estimation.setClaimCountry(readFieldValue(rowObjects, fieldList, "CLM_CTRY", "COUNTRY"));
                    } catch (Exception e) {
                        LOG.error(msgFlag + e.getMessage(), e);
                    }
                }
            }
        }
        long elapsedMs = System.currentTimeMillis() - startedAt;
        // Reads slower than 250 ms are logged at info level so they show up; faster ones stay at
        // debug level.
        if (elapsedMs > 250L) {
            LOG.info("Processed estimate {} in {} ms using {} companion files.", uniqueFileName, elapsedMs, 
                    filesForThis == null ? 0 : filesForThis.size());
        } else {
            LOG.debug("Processed estimate {} in {} ms using {} companion files.", uniqueFileName, elapsedMs,
                    filesForThis == null ? 0 : filesForThis.size());
        }

        return estimation;
    }

    /**
     * Collects the line items as a non-task caller, so errors are logged.
     */
    public static Pair<List<LineItem>, String> collectLineItems(String pathFrom, Estimation estimation, String lineItemExt, String envExt) {
        return collectLineItemsQuietly(pathFrom, estimation, lineItemExt, envExt, false);
    }

    /**
     * Same as collectLineItemsWithFlags with fromLongTask set to false.
     */
    public static Pair<List<LineItem>, String> collectLineItemsQuietly(String pathFrom, Estimation estimation, String lineItemExt, String envExt, boolean fromTask) {
        return collectLineItemsWithFlags(pathFrom, estimation, lineItemExt, envExt, fromTask, false);
    }

    /**
     * Returns the line items, kept once per LINE_NO, together with the RO id found in the ENV file
     * ("" when none). Along the way it sets the shop name and file id on the Estimation and sends
     * an AD2 audit. When at least one orderable part exists, it publishes an EmsVehicleDto and an
     * EmsInfo into SearchState. Year, make and model must already be set, as readEstimate does.
     */
    public static Pair<List<LineItem>, String> collectLineItemsWithFlags(String pathFrom, Estimation estimation, String lineItemExt, String envExt, boolean fromTask, boolean fromLongTask) {
        String fileName = estimation.getFileName();
        String year = estimation.getYear();
        String makeDesc = estimation.getMake();
        String model = estimation.getModel();

        List<LineItem> liList = new ArrayList<>();
        List<LineItemRecord> lineItemRecords = new ArrayList<>();
        // Holds the LINE_NO values that have already produced a LineItem, so repeated rows are
        // skipped.
        Set<Integer> hasBeenStored = new HashSet<>();

        String roId = "";

        // Returns an empty list and "" without reading anything or sending an audit.
        if (StringUtils.isBlank(pathFrom) || StringUtils.isBlank(fileName) || StringUtils.isBlank(lineItemExt)) {
            if (!fromTask)
                LOG.error("Invalid parameters: path {}, fileName {}, ext {}", pathFrom, fileName, lineItemExt);
            return Pair.of(liList, roId);
        }

        try {

            String sourceFileName = fileName;
            List<PartsItemDto> partsItemList = new ArrayList<>();

            if (!fromTask)
                LOG.info("Processing file {} under {}", fileName, pathFrom);
            File fileList = new File(pathFrom);

            File[] listForFiles = fileList.listFiles();

            if (listForFiles == null || listForFiles.length == 0) {
                if (!fromTask)
                    LOG.error("directory {} is empty!", pathFrom);
                return Pair.of(liList, roId);
            }

            // The estimation's file name is upper case when it comes from readEstimate. The extra
            // toUpperCase makes sure the key matches the scan's keys.
            String uniqueFileName = fileName.substring(0, fileName.length() - 4);
            List<File> ownFiles = scanDirectory(fileList).getGroups().getOrDefault(uniqueFileName.toUpperCase(), Collections.emptyList());
            String rfCoNm = "";
            String rfAddr1 = "";
            int ad2Found = 0;
            String ad2Err = "";
            String ad2FileName = "";

            // First pass: only the AD2 files of this estimate's group are read, to capture the
            // shop name and address for the audit.
            for (File file : listForFiles) {
                if (file != null && file.isFile()) {
                    if (ownFiles.contains(file) && file.getName().toUpperCase().endsWith(".AD2")) { // The File ends with AD2
                        ad2Found = 1;
                        ad2FileName = file.getAbsolutePath();

                        try (FileInputStream fis = new FileInputStream(file);
                             DBFReader reader = new DBFReader(fis);) {
                            int numberOfFields = reader.getFieldCount();
                            List<String> fieldList = new ArrayList<>();
                            for (int i = 0; i < numberOfFields; i++) {
                                DBFField field = reader.getField(i);
                                fieldList.add(field.getName().trim().toUpperCase());
                            }
                            Object rowObjects[];
                            while ((rowObjects = reader.nextRecord()) != null) { // Loop through every single record
                                if (fieldList.contains("RF_CO_NM")) { // Shop Info: Name
                                    if (rowObjects[fieldList.lastIndexOf("RF_CO_NM")] != null) {
                                        rfCoNm = String.valueOf(rowObjects[fieldList.lastIndexOf("RF_CO_NM")]).trim();
                                    }
                                }
                                if (fieldList.contains("RF_ADDR1")) { // Shop Info: Address 1
                                    if (rowObjects[fieldList.lastIndexOf("RF_ADDR1")] != null) {
                                        rfAddr1 = String.valueOf(rowObjects[fieldList.lastIndexOf("RF_ADDR1")]).trim();
                                    }
                                }
                                // Stops at the first record with either value. The shop name is
                                // set even when only the address was found, in which case it is
                                // set to "".
                                if (StringUtils.isNotBlank(rfCoNm) || StringUtils.isNotBlank(rfAddr1)) {  // Shop Info is found, breaking out of the loop
                                    estimation.setShopName(rfCoNm);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // Keeps the error for the audit record. getMessage can be null, so
                            // toString is used as a fallback.
                            ad2Err = e.getMessage();
                            if(ad2Err == null) {
                                ad2Err = e.toString();
                            }
                        }
                    }
                }
            }

            // An audit is sent whether or not an AD2 file was found. With no AD2 file, its path is
            // sent as "".
            ClientAd2AuditDto ad2Audit = new ClientAd2AuditDto().setClientId(SearchState.shopId)
                    .setWorkstation(SearchState.vendorId).setEstimate(estimation.getFileName())
                    .setVin(estimation.getVin()).setAd2FileName(ad2Found != 0 ? ad2FileName : "")
                    .setRfCoNm(rfCoNm).setRfAddr1(rfAddr1).setError(ad2Err);

            boolean success = SearchState.matchService.saveAd2Audit(SearchState.shopId, SearchState.orgId, SearchState.vendorId, ad2Audit);

            // Unless offline mode is allowed, a failed audit stops processing: the user sees a
            // dialog, and the caller gets an empty list and "", with nothing published to
            // SearchState.
            if (!SearchState.allowOffline && !success) {
                JOptionPane.showMessageDialog(null, "A network error occurred while connecting to the server. " +
                        "Please check your internet connection and try again.");
                return Pair.of(liList, roId);
            }

            // Second pass over the whole directory listing, not only the group. Base name and
            // extension are compared ignoring case: lineItemExt files supply the line items, and
            // envExt files supply the RO and file ids.
            for (File file : listForFiles) {
                if (file != null && file.isFile()) {

                    String entireName = file.getName();
                    String uniqueFileName1 = entireName.substring(0, entireName.length() - 4);
                    String fileExt = entireName.substring(entireName.length() - 3);

                    if (uniqueFileName.equalsIgnoreCase(uniqueFileName1) && lineItemExt.equalsIgnoreCase(fileExt)) {

                        try (FileInputStream fis = new FileInputStream(file);
                             DBFReader reader = new DBFReader(fis);) {

                            int numberOfFields = reader.getFieldCount();
                            List<String> fieldList = new ArrayList<>();
                            for (int i = 0; i < numberOfFields; i++) {
                                DBFField field = reader.getField(i);

                                fieldList.add(field.getName().trim().toUpperCase());
                            }
                            Object rowObjects[];
                            while ((rowObjects = reader.nextRecord()) != null) {
                                LineItemRecord lineItemRecord = new LineItemRecord();
                                // LINE_NO, LINE_DESC, PART_TYPE, GLASS_FLAG, OEM_PARTNO,
                                // ALT_PARTNO, ACT_PRICE and PART_QTY are cast directly. The later
                                // columns are read only when present. A cast or index failure ends
                                // reading this file at the catch below.
                                lineItemRecord.setLineNo(((BigDecimal) rowObjects[fieldList.lastIndexOf("LINE_NO")]).intValue());
                                lineItemRecord.setLineDesc((String) rowObjects[fieldList.lastIndexOf("LINE_DESC")]);
                                lineItemRecord.setPartType((String) rowObjects[fieldList.lastIndexOf("PART_TYPE")]);
                                lineItemRecord.setGlassFlag((Boolean) rowObjects[fieldList.lastIndexOf("GLASS_FLAG")]);
                                lineItemRecord.setOemPartno((String) rowObjects[fieldList.lastIndexOf("OEM_PARTNO")]);
                                lineItemRecord.setAltPartno((String) rowObjects[fieldList.lastIndexOf("ALT_PARTNO")]);
                                lineItemRecord.setActPrice((BigDecimal) rowObjects[fieldList.lastIndexOf("ACT_PRICE")]);
                                lineItemRecord.setPartQty(((BigDecimal) rowObjects[fieldList.lastIndexOf("PART_QTY")]).intValue());
                                if (fieldList.contains("LINE_IND"))
                                    lineItemRecord.setLineInd((String) rowObjects[fieldList.lastIndexOf("LINE_IND")]);
                                if (fieldList.contains("LINE_REF"))
                                    lineItemRecord.setLineRef(((BigDecimal) rowObjects[fieldList.lastIndexOf("LINE_REF")]).intValue());
                                if (fieldList.contains("TRAN_CODE"))
                                    lineItemRecord.setTranCode((String) rowObjects[fieldList.lastIndexOf("TRAN_CODE")]);
                                if (fieldList.contains("DB_REF"))
                                    lineItemRecord.setDbRef((String) rowObjects[fieldList.lastIndexOf("DB_REF")]);
                                if (fieldList.contains("UNQ_SEQ"))
                                    lineItemRecord.setUnqSeq(((BigDecimal) rowObjects[fieldList.lastIndexOf("UNQ_SEQ")]).intValue());
                                if (fieldList.contains("WHO_PAYS"))
                                    lineItemRecord.setWhoPays((String) rowObjects[fieldList.lastIndexOf("WHO_PAYS")]);
                                if (fieldList.contains("MOD_LBR_TY"))
                                    lineItemRecord.setModLbrTy((String) rowObjects[fieldList.lastIndexOf("MOD_LBR_TY")]);
                                if (fieldList.contains("DB_HRS"))
                                    lineItemRecord.setDbHrs((BigDecimal) rowObjects[fieldList.lastIndexOf("DB_HRS")]);
                                if (fieldList.contains("MOD_LB_HRS"))
                                    lineItemRecord.setModLbHrs((BigDecimal) rowObjects[fieldList.lastIndexOf("MOD_LB_HRS")]);
                                if (fieldList.contains("LBR_OP"))
                                    lineItemRecord.setLbrOp((String) rowObjects[fieldList.lastIndexOf("LBR_OP")]);
                                // DBF character columns come back padded, so each text value on
                                // the record is trimmed before storing.
                                if (lineItemRecord.getLineInd() != null)
                                    lineItemRecord.setLineInd(lineItemRecord.getLineInd().trim());
                                if (lineItemRecord.getTranCode() != null)
                                    lineItemRecord.setTranCode(lineItemRecord.getTranCode().trim());
                                if (lineItemRecord.getDbRef() != null)
                                    lineItemRecord.setDbRef(lineItemRecord.getDbRef().trim());
                                if (lineItemRecord.getWhoPays() != null)
                                    lineItemRecord.setWhoPays(lineItemRecord.getWhoPays().trim());
                                if (lineItemRecord.getLineDesc() != null)
                                    lineItemRecord.setLineDesc(lineItemRecord.getLineDesc().trim());
                                if (lineItemRecord.getPartType() != null)
                                    lineItemRecord.setPartType(lineItemRecord.getPartType().trim());
                                if (lineItemRecord.getOemPartno() != null)
                                    lineItemRecord.setOemPartno(lineItemRecord.getOemPartno().trim());
                                if (lineItemRecord.getAltCoId() != null)
                                    lineItemRecord.setAltCoId(lineItemRecord.getAltCoId().trim());
                                if (lineItemRecord.getAltPartno() != null)
                                    lineItemRecord.setAltPartno(lineItemRecord.getAltPartno().trim());
                                if (lineItemRecord.getAltPartm() != null)
                                    lineItemRecord.setAltPartm(lineItemRecord.getAltPartm().trim());
                                if (lineItemRecord.getModLbrTy() != null)
                                    lineItemRecord.setModLbrTy(lineItemRecord.getModLbrTy().trim());
                                if (lineItemRecord.getLbrOp() != null)
                                    lineItemRecord.setLbrOp(lineItemRecord.getLbrOp().trim());
                                if (lineItemRecord.getBettType() != null)
                                    lineItemRecord.setBettType(lineItemRecord.getBettType().trim());

                                // The record is added before the duplicate check, so
                                // lineItemRecords keeps every row, while liList gets only the
                                // first row for each LINE_NO.
                                lineItemRecords.add(lineItemRecord);

                                LineItem li = new LineItem();
                                Integer lineNum = ((BigDecimal) rowObjects[fieldList.lastIndexOf("LINE_NO")]).intValue();
                                // Rows with LINE_NO values 3, 3 and 4 yield LineItems for 3 and 4
                                // only.
                                if (hasBeenStored.contains(lineNum))
                                    continue; // remove duplicate line items
                                hasBeenStored.add(lineNum);
                                li.setLineNum(lineNum);
                                if (fieldList.contains("LINE_IND") && rowObjects[fieldList.lastIndexOf("LINE_IND")] != null)
                                    li.setLineInd((String) rowObjects[fieldList.lastIndexOf("LINE_IND")]);
                                li.setQty((((BigDecimal) rowObjects[fieldList.lastIndexOf("PART_QTY")]).intValue()));
                                // The raw part-type code is mapped through PartsTypeHelper and is
                                // also kept as the type name for the parts DTO.
                                li.setPartsType(PartsTypeHelper.getByType((String) rowObjects[fieldList.lastIndexOf("PART_TYPE")]));
                                li.setPartsTypeName((String) rowObjects[fieldList.lastIndexOf("PART_TYPE")]);
                                li.setDescription((String) rowObjects[fieldList.lastIndexOf("LINE_DESC")]);
                                li.setPartsNum((String) rowObjects[fieldList.lastIndexOf("OEM_PARTNO")]);
                                li.setAltPartsNum((String) rowObjects[fieldList.lastIndexOf("ALT_PARTNO")]);
                                li.setIsGlass((Boolean) rowObjects[fieldList.lastIndexOf("GLASS_FLAG")]);
                                li.setAmount(((BigDecimal) rowObjects[fieldList.lastIndexOf("ACT_PRICE")]).doubleValue());

                                liList.add(li);

                                // A line is an orderable part only when its OEM number is not
                                // blank and, trimmed and upper-cased, is not in
                                // Global.EXCLUDE_PARTS.
                                if (StringUtils.isNotBlank(li.getPartsNum()) && !Global.EXCLUDE_PARTS.contains(li.getPartsNum().trim().toUpperCase())) {

                                    String partNum = li.getPartsNum().trim();
                                    String altPartNum = StringUtils.isNotBlank(li.getAltPartsNum()) ? li.getAltPartsNum().trim() : "";
                                    // The alternate number is cleared when it equals the part
                                    // number ignoring case, or when it is excluded. Part "ABC1"
                                    // with alternate "abc1" gives an alternate of "".
                                    altPartNum = partNum.equalsIgnoreCase(altPartNum) ? "" : !Global.EXCLUDE_PARTS.contains(altPartNum.toUpperCase()) ? altPartNum : "";

                                    PartsItemDto partsItemDto = new PartsItemDto().setLineNumber(li.getLineNum())
                                            .setDesc(PartsUtils.cleanDescription(li.getDescription()))
                                            .setPartsNum(partNum)
                                            .setAltPartsNum(altPartNum)
                                            .setType(li.getPartsTypeName())
                                            .setPrice(li.getAmount());

                                    partsItemList.add(partsItemDto);

                                }
                            }

                        } catch (Exception e) {
                            if (!fromTask)
                                LOG.error(e.getMessage(), e);
                        }

                    } else if (uniqueFileName.equalsIgnoreCase(uniqueFileName1) && envExt.equalsIgnoreCase(fileExt)) {

                        try (FileInputStream fis = new FileInputStream(file);
                             DBFReader reader = new DBFReader(fis);) {
                            int numberOfFields = reader.getFieldCount();
                            List<String> fieldList = new ArrayList<>();
                            for (int i = 0; i < numberOfFields; i++) {
                                DBFField field = reader.getField(i);

                                fieldList.add(field.getName().trim().toUpperCase());
                            }
                            Object rowObjects[];
                            while ((rowObjects = reader.nextRecord()) != null) {
                                // Every ENV record is examined, so a later non-blank RO_ID other
                                // than "0" replaces an earlier one.
                                String tempRoId = (String) rowObjects[fieldList.lastIndexOf("RO_ID")];
                                if (StringUtils.isNotBlank(tempRoId) && !tempRoId.equals("0")) {
                                    roId = tempRoId;
                                }
                                // UNQFILE_ID takes priority, and ESTFILE_ID is the fallback. If
                                // both are blank, the file id read by readEstimate is kept.
                                String tempUnqId = (String) rowObjects[fieldList.lastIndexOf("UNQFILE_ID")];
                                if (StringUtils.isNotBlank(tempUnqId)) {
                                    estimation.setFileId(tempUnqId);
                                } else {
                                    tempUnqId = (String) rowObjects[fieldList.lastIndexOf("ESTFILE_ID")];
                                    if (StringUtils.isNotBlank(tempUnqId)) {
                                        estimation.setFileId(tempUnqId);
                                    }
                                }
                            }

                        } catch (Exception e) {
                            if (!fromTask)
                                LOG.error(e.getMessage(), e);
                        }
                    }
                }
            }


            // The DTOs are built and published only when at least one orderable part was found.
            if (!partsItemList.isEmpty()) {

                try {
                    // Adding 500 ms before truncating rounds to the nearest second: 12:00:00.600
                    // becomes 12:00:01 and 12:00:00.400 becomes 12:00:00. The result is then
                    // expressed as a UTC local time.
                    LocalDateTime createDate = estimation.getFileDate().toInstant().plusMillis(500)
                            .truncatedTo(ChronoUnit.SECONDS)
                            .atZone(ZoneId.of("UTC"))
                            .toLocalDateTime();

                    EmsVehicleDto emsVehicleDto = new EmsVehicleDto().setFileName(estimation.getFileName())
                            .setYear(StringUtils.trim(year))
                            .setMake(StringUtils.trim(makeDesc))
                            .setModel(StringUtils.trim(model))
                            .setVin(estimation.getVin())
                            .setInsurer(estimation.getInsuranceCompany())
                            .setClaimNumber(estimation.getClaimNum())
                            .setShopName(estimation.getShopName())
                            .setPartsItemList(partsItemList)
                            .setEmsDate(createDate);
                    LOG.info("Setting VIN in EmsVehicleDto: {}", emsVehicleDto.getVin());

                    EmsInfo emsInfo = new EmsInfo().setFileId(estimation.getFileId()).setVin(estimation.getVin())
                            .setInsurance(estimation.getInsuranceCompany())
                            .setClaimNo(estimation.getClaimNum()).setClaimCity(estimation.getClaimCity())
                            .setClaimCountry(estimation.getClaimCountry()).setLineItems(lineItemRecords).setFileDate(createDate);

                    emsVehicleDto.setFromTask(fromTask);
                    // Entries are keyed by pathFrom concatenated with the file name, so processing
                    // the same estimate again replaces its earlier entries.
                    SearchState.vehicleDtos.put(pathFrom + sourceFileName, emsVehicleDto);
                    SearchState.emsInfos.put(pathFrom + sourceFileName, emsInfo);

                } catch (Exception e) {
                    // A failure here, such as a missing file date, is logged, and neither
                    // SearchState map is updated.
                    if (!fromTask)
                        LOG.error(e.getMessage(), e);
                }

            }

        } catch (Exception e) {
            if (!fromTask)
                LOG.error(e.getMessage(), e);
        }

        return Pair.of(liList, roId);
    }

    /**
     * Copies every file of the estimate's group into each target directory. LIN files are
     * rewritten unless fromLongTask is set, ENV files are rewritten every time, and AD1 files have
     * their private fields blanked when privacy removal is enabled. It returns false on bad
     * parameters, an empty group, a failed LIN or ENV rewrite or copy, or an exception during
     * plain copying. Targets written before a failure keep what they received.
     */
    public static boolean distributeEstimateFiles(String pathFrom, List<String> listTo, Estimation estimation, boolean fromLongTask, Map<Integer, LineItem> processedLineItems) {

        String fixMcMode = SearchState.fixMcMode;
        String fileName = estimation.getFileName();

        if (StringUtils.isBlank(pathFrom) || listTo.isEmpty() || StringUtils.isBlank(fileName)) {
            LOG.error("invalid parameter: pathFrom {}, targets {}, file {}", pathFrom, String.join(" ## ", listTo), fileName);
            return false;
        }


        try {

            String uniqueFileName = fileName.substring(0, fileName.length() - 4);

            LOG.info("push files from {} to {} for EMS {}", pathFrom, String.join(" ## ", listTo), uniqueFileName);

            // The group comes from a fresh scan of pathFrom, using the same key rules as
            // loadEnvFilesSince.
            List<File> listOfFiles = scanDirectory(new File(pathFrom)).getGroups().getOrDefault(uniqueFileName.toUpperCase(), Collections.emptyList());

            if (listOfFiles.isEmpty()) {
                LOG.error("No matching files found in {}", pathFrom);
                return false;
            }


            // hasBeenStored is shared by every LIN file in the group, so a LINE_NO written from
            // one LIN is dropped from any later one. copiedLowerNames records the sources already
            // delivered in rewritten form, so the plain-copy loop skips them.
            HashSet<Integer> hasBeenStored = new HashSet<>();
            java.util.Set<String> copiedLowerNames = new java.util.HashSet<>();
            for (File file : listOfFiles) {

                String entireName = file.getName();
                String uniqueFileName1 = entireName.substring(0, entireName.length() - 4);
                String fileExt = entireName.substring(entireName.length() - 3);

                // With fromLongTask set, LIN files are not rewritten here and are copied unchanged
                // by the second loop.
                if (!fromLongTask && fileExt.equalsIgnoreCase("LIN")) {
                    File processedLin = writeProcessedLin(file, uniqueFileName1, hasBeenStored, processedLineItems);
                    if (processedLin == null) {
                        LOG.error("Failed to process LIN file locally");
                        return false;
                    }
                    try {
                        // Output is named with the source base name plus ".LIN", written in upper
                        // case, whatever the source extension's case.
                        if (!copyToTargets(processedLin, listTo, uniqueFileName1, ".LIN")) {
                            LOG.error("Failed to copy processed LIN file to targets");
                            return false;
                        }
                    } finally {
                        // The temp file is removed whether or not the copy succeeded. A failed
                        // delete is only logged, because the file was also marked for deletion on
                        // exit.
                        if (!processedLin.delete()) {
                            LOG.warn("Failed to delete temporary file: {}", processedLin.getAbsolutePath());
                        }
                    }
                    copiedLowerNames.add(file.getName().toLowerCase());

                } else if (fileExt.equalsIgnoreCase("ENV")) {
                    LOG.info("RO: {} , NewRO: {}", estimation.getRoId(), estimation.getNewRoId());
                    // ENV files are rewritten with the new RO id, the file id and any EST_SYSTEM
                    // fix mode before they are copied.
                    File processedEnv = writeProcessedEnv(file, uniqueFileName1, estimation, fixMcMode);
                    if (processedEnv == null) {
                        LOG.error("Failed to process ENV file locally");
                        return false;
                    }
                    try {
                        if (!copyToTargets(processedEnv, listTo, uniqueFileName1, ".ENV")) {
                            LOG.error("Failed to copy processed ENV file to targets");
                            return false;
                        }
                    } finally {
                        if (!processedEnv.delete()) {
                            LOG.warn("Failed to delete temporary file: {}", processedEnv.getAbsolutePath());
                        }
                    }
                    copiedLowerNames.add(file.getName().toLowerCase());

                } else if (fileExt.equalsIgnoreCase("AD1") && ClientHelper.isIfRemovePrivacy() && SearchState.removePrivacy) {
                    File processedAd1 = blankAd1PrivateFields(file, uniqueFileName1);
                    boolean ad1Handled = false;
                    if (processedAd1 != null) {
                        try {
                            if (!copyToTargets(processedAd1, listTo, uniqueFileName1, ".AD1")) {
                                LOG.error("Failed to copy processed AD1 file to targets");
                            } else {
                                ad1Handled = true;
                            }
                        } finally {
                            if (!processedAd1.delete()) {
                                LOG.warn("Failed to delete temporary file: {}", processedAd1.getAbsolutePath());
                            }
                        }
                    } else {
                        LOG.error("Failed to process AD1 file locally");
                    }
                    // An AD1 failure is not fatal. Because the name is not recorded, the second
                    // loop copies the original file unchanged.
                    if (ad1Handled) {
                        copiedLowerNames.add(file.getName().toLowerCase());
                    } else {
                        LOG.warn("AD1 processing failed, falling back to original file copy.");
                    }
                }
            }

            // Every file not delivered in rewritten form is copied under its own name to each
            // target, and the target's modification time is set to now.
            for (File file : listOfFiles) {
                if (!copiedLowerNames.contains(file.getName().toLowerCase())) {
                    for (String to : listTo) {
                        Path targetPath = Paths.get(to, file.getName());
                        // An IOException here propagates to the catch below, which makes the
                        // method return false.
                        Files.copy(Paths.get(file.getAbsolutePath()), targetPath, StandardCopyOption.REPLACE_EXISTING);
                        targetPath.toFile().setLastModified(System.currentTimeMillis());
                    }
                }
            }


        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Writes a temp copy of a LIN file with the user's changes applied by LINE_NO, keeping only
     * the first row for each LINE_NO seen so far in visitedLineNos, which is the caller's set and
     * is mutated here. Returns the temp file, or null on any failure.
     */
    private static File writeProcessedLin(File file, String baseName, Set<Integer> visitedLineNos, Map<Integer, LineItem> processedLineItems) {
        try (FileInputStream fis = new FileInputStream(file);
             DBFReader reader = new DBFReader(fis)) {
            int numberOfFields = reader.getFieldCount();
            DBFField[] orignalFields = new DBFField[numberOfFields];
            List<String> fieldList = new ArrayList<>();
            List<Object[]> fileData = new ArrayList<>();

            for (int i = 0; i < numberOfFields; i++) {
                DBFField field = reader.getField(i);
                orignalFields[i] = field;
                fieldList.add(field.getName().toUpperCase());
            }
            Object rowObjects[];
            while ((rowObjects = reader.nextRecord()) != null) {
                int lineNo = ((BigDecimal) rowObjects[fieldList.lastIndexOf("LINE_NO")]).intValue();
                if (visitedLineNos.contains(lineNo)) {
                    continue;
                }
                visitedLineNos.add(lineNo);

                if (processedLineItems.containsKey(lineNo)) {
                    LineItem item = processedLineItems.get(lineNo);
                    // For Include, the edited type, description, part numbers, discounted price
                    // and quantity replace the row's values, with the quantity written as a
                    // BigDecimal for the numeric column. Not_To_Order only swaps the part type for
                    // the removed marker. Rows with any other action, or not in the map, are
                    // written unchanged.
                    if (item.getAction().equals(ProcessType.Include)) {
                        rowObjects[fieldList.lastIndexOf("PART_TYPE")] = item.getPartsType().getType();
                        rowObjects[fieldList.lastIndexOf("LINE_DESC")] = item.getDescription();
                        rowObjects[fieldList.lastIndexOf("OEM_PARTNO")] = item.getPartsNum();
                        rowObjects[fieldList.lastIndexOf("ALT_PARTNO")] = item.getAltPartsNum();
                        rowObjects[fieldList.lastIndexOf("ACT_PRICE")] = item.getAmtAfterDisc();
                        rowObjects[fieldList.lastIndexOf("PART_QTY")] = BigDecimal.valueOf(item.getQty().intValue());
                    } else if (item.getAction().equals(ProcessType.Not_To_Order)) {
                        rowObjects[fieldList.lastIndexOf("PART_TYPE")] = PartsTypeHelper.getMarkRemovedType();
                    }
                }
                fileData.add(rowObjects);
            }

            return writeDbfTemp(baseName, orignalFields, fileData, ".LIN");
        } catch (Exception e) {
            LOG.error("Failed to process LIN file locally: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Writes a temp copy of an ENV file with the new RO id, the replacement ESTFILE_ID and, when
     * enabled, the EST_SYSTEM fix mode applied to each record. Returns null on any failure.
     */
    private static File writeProcessedEnv(File file, String baseName, Estimation estimation, String fixMcMode) {
        try (FileInputStream fis = new FileInputStream(file);
             DBFReader reader = new DBFReader(fis)) {
            int numberOfFields = reader.getFieldCount();
            DBFField[] orignalFields = new DBFField[numberOfFields];
            List<String> fieldList = new ArrayList<>();
            List<Object[]> fileData = new ArrayList<>();

            for (int i = 0; i < numberOfFields; i++) {
                DBFField field = reader.getField(i);
                orignalFields[i] = field;
                fieldList.add(field.getName().toUpperCase());
            }
            Object rowObjects[];
            while ((rowObjects = reader.nextRecord()) != null) {
                // RO_ID is overwritten in each record with the new RO id, even when it equals the
                // old one.
                rowObjects[fieldList.lastIndexOf("RO_ID")] = estimation.getNewRoId();
                // ESTFILE_ID is replaced only when a non-blank new id exists and differs from the
                // current one.
                boolean estFileIdChanged = StringUtils.isNotBlank(estimation.getNewFileId())
                        && !java.util.Objects.equals(estimation.getFileId(), estimation.getNewFileId());
                if (fieldList.contains("ESTFILE_ID") && estFileIdChanged) {
                    LOG.info("ESTFILE_ID changed from {} to {}, replacing in ENV file",
                            estimation.getFileId(), estimation.getNewFileId());
                    rowObjects[fieldList.lastIndexOf("ESTFILE_ID")] = estimation.getNewFileId();
                }

                // String.valueOf turns a null value into "null", which fails the "M" test below,
                // so no fix mode applies to that record.
                String estSystem = String.valueOf(rowObjects[fieldList.lastIndexOf("EST_SYSTEM")]);

                // Fix modes apply only when the feature is enabled, a mode other than "0" is set
                // and the record's EST_SYSTEM is "M", ignoring case.
                if (SearchState.fixMcEnabled && StringUtils.isNotBlank(fixMcMode) && !fixMcMode.equals("0")
                        && StringUtils.isNotBlank(estSystem) && estSystem.equalsIgnoreCase("M")) {
                    // Mode 2 copies ESTFILE_ID after the replacement above, so the new id is used.
                    // Modes 4 to 6 write the upper-case file name with its extension (for example
                    // "AB12.ENV"), overriding any new id. Modes 1, 3, 5 and 6 set EST_SYSTEM to
                    // "C". Any other mode value leaves the record unchanged.
                    switch (fixMcMode) {
                        case "1" -> rowObjects[fieldList.lastIndexOf("EST_SYSTEM")] = "C";
                        case "2" -> {
                            String unqId = Objects.toString(rowObjects[fieldList.lastIndexOf("UNQFILE_ID")], "");
                            if (StringUtils.isBlank(unqId)) {
                                rowObjects[fieldList.lastIndexOf("UNQFILE_ID")] = rowObjects[fieldList.lastIndexOf("ESTFILE_ID")];
                            }
                        }
                        case "3" -> {
                            rowObjects[fieldList.lastIndexOf("EST_SYSTEM")] = "C";
                            String unqId = Objects.toString(rowObjects[fieldList.lastIndexOf("UNQFILE_ID")], "");
                            if (StringUtils.isBlank(unqId)) {
                                rowObjects[fieldList.lastIndexOf("UNQFILE_ID")] = rowObjects[fieldList.lastIndexOf("ESTFILE_ID")];
                            }
                        }
                        case "4" -> rowObjects[fieldList.lastIndexOf("ESTFILE_ID")] = estimation.getFileName();
                        case "5" -> {
                            rowObjects[fieldList.lastIndexOf("EST_SYSTEM")] = "C";
                            rowObjects[fieldList.lastIndexOf("ESTFILE_ID")] = estimation.getFileName();
                        }
                        case "6" -> {
                            rowObjects[fieldList.lastIndexOf("EST_SYSTEM")] = "C";
                            rowObjects[fieldList.lastIndexOf("ESTFILE_ID")] = estimation.getFileName();
                            rowObjects[fieldList.lastIndexOf("UNQFILE_ID")] = estimation.getFileName();
                        }
                    }
                }
                fileData.add(rowObjects);
            }

            return writeDbfTemp(baseName, orignalFields, fileData, ".ENV");
        } catch (Exception e) {
            LOG.error("Failed to process ENV file locally: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Writes the records to a temp file using the original field definitions, so each value must
     * fit its column's type and length. createTempFile requires a prefix of at least three
     * characters, so a one-character base name makes it throw and this returns null. Closing the
     * writer in try-with-resources completes the file before it is returned.
     */
    private static File writeDbfTemp(String baseName, DBFField[] orignalFields, List<Object[]> fileData, String extension) {
        String dbfExt = extension.startsWith(".") ? extension : "." + extension;

        try {
            File tempFile = File.createTempFile(baseName + "_", dbfExt);
            // Marked for deletion on exit as a backstop; callers also delete the file explicitly
            // after copying.
            tempFile.deleteOnExit();

            try (DBFWriter writer = new DBFWriter(new FileOutputStream(tempFile))) {
                writer.setFields(orignalFields);
                fileData.forEach(writer::addRecord);
            }
            tempFile.setLastModified(System.currentTimeMillis());

            LOG.debug("Created temporary file: {}", tempFile.getAbsolutePath());
            return tempFile;
        } catch (Exception e) {
            LOG.error("Failed to create temporary file: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Copies the file under baseFileName plus expectedExt into each target, replacing existing
     * files. It stops at the first failing target and returns false, and earlier targets keep
     * their copies.
     */
    private static boolean copyToTargets(File sourceFile, List<String> targets, String baseFileName, String expectedExt) {
        String outputName = baseFileName + expectedExt;
        for (String to : targets) {
            try {
                Path targetPath = Paths.get(to, outputName);
                Files.copy(Paths.get(sourceFile.getAbsolutePath()),
                        targetPath,
                        StandardCopyOption.REPLACE_EXISTING);
                // Gives the target the copy time as its modification time, not the temp file's
                // time.
                targetPath.toFile().setLastModified(System.currentTimeMillis());
            } catch (Exception e) {
                LOG.error("Failed to copy file {} to {}: {}", outputName, to, e.getMessage(), e);
                return false;
            }
        }
        return true;
    }

    /**
     * Copies one estimate's group into a single directory. The ENV file is rewritten only when the
     * RO id or the file id has changed, and every other file is copied as is. Returns false on
     * blank parameters, an empty source directory, a failed ENV rewrite or an I/O error. A
     * non-empty directory with no matching group returns true after copying nothing.
     */
    public static boolean copyFilesToDirectory(String pathFrom, String pathTo, Estimation estimation) {
        String fileName = estimation.getFileName();

        if (StringUtils.isBlank(pathFrom) || StringUtils.isBlank(pathTo) || StringUtils.isBlank(fileName)) {
            LOG.error("invalid parameter: pathFrom {}, pathTo {}, file {}", pathFrom, pathTo, fileName);
            return false;
        }

        try {
            String uniqueFileName = fileName.substring(0, fileName.length() - 4);

            LOG.info("push files from {} to {} for EMS {}", pathFrom, pathTo, uniqueFileName);

            File fileList = new File(pathFrom);

            File[] listOfFiles = fileList.listFiles();
            // contains compares File objects by path. The listing and the scan both derive from
            // the same directory File, so their paths match.
            List<File> ownFiles = scanDirectory(fileList).getGroups().getOrDefault(uniqueFileName.toUpperCase(), Collections.emptyList());
            if (listOfFiles != null && listOfFiles.length != 0) {
                for (File file : listOfFiles) {
                    if (file != null && file.isFile()) {
                        String entireName = file.getName();
                        String uniqueFileName1 = entireName.substring(0, entireName.length() - 4);
                        if (ownFiles.contains(file)) {
                            String fileExt = entireName.substring(entireName.length() - 3);

                            // Objects.equals is null-safe, so both ids being null counts as
                            // unchanged.
                            boolean roIdChanged = !java.util.Objects.equals(estimation.getRoId(), estimation.getNewRoId());
                            boolean estFileIdChanged = StringUtils.isNotBlank(estimation.getNewFileId())
                                    && !java.util.Objects.equals(estimation.getFileId(), estimation.getNewFileId());

                            if (fileExt.equalsIgnoreCase("ENV") && (roIdChanged || estFileIdChanged)) {
                                LOG.info("RO changed: {} ({}->{}), EstFileId changed: {} ({}->{})",
                                        roIdChanged, estimation.getRoId(), estimation.getNewRoId(),
                                        estFileIdChanged, estimation.getFileId(), estimation.getNewFileId());
                                File tempFile = writeEnvWithNewIds(file, uniqueFileName1, estimation);
                                if (tempFile == null) {
                                    LOG.error("Failed to process ENV file locally");
                                    return false;
                                }
                                try {
                                    String outputFileName = uniqueFileName1 + ".ENV";
                                    Path targetPath = Paths.get(pathTo, outputFileName);
                                    Files.copy(Paths.get(tempFile.getAbsolutePath()),
                                            targetPath,
                                            StandardCopyOption.REPLACE_EXISTING);
                                    targetPath.toFile().setLastModified(System.currentTimeMillis());
                                } finally {
                                    if (!tempFile.delete()) {
                                        LOG.warn("Failed to delete temporary file: {}", tempFile.getAbsolutePath());
                                    }
                                }
                            } else {
                                // A plain copy with no modification-time reset, unlike the
                                // rewritten ENV above.
                                Files.copy(Paths.get(file.getAbsolutePath()),
                                        Paths.get(pathTo, file.getName()),
                                        StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    }
                }
            } else {
                LOG.error("{} is empty", pathFrom);
                return false;
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Applies the same RO_ID and ESTFILE_ID replacement as writeProcessedEnv, without any
     * EST_SYSTEM fix modes, and returns the temp file or null.
     */
    private static File writeEnvWithNewIds(File file, String baseName, Estimation estimation) {
        try (FileInputStream fis = new FileInputStream(file);
             DBFReader reader = new DBFReader(fis)) {
            int numberOfFields = reader.getFieldCount();
            DBFField[] orignalFields = new DBFField[numberOfFields];
            List<String> fieldList = new ArrayList<>();
            List<Object[]> fileData = new ArrayList<>();

            for (int i = 0; i < numberOfFields; i++) {
                DBFField field = reader.getField(i);
                orignalFields[i] = field;
                fieldList.add(field.getName().toUpperCase());
            }
            Object rowObjects[];
            while ((rowObjects = reader.nextRecord()) != null) {
                rowObjects[fieldList.lastIndexOf("RO_ID")] = estimation.getNewRoId();
                boolean estFileIdChanged = StringUtils.isNotBlank(estimation.getNewFileId())
                        && !java.util.Objects.equals(estimation.getFileId(), estimation.getNewFileId());
                if (fieldList.contains("ESTFILE_ID") && estFileIdChanged) {
                    LOG.info("ESTFILE_ID changed from {} to {}, replacing in ENV file",
                            estimation.getFileId(), estimation.getNewFileId());
                    rowObjects[fieldList.lastIndexOf("ESTFILE_ID")] = estimation.getNewFileId();
                }
                fileData.add(rowObjects);
            }

            return writeDbfTemp(baseName, orignalFields, fileData, ".ENV");
        } catch (Exception e) {
            LOG.error("Failed to process ENV file locally: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns the file named baseName.ext in dirPath when it exists, otherwise null; the case of
     * the name is used as given.
     */
    private static File findFileWithExtension(String dirPath, String baseName, String ext) {
        File f = new File(dirPath, baseName + "." + ext);
        return f.exists() ? f : null;
    }

    /**
     * Blanks private character fields by editing the raw dBase bytes, so the header, field layout
     * and record sizes stay byte-for-byte identical and only the chosen values become spaces.
     * Returns a temp copy, or null when the data is too short or any step fails.
     */
    private static File blankAd1PrivateFields(File file, String baseName) {
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            if (data.length < 32) {
                LOG.error("AD1 file too short to be a valid DBF: {}", file.getName());
                return null;
            }
            // The dBase header stores the record count in bytes 4 to 7 and the header and record
            // sizes in bytes 8 to 11, all little-endian. Bytes 4 to 7 of 0x2C, 0x01, 0, 0 give 300
            // records.
            int numRecords = (data[4] & 0xFF) | ((data[5] & 0xFF) << 8) | ((data[6] & 0xFF) << 16) | ((data[7] & 0xFF) << 24);
            int headerSize = (data[8] & 0xFF) | ((data[9] & 0xFF) << 8);
            int recordSize = (data[10] & 0xFF) | ((data[11] & 0xFF) << 8);
            List<int[]> targetFields = new ArrayList<>();
            // Starts at 1 because each record begins with a one-byte deletion flag before its
            // first field.
            int recOffset = 1;
            int descOffset = 32;
            // Field descriptors are 32 bytes each from offset 32 and end at a 0x0D byte or at the
            // header size.
            while (descOffset < headerSize && data[descOffset] != 0x0D) {
                int nameEnd = 0;
                // A field name occupies up to 11 bytes and ends at the first NUL byte.
                while (nameEnd < 11 && data[descOffset + nameEnd] != 0) {
                    nameEnd++;
                }
                String name = new String(data, descOffset, nameEnd).trim();
                char type = (char) data[descOffset + 11];
                int len = data[descOffset + 16] & 0xFF;
                // Only character fields whose names appear in SearchState.ad1PrivateFields,
                // ignoring case, are blanked. A null list blanks nothing, and the copy matches the
                // original.
                if (type == 'C' && SearchState.ad1PrivateFields != null && SearchState.ad1PrivateFields.stream().anyMatch(name::equalsIgnoreCase)) {
                    targetFields.add(new int[]{recOffset, len});
                }
                // Each field advances the offset, blanked or not. With NAME of length 20 then CITY
                // of length 15, CITY starts at byte 21 of each record.
                recOffset += len;
                descOffset += 32;
            }
            for (int i = 0; i < numRecords; i++) {
                int rs = headerSize + i * recordSize;
                // A record that would run past the end of the data stops blanking, and later
                // records are left as read.
                if (rs + recordSize > data.length) {
                    break;
                }
                for (int[] tf : targetFields) {
                    int start = rs + tf[0];
                    // Overwrites the value with spaces of the same length, as a blank dBase
                    // character field is stored.
                    Arrays.fill(data, start, start + tf[1], (byte) ' ');
                }
            }
            File tempFile = File.createTempFile(baseName + "_", ".AD1");
            tempFile.deleteOnExit();
            Files.write(tempFile.toPath(), data);
            tempFile.setLastModified(System.currentTimeMillis());
            LOG.debug("Created processed AD1 temp file: {}", tempFile.getAbsolutePath());
            return tempFile;
        } catch (Exception e) {
            LOG.error("Failed to process AD1 file locally: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns the trimmed text of the first candidate column that exists and holds a non-null
     * value, or null when none does or when either input is null.
     */
    private static String readFieldValue(Object[] rowObjects, List<String> fieldList, String... candidates) {
        if (rowObjects == null || fieldList == null) {
            return null;
        }
        for (String candidate : candidates) {
            // Candidates are upper-cased to match the upper-cased field list. indexOf picks the
            // first column with that name, where other reads in this class use lastIndexOf.
            int idx = fieldList.indexOf(candidate.toUpperCase());
            if (idx >= 0 && idx < rowObjects.length && rowObjects[idx] != null) {
                return rowObjects[idx].toString().trim();
            }
        }
        return null;
    }

    /**
     * Lists file names, not full paths, so files with the same name in different runs cannot be
     * told apart from this result alone.
     */
    public record CleanupResult(List<String> deletedFiles, List<String> failedFiles) {
        public static CleanupResult empty() {
            return new CleanupResult(Collections.emptyList(), Collections.emptyList());
        }
    }

    /**
     * files holds only the ENV files. groups maps each ENV key to that estimate's files, including
     * the ENV itself and any lettered companions, and files in no group appear in neither.
     */
    private record ScanResult(List<File> files, Map<String, List<File>> groups) {
        public List<File> getFiles() {
            return files;
        }

        public Map<String, List<File>> getGroups() {
            return groups;
        }
    }
}
