/*
 * Shows a non-modal Swing dialog whose body is a JavaFX WebView filled with HTML fetched over
 * HTTP, with a button row below it. The constructor picks the page address (the normal-window
 * source when it is a valid URL, else the source URL), builds the UI, then sizes and places the
 * window. The window is either centered at half screen size or placed beside the parent frame.
 * Navigations the page starts are cancelled in the WebView and handed to the system browser, for
 * http and https only. The optional go-to button records a click through MessageScheduler and
 * opens the derived target URL, while the don't-show button and window closing report back through
 * DialogListener.
 */
package com.velmerix.gui.message;

import com.velmerix.AppUtils;
import com.velmerix.SearchState;
import com.velmerix.client.MessageSettings;
import com.velmerix.gui.components.Messages;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog that displays HTML content using JavaFX WebView.
 */
public class MessageDialog extends JDialog {
    private static final Logger log = LoggerFactory.getLogger(MessageDialog.class);

    /**
     * Default width in pixels for the side-by-side layout; the constructor replaces it with the
     * configured width before positionWindow reads it.
     */
    private int dialogWidth = 400;
    /**
     * Lower bound for the shrunk dialog width, and the button panel's minimum width.
     */
    private static final int MIN_WIDTH = 200;

    private final DialogListener listener;
    private final String targetUrl;
    private final Frame parentFrame;
    private final MessageSettings settings;

