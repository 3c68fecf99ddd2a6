/*
 * Decides once a day whether to show a remote HTML message, and opens a MessageDialog when it
 * should. start computes the delay to the configured time of day on a single-thread scheduler, and
 * each run checks and then reschedules itself for the next day. A check applies the start and end
 * dates and downloads only the first bytes of the page with a Range request. It then reads the
 * timestamp and title meta tags and compares the timestamp with a stop time kept in Preferences.
 * The dialog is built and shown on the Swing event thread, replacing one still open, and opens and
 * clicks are reported to SearchState.matchService.
 */
package com.velmerix.gui.message;

import com.velmerix.AppUtils;
import com.velmerix.SearchState;
import com.velmerix.client.MessageClickRequest;
import com.velmerix.client.MessageOpenRequest;
import com.velmerix.client.MessageSettings;
import com.velmerix.gui.dialogs.EmsSettingsDialog;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduler service for checking and displaying remote messages.
 * Implements a daily schedule with HTTP Range requests to check for updates.
 */
public class MessageScheduler {
    private static final Logger log = LoggerFactory.getLogger(MessageScheduler.class);

    /**
     * These defaults are overwritten by the settings values in the constructor.
     */
    private int scheduledHour = 13;
    private int scheduledMinute = 0;
    private int scheduledSecond = 0;
    /**
     * Number of bytes requested from the start of the page; the meta tags must fall within it to
     * be found.
     */
    private int contentRange = 1024;

    /**
     * One worker thread runs all delayed tasks; the immediate check that start can trigger runs on
     * the caller's thread instead.
     */
    private final ScheduledExecutorService scheduler;
    private final Frame parentFrame;
    private final MessageSettings settings;
    private final MessageDialog.DialogListener listener;
    private final Preferences preferences;

    /**
     * Last dialog shown by this scheduler; assigned on the Swing event thread, and disposed before
     * a replacement is created or on shutdown.
     */
    private MessageDialog dialog;

    public MessageScheduler(Frame parentFrame,
                            MessageSettings messageSettings,
                            Preferences preferences,
                            MessageDialog.DialogListener listener) {
        this.scheduler = Executors.newScheduledThreadPool(1);
        this.parentFrame = parentFrame;
        this.settings = messageSettings;
        this.preferences = preferences;
        this.listener = listener;

        scheduledHour = messageSettings.getScheduledHour();
        scheduledMinute = messageSettings.getScheduledMinute();
        scheduledSecond = messageSettings.getScheduledSecond();
        contentRange = messageSettings.getContentRange();
        startDate = messageSettings.getStartDate();
        endDate = messageSettings.getEndDate();
    }

    /**
     * Dates as yyyy-MM-dd strings, compared lexicographically with currentDate, which orders
     * correctly only in that exact shape; blank means no bound.
     */
    private String startDate, endDate;

    /**
     * Start the scheduler - immediately checks if activation date has passed,
     * then schedules daily checks at the configured time.
     */
    public void start() {
        // Passes justChecked false, which is what allows an immediate check when today's scheduled
        // time has already passed.
        scheduleNextCheck();
    }

    /**
     * Calculate and schedule the next check based on current time and configured hour.
     */
    private void scheduleNextCheck() {
        scheduleCheck(false);
    }

