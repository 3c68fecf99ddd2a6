/*
 * Shows modal message and option dialogs whose text becomes styled, read-only HTML with a
 * clickable link. If building or showing that fails, the same dialog is shown again with plain
 * text. Both show methods pass their text through toHtmlComponent. That method applies the default
 * label font, links the first bare http address, and wraps large content in a scroll pane capped
 * at 600x400. The class also keeps two static progress dialogs that other code stores and reads
 * through the setters and getters.
 */
package com.velmerix.gui.components;

import com.velmerix.gui.api.CancellableProgressDialog;
import com.velmerix.gui.api.StatusProgressDialog;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to display simple modal message and option dialogs.
 */
public class MessageDialogs {

    private static final Logger log = LoggerFactory.getLogger(MessageDialogs.class);
    /**
     * These are shared static slots. Each is null until its setter is called, and each setter
     * replaces the previous dialog.
     */
    private static StatusProgressDialog statusDialog;
    private static CancellableProgressDialog progressDialog;

    public static StatusProgressDialog getStatusDialog() {
        return statusDialog;
    }

    public static CancellableProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public static void setStatusDialog(StatusProgressDialog dialog) {
        MessageDialogs.statusDialog = dialog;
    }

    public static void setProgressDialog(CancellableProgressDialog dialog) {
        MessageDialogs.progressDialog = dialog;
    }

    /**
     * Shows a message dialog whose body text is rendered as HTML.
     */
    public static void showMessage(Component parentComp, String message, String title, int messageType) {
        try {
            // Any exception while building or showing the HTML component leads to a second,
            // plain-text dialog with the same message, title and type.
            JOptionPane.showMessageDialog(parentComp, toHtmlComponent(message), title, messageType);
        } catch (Exception e) {
            log.error("Failed to show HTML API message dialog, falling back to standard dialog", e);
            JOptionPane.showMessageDialog(parentComp, message, title, messageType);
        }
    }

    /**
     * Shows an option dialog whose body text is rendered as HTML.
     */
    public static int showOption(Component parentComp, String message, String title, int messageType, Object[] options, Object initialValue) {
        try {
            // Returns the index of the chosen option, or JOptionPane.CLOSED_OPTION when the dialog
            // is closed without a choice.
            return JOptionPane.showOptionDialog(parentComp, toHtmlComponent(message), title, JOptionPane.DEFAULT_OPTION, messageType, null, options, initialValue);
        } catch (Exception e) {
            log.error("Failed to show HTML API option dialog, falling back to standard dialog", e);
            return JOptionPane.showOptionDialog(parentComp, message, title, JOptionPane.DEFAULT_OPTION, messageType, null, options, initialValue);
        }
    }

    /** Converts the given text into an HTML JEditorPane (linked, non-editable), wrapped in a scroll pane when larger than 600x400. */
    private static Component toHtmlComponent(String text) {
        JLabel label = new JLabel();
        Font f = label.getFont();
        // The default JLabel font is copied into a CSS rule so the editor pane's text matches
        // ordinary labels.
        String style = "font-family:" + f.getFamily() + "; font-size:" + f.getSize() + "pt; ";
        String body = (text == null) ? "" : text;
        // If plain text URL exists, convert it to a link
        if (!body.contains("<a href")) {
            int idx = body.indexOf("http");
            if (idx >= 0) {
                int space = body.indexOf(" ", idx);
                int lt = body.indexOf("<", idx);
                int end = (space >= 0 && lt >= 0) ? Math.min(space, lt) : (space >= 0 ? space : lt);
                int newline = body.indexOf("\n", idx);
                if (newline >= 0 && (end < 0 || newline < end)) end = newline;
                if (end < 0) end = body.length();
                String url = body.substring(idx, end);
                body = body.substring(0, idx) + "<a href=\"" + url + "\">" + url + "</a>" + body.substring(end);
            }
        }
        String html;
        if (body.startsWith("<html>")) {
            if (body.contains("<body")) {
                // Text that already has a body tag gets the font rule put at the front of every
                // style="..." attribute, so a body tag without one gets no font rule.
                html = body.replace("style=\"", "style=\"" + style);
            } else {
                html = body.replace("<html>", "<html><body style=\"" + style + "\">").replace("</html>", "</body></html>");
            }
        } else {
            // Plain text is wrapped and its newlines become <br> breaks. Text that already starts
            // with <html> keeps its newlines as they are.
            html = "<html><body style=\"" + style + "\">" + body.replace("\n", "<br>") + "</body></html>";
        }
        JEditorPane editor = new JEditorPane("text/html", html);
        editor.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only clicks open a link; hover events are ignored. A null URL means the href
                // could not be turned into a URL, so only its raw text is logged.
                if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                    try {
                        if (e.getURL() != null) {
                            Desktop.getDesktop().browse(e.getURL().toURI());
                        } else {
                            log.error("Failed to parse hyperlink URL: {}", e.getDescription());
                        }
                    } catch (Exception ex) {
                        log.error("Failed to open URL", ex);
                    }
                }
            }
        });
        editor.setEditable(false);
        // The label's background makes the pane blend into the dialog.
        editor.setBackground(label.getBackground());
        JComponent content = editor;
        Dimension pref = editor.getPreferredSize();
        int maxWidth = 600;
        int maxHeight = 400;
        if (pref.width > maxWidth || pref.height > maxHeight) {
            if (pref.width > maxWidth) {
                // Fixing the width at 600 makes the HTML view wrap to that width, so the preferred
                // size read next has the reflowed height. Example: content preferring 800x300 may
                // reflow to 600x450, and the scroll pane below is then 600x400.
                editor.setSize(new Dimension(maxWidth, Integer.MAX_VALUE));
                pref = editor.getPreferredSize();
            }
            JScrollPane scroll = new JScrollPane(editor);
            // The extra 20 pixels leave room for a scroll bar, and each side is capped at its
            // maximum. Content within both limits is returned with no scroll pane.
            scroll.setPreferredSize(new Dimension(Math.min(pref.width + 20, maxWidth), Math.min(pref.height + 20, maxHeight)));
            scroll.setBorder(BorderFactory.createEmptyBorder());
            content = scroll;
        }
        return content;
    }
}