    public MessageDialog(Frame parent, MessageSettings messageSettings, DialogListener listener) {
        super(parent, messageSettings.getName(), false);

        this.listener = listener;
        // An https target URL (checked case-insensitively after trimming) is used unchanged.
        // Anything else becomes a portal login URL carrying the shop and org ids, plus the
        // URL-encoded target as the page parameter when it is non-blank.
        this.targetUrl =
                (StringUtils.isNotBlank(messageSettings.getTargetUrl()) &&
                 messageSettings.getTargetUrl().trim().toLowerCase().startsWith("https://")) ? messageSettings.getTargetUrl() :
                (SearchState.portalUrl + "/desktop/login?client=" + URLEncoder.encode(SearchState.shopId, StandardCharsets.UTF_8) +
                 "&machine=" + URLEncoder.encode(SearchState.orgId, StandardCharsets.UTF_8) +
                 "&page=" + (StringUtils.isBlank(messageSettings.getTargetUrl()) ? "" : URLEncoder.encode(messageSettings.getTargetUrl(), StandardCharsets.UTF_8)));
        this.parentFrame  = parent;
        this.settings     = messageSettings;

        // A valid normal-window source URL replaces the source URL both for the loaded content and
        // for the choice of layout.
        boolean useNormalWindow = AppUtils.isValidUrl(messageSettings.getNormalWindowSourceUrl());
        buildUi(useNormalWindow ? messageSettings.getNormalWindowSourceUrl() : messageSettings.getSourceUrl());

        if (messageSettings.getWidth() != null) {
            // use the configured width
            dialogWidth = messageSettings.getWidth();
        }
        // Must run after dialogWidth is assigned, because the side-by-side branch sizes the dialog
        // from it.
        positionWindow(useNormalWindow);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing through the window frame counts as a dismissal, separate from the
                // don't-show button, which reports onDontShowAgain instead.
                listener.onDismissed();
            }
        });
    }

    /**
     * Center this window on the parent's screen, or center the parent together
     * with this window placed at the parent's right edge.
     */
    private void positionWindow(boolean centerButNotMain) {
        // Get the screen for the parent window
        Rectangle screenBounds = parentFrame.getGraphicsConfiguration().getBounds();

        // Half-size window centered on the parent's screen; e.g. a 1920x1080 screen gives 960x540
        // at offset 480,270, and the parent is not moved.
        if (centerButNotMain) {
            int width = screenBounds.width / 2;
            int height = screenBounds.height / 2;
            setSize(width, height);
            setLocation(
                    screenBounds.x + (screenBounds.width - width) / 2,
                    screenBounds.y + (screenBounds.height - height) / 2
            );
        } else {
            int parentWidth = parentFrame.getWidth();
            int width = dialogWidth;
            int totalWidth = parentWidth + width;

            // If both windows don't fit on the screen, shrink this window
            if (totalWidth > screenBounds.width) {
                // Shrinks to the room left beside the parent minus a 50 pixel margin, never below
                // MIN_WIDTH; e.g. screen 1920, parent 1600, width 400: total 2000 is too wide, so
                // width becomes max(200, 270) = 270 and total 1870.
                width = Math.max(MIN_WIDTH, screenBounds.width - parentWidth - 50);
                totalWidth = parentWidth + width;
            }

            // Center the parent together with this window on the screen
            int x = screenBounds.x + (screenBounds.width - totalWidth) / 2;
            int y = screenBounds.y + (screenBounds.height - parentFrame.getHeight()) / 2;
            // The pair is centered horizontally and the parent vertically, then the parent is
            // moved; with the numbers above x = 25 and the dialog starts at 1625. When MIN_WIDTH
            // still leaves the pair wider than the screen, x is negative.
            parentFrame.setLocation(x, y);

            // Position this window at the parent's right edge
            int h = (settings.getHeight() != null) ? settings.getHeight() : parentFrame.getHeight();
            // Height comes from settings when set, otherwise it matches the parent so both windows
            // share a top edge and height.
            setSize(width, h);
            setLocation(x + parentWidth, y);
        }
    }

    /**
     * Builds the WebView area asynchronously on the JavaFX thread and the button panel directly on
     * the calling thread; settings and targetUrl must already be assigned because the button code
     * reads them.
     */
    private void buildUi(String startUrlStr) {
        setLayout(new BorderLayout());
        ResourceBundle bundle = Messages.getBundle();

        // Create JFXPanel to host JavaFX WebView; JavaFX stays up for the next message when this one closes
        Platform.setImplicitExit(false);
        JFXPanel fxPanel = new JFXPanel();

        // Initialize JavaFX on the JavaFX Application Thread
        Platform.runLater(() -> {
            // Everything in this block, including the HTTP fetch below, runs on the JavaFX
            // Application Thread, and the scene is attached only after the fetch has finished or
            // failed.
            WebView webView = new WebView();

            // Enable JavaScript
            webView.getEngine().setJavaScriptEnabled(true);

            // Add error handling
            webView.getEngine().setOnError(event -> {
                log.error("WebView Error: {}", event.getMessage());
            });

            // Add location change listener to detect clicked links
            webView.getEngine().locationProperty().addListener((observable, oldLocation, newLocation) -> {
                // Null, empty and about:blank locations are ignored so that content set with
                // loadContent does not trigger the browser hand-off. Any other location is
                // cancelled in the WebView, so the dialog keeps the original message.
                if (newLocation != null && !newLocation.isEmpty() && !newLocation.equals("about:blank")) {
                    // Cancel the WebView navigation immediately
                    Platform.runLater(() -> webView.getEngine().getLoadWorker().cancel());

                    // Open web links in the system browser
                    if (!isWebLink(newLocation)) {
                        // Non-http(s) schemes, and strings that do not parse as a URI, are logged
                        // and dropped without opening anything.
                        log.warn("Not opening link with unsupported scheme: {}", newLocation);
                        return;
                    }
                    // The browser launch is moved to the Swing event thread; failures, including a
                    // malformed URI, are only logged.
                    SwingUtilities.invokeLater(() -> {
                        try {
                            Desktop.getDesktop().browse(new URI(newLocation));
                        } catch (Exception e) {
                            log.error("Failed to open URL in system browser: " + newLocation, e);
                        }
                    });
                }
            });

            // Fetch HTML manually and load it as a string
            try {
                // The page is read by hand with 5 second connect and read timeouts, and lines are
                // rejoined with newline characters before being passed to the WebView as a string.
                HttpURLConnection conn = (HttpURLConnection) new URL(startUrlStr).openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder content = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        content.append(line).append("\n");
                    }

                    // Load the HTML content directly
                    Platform.runLater(() -> webView.getEngine().loadContent(content.toString(), "text/html"));
                } catch (IOException e) {
                    // If we can't fetch the content, display an error message in the WebView
                    showError(webView, startUrlStr, "Error reading content: " + e.getMessage());
                }
            } catch (Exception e) {
                // Any other failure, such as a malformed URL or a non-HTTP URL failing the
                // HttpURLConnection cast, shows the error page with the exception message.
                showError(webView, startUrlStr, e.getMessage());
            }

            // Set scene with the WebView
            fxPanel.setScene(new Scene(webView));
        });

        // Add the JavaFX panel to the center of the Swing panel
        add(fxPanel, BorderLayout.CENTER);

        // Create button panel
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.setMinimumSize(new Dimension(MIN_WIDTH, 0));

        JButton dontShowButton = new JButton(bundle.getString("bt_msg_dont_show"));
        Font buttonFont = dontShowButton.getFont();
        // Font is two points smaller than the default but not below 10; e.g. 13 becomes 11 and 11
        // becomes 10.
        dontShowButton.setFont(buttonFont.deriveFont(Math.max(10F, buttonFont.getSize() - 2F)));
        dontShowButton.setMargin(new Insets(2, 6, 2, 6));

        JButton gotoButton = null;
        // The go-to button exists only when a target URL is configured; a blank but non-null value
        // still creates it, and targetUrl is then the login URL with an empty page.
        if (settings.getTargetUrl() != null) {
            gotoButton = new JButton(StringUtils.isBlank(settings.getActionName()) ? bundle.getString("bt_msg_goto") : settings.getActionName());
            gotoButton.addActionListener(e -> {
                try {
                    // The click is recorded before the browser opens; recordMessageClick logs its
                    // own failures, so only browser or URI errors reach the error box.
                    MessageScheduler.recordMessageClick(settings.getName());
                    Desktop.getDesktop().browse(new URI(targetUrl));
                } catch (IOException | URISyntaxException ex) {
                    JOptionPane.showMessageDialog(this,
                            "Error opening browser: " + ex.getMessage(),
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            });
        }

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(5, 5, 2, 5);
        // Same condition as above, so gotoButton is non-null here: it fills row 0 and pushes the
        // don't-show button to row 1. Otherwise the don't-show button sits alone in row 0 at its
        // preferred size.
        if (settings.getTargetUrl() != null) {
            gbc.fill = GridBagConstraints.HORIZONTAL;
            buttonPanel.add(gotoButton, gbc);
            gbc.gridy++;
        }
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(2, 5, 5, 5);
        buttonPanel.add(dontShowButton, gbc);

        add(buttonPanel, BorderLayout.SOUTH);

        // Button action
        dontShowButton.addActionListener(e -> {
            // The listener is told first, then the window is disposed; dispose does not fire
            // windowClosing, so onDismissed is not also called.
            listener.onDontShowAgain(settings.getName());
            dispose();
        });
    }

    /**
     * Accepts only http and https schemes, compared case-insensitively; unparseable strings and
     * scheme-less references return false.
     */
    private static boolean isWebLink(String location) {
        try {
            String scheme = new URI(location).getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private void showError(WebView webView, String url, String errorMessage) {
        // Builds a fixed error page naming the failed URL and the details; it is called from
        // inside the JavaFX block, so loadContent runs on the JavaFX thread.
        String html = String.format("<html><body style='font-family: Arial, sans-serif; padding: 20px;'><h2 style='color: #D32F2F;'>Loading Error</h2><p>Failed to load: <code>%s</code></p><p>Error details: %s</p><p>Please check that the server is running and accessible.</p></body></html>",
                url, errorMessage
        );
        webView.getEngine().loadContent(html, "text/html");
    }

    /**
     * Callbacks to the owner: onDontShowAgain receives the name from settings when the don't-show
     * button is pressed, and onDismissed fires when the user closes the window.
     */
    public interface DialogListener {
        void onDontShowAgain(String messageName);

        void onDismissed();
    }
}