    /**
     * Past the end date nothing is scheduled and the daily chain stops. Before the start date,
     * another attempt is queued 24 hours later. Otherwise the next run is queued for the
     * configured time of day.
     */
    private void scheduleCheck(boolean justChecked) {
        LocalDateTime now = LocalDateTime.now();
        String today = currentDate();
        if (StringUtils.isNotBlank(endDate) && today.compareTo(endDate) > 0) {
            log.info("Message has expired (current date: {}, end date: {}), not scheduling message check",
                    today, endDate);
        } else if ((!StringUtils.isBlank(startDate) && today.compareTo(startDate) < 0) ||
                (!StringUtils.isBlank(endDate) && today.compareTo(endDate) > 0)) {
            // Message is not yet active
            if (StringUtils.isNotBlank(startDate) && today.compareTo(startDate) < 0) {
                log.info("Message is not yet active (current date: {}, start date: {}), scheduling check after 24 hours",
                        today, startDate);
                scheduler.schedule(() -> scheduleCheck(false), 24, TimeUnit.HOURS);
            }
        } else {
            // Target is today's date at the configured hour, minute and second.
            LocalDateTime nextTime = now.with(LocalTime.of(scheduledHour, scheduledMinute, scheduledSecond));
            long delay = Duration.between(now, nextTime).toMillis();

            // If the time has already passed today, schedule for tomorrow
            if (now.isAfter(nextTime)) {
                // justChecked is true when called from runScheduledCheck, which has just checked,
                // so only start runs the immediate check; e.g. scheduled 13:00:00 and started at
                // 15:30: check now, then next run tomorrow at 13:00, a delay of 21.5 h =
                // 77,400,000 ms.
                if (!justChecked) {
                    log.info("Current time is after scheduled time, running message check immediately");
                    // Run immediately on first check
                    checkForUpdate();
                }
                nextTime = nextTime.plusDays(1);
                delay = Duration.between(now, nextTime).toMillis();
            }

            log.info("Message is active, scheduling check in {} milliseconds", delay);
            scheduler.schedule(this::runScheduledCheck, delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Run the scheduled check and reschedule for the next day.
     */
    private void runScheduledCheck() {
        // The finally block reschedules even if the check throws, so one failure cannot end the
        // daily chain.
        try {
            checkForUpdate();
        } finally {
            // Schedule the next check for tomorrow at the same time
            scheduleCheck(true);
        }
    }

    /**
     * Shutdown the scheduler and close any open dialog.
     */
    public void shutdown() {
        // Disposes any shown dialog, then shuts the executor down so it accepts no new tasks.
        if (dialog != null && dialog.isDisplayable()) {
            dialog.dispose();
        }
        scheduler.shutdown();
    }

    /**
     * Check if there's a newer message and display it if available.
     */
    private void checkForUpdate() {
        log.info("Checking for message update");

        try {
            // Dates are tested again here because a run queued before the end date can fire after
            // it.
            String today = currentDate();
            if (StringUtils.isNotBlank(endDate) && today.compareTo(endDate) > 0) {
                log.info("Message has expired (current date: {}, end date: {}), not showing message",
                        today, endDate);
                return;
            } else if (StringUtils.isNotBlank(startDate) && today.compareTo(startDate) < 0) {
                log.info("Message is not yet active (current date: {}, start date: {}), not showing message",
                        today, startDate);
                return;
            }

            // Get the stopMessageAt timestamp from preferences
            LocalDateTime stopMessageAt = loadStopTime();

            // Download a range of the HTML to get the timestamp
            String sourceUrl = settings.getSourceUrl();
            // Same source choice as MessageDialog, so the timestamp checked belongs to the page
            // the dialog will load.
            if (AppUtils.isValidUrl(settings.getNormalWindowSourceUrl())) {
                sourceUrl = settings.getNormalWindowSourceUrl();
            }
            String htmlHeader = downloadHtmlHeader(sourceUrl, contentRange);

            // null means the download failed; nothing is shown until the next scheduled run.
            if (htmlHeader == null) {
                log.error("Failed to download HTML header");
                return;
            }

            // Parse timestamp and title from HTML
            LocalDateTime messageTimestamp = parseTimestamp(htmlHeader);
            String title = parseTitle(htmlHeader);

            if (messageTimestamp == null) {
                log.warn("No valid timestamp found in HTML header");
                // Falls back to the timestamp in settings when the page has no tag or its value
                // fails to parse.
                messageTimestamp = settings.getMessageTime();
                if (messageTimestamp == null) {
                    log.warn("No valid timestamp in message settings as well");
                    return;
                }
            }

            // Convert UTC to local time
            LocalDateTime localMessageTime = messageTimestamp
                    .atZone(ZoneId.of("UTC"))
                    .withZoneSameInstant(ZoneId.systemDefault())
                    .toLocalDateTime();

            // The timestamp is read as UTC and moved to the system zone, so it compares with the
            // stop time, which loadStopTime also expresses in the system zone.
            log.info("Message timestamp: {}, Stop message at: {}", localMessageTime, stopMessageAt);

            // If the message timestamp is earlier than or equal to stopMessageAt, don't show it
            if (stopMessageAt == null || localMessageTime.isAfter(stopMessageAt)) {
                // Shown when no stop time is stored or the message is strictly newer; an equal
                // timestamp counts as already stopped.
                log.info("Showing message dialog with title: {}", title);
                if (title != null) {
                    // The title overwrites the name in the shared settings object, so the dialog
                    // title, the don't-show callback and click records all use it.
                    settings.setName(title);
                }

                // Show the dialog on the EDT
                EventQueue.invokeLater(() -> {
                    // Runs on the Swing event thread; an older dialog still open is disposed
                    // first, so this scheduler shows at most one at a time.
                    if (dialog != null && dialog.isDisplayable()) {
                        dialog.dispose();
                    }
                    dialog = new MessageDialog(parentFrame, settings, listener);
                    dialog.setVisible(true);
                    // The open is recorded after setVisible, with the parsed title, which is null
                    // when the page had no title tag.
                    recordMessageOpen(title);
                });
            } else {
                log.info("Message is not newer than stopMessageAt, not showing dialog");
            }
        } catch (Exception e) {
            log.error("Error checking for message", e);
        }
    }

    /**
     * Load the timestamp when the message was stopped.
     */
    private LocalDateTime loadStopTime() {
        // 0 is the default when nothing is stored, and any non-positive value is treated as no
        // stop time.
        Long stopTimeMillis = preferences.getLong(EmsSettingsDialog.MESSAGE_STOPPED_AT_KEY, 0);
        if (stopTimeMillis > 0) {
            return LocalDateTime.ofInstant(
                    java.time.Instant.ofEpochMilli(stopTimeMillis),
                    java.time.ZoneId.systemDefault()
            );
        }
        return null;
    }

    /**
     * Download the first N bytes of an HTML file using Range header.
     */
    private String downloadHtmlHeader(String messageUrl, int size) {
        // Asks for bytes 0 to size-1, e.g. size 1024 sends bytes=0-1023, and also stops reading
        // once size characters are collected, so a server that ignores Range does not make it read
        // the whole page. Returns null on any IOException, which the caller treats as failure.
        try {
            URL url = new URL(messageUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            // Set Range header to request only the first N bytes
            conn.setRequestProperty("Range", "bytes=0-" + (size - 1));

            // Set User-Agent
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");

            // Set timeout
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder content = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    content.append(line).append("\n");
                    // The length counts characters plus the added newline characters, so the
                    // result can exceed size by up to one line.
                    if (content.length() >= size) {
                        break;
                    }
                }
                return content.toString();
            }
        } catch (IOException e) {
            log.error("Error downloading HTML header: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Parse the timestamp from HTML header.
     */
    private LocalDateTime parseTimestamp(String htmlHeader) {
        // Only the first matching tag is used; content that does not fit TIMESTAMP_FORMAT is
        // logged and yields null, so the caller falls back to settings.
        Matcher matcher = TIMESTAMP_PATTERN.matcher(htmlHeader);
        if (matcher.find()) {
            String timestampStr = matcher.group(1);
            try {
                return LocalDateTime.parse(timestampStr, TIMESTAMP_FORMAT);
            } catch (DateTimeParseException e) {
                log.error("Error parsing timestamp: {}", e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * Parse the message title from HTML header.
     */
    private String parseTitle(String htmlHeader) {
        // The first title tag wins; null when absent, which leaves the configured name in place.
        Matcher matcher = TITLE_PATTERN.matcher(htmlHeader);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Reports the open with the shop, org and vendor ids; any exception is logged and swallowed,
     * so showing the dialog is unaffected.
     */
    private void recordMessageOpen(String messageName) {
        try {
            MessageOpenRequest request = new MessageOpenRequest()
                    .setClientId(SearchState.shopId)
                    .setWorkstation(SearchState.vendorId)
                    .setMessageTitle(messageName);
            SearchState.matchService.recordMessageOpen(SearchState.shopId, SearchState.orgId, SearchState.vendorId, request);
        } catch (Exception e) {
            log.error("Failed to record message open - {}", e.getMessage());
        }
    }

    /**
     * Static so MessageDialog can call it from its go-to button; failures are only logged, never
     * thrown.
     */
    public static void recordMessageClick(String messageName) {
        try {
            MessageClickRequest request = new MessageClickRequest()
                    .setClientId(SearchState.shopId)
                    .setWorkstation(SearchState.vendorId)
                    .setMessageTitle(messageName);
            SearchState.matchService.recordMessageClick(SearchState.shopId, SearchState.orgId, SearchState.vendorId, request);
        } catch (Exception e) {
            log.error("Failed to record message click - {}", e.getMessage());
        }
    }

    /**
     * Today's local date as yyyy-MM-dd, the same shape the start and end dates need for string
     * comparison.
     */
    private String currentDate() {
        LocalDateTime now = LocalDateTime.now();
        return now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }

    // Pattern for matching meta tags in HTML
    private static final Pattern TIMESTAMP_PATTERN = Pattern.compile(
            "<meta\\s+name=\"pk-timestamp\"\\s+content=\"([^\"]+)\">"
    );
    /**
     * Both patterns require name before content, double quotes, and > right after the closing
     * quote, so a self-closing tag or extra attributes do not match.
     */
    private static final Pattern TITLE_PATTERN = Pattern.compile(
            "<meta\\s+name=\"pk-message-title\"\\s+content=\"([^\"]+)\">"
    );
    /**
     * Expects date, time and a numeric zone offset such as +0000; the offset must be present to
     * parse, but the resulting LocalDateTime keeps only the date and time.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");
}
