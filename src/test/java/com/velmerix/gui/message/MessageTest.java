/*
 * Checks the scheduled in-app message, taken from the server's message settings, with a started
 * main window. The first test schedules the message 15 seconds ahead and follows it through
 * opening, the server's records of its open and click, and the don't-show button. It then checks
 * that the stored stop keeps a later check shut until it is removed. The second keeps a message
 * outside its start and end dates from showing. checkNow starts a MessageScheduler at midnight so
 * its check comes at once, and each test starts and closes its own main window and changes the
 * served settings in place.
 */
package com.velmerix.gui.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.velmerix.Program;
import com.velmerix.Ui;
import com.velmerix.client.MessageSettings;
import com.velmerix.gui.MainFrame;
import com.velmerix.gui.components.Messages;
import com.velmerix.gui.dialogs.EmsSettingsDialog;

import java.awt.Window;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;

import javafx.embed.swing.JFXPanel;

import org.junit.jupiter.api.Test;

class MessageTest {

    @Test
    void aNewMessageOnTheServerOpensAtItsTimeAndDontShowAgainKeepsItShut() {
        MessageSettings served = Program.server().systemConfig().getMessageSettings();
        LocalTime at = LocalTime.now().plusSeconds(15);
        // Near midnight the time 15 seconds ahead wraps into the next day, e.g. 23:59:50 gives
        // 00:00:05, which is not after now, so the test is skipped.
        assumeTrue(at.isAfter(LocalTime.now()), "the check would be tomorrow");
        served.setScheduledHour(at.getHour()).setScheduledMinute(at.getMinute()).setScheduledSecond(at.getSecond());
        MainFrame frame = Program.startBehindTheCheck();
        // A stop stored by an earlier run would keep the message shut.
        Program.prefs().remove(EmsSettingsDialog.MESSAGE_STOPPED_AT_KEY);
        assertFalse(messageShowing());

        MessageDialog dialog = Ui.window(MessageDialog.class);
        // The schedule holds whole seconds, so the opening is compared with the time cut to its
        // second.
        assertFalse(LocalTime.now().isBefore(at.withNano(0)));
        assertEquals("Parts from your sister shops", dialog.getTitle());
        // The page counts as loaded once the dialog's JavaFX panel has a scene.
        Ui.waitFor(() -> Ui.all(dialog, JFXPanel.class, p -> p.getScene() != null).size() == 1);
        assertEquals("Parts from your sister shops", Program.server().recorded("/portal-api/api/client/message/open")
                .get(0).get("body").get("messageTitle").asText());
        Ui.press(dialog, "Open my inventory");
        Ui.waitFor(() -> Program.server().recorded("/portal-api/api/client/message/click").size() == 1);

        Ui.press(dialog, Messages.getBundle().getString("bt_msg_dont_show"));
        Ui.waitFor(() -> !dialog.isShowing());
        // Don't show stores when the message was stopped; 0 is the default read when no stop is
        // stored.
        assertTrue(Program.prefs().getLong(EmsSettingsDialog.MESSAGE_STOPPED_AT_KEY, 0) > 0);
        // the next day's check, as MainFrame schedules it: the stopped message stays shut
        MessageScheduler next = checkNow(frame, served);
        assertFalse(messageShowing());
        next.shutdown();

        // a newer message (here: the stop undone) still shows its page in a second dialog, a while after the first closed
        Ui.sleep(1000);
        Program.prefs().remove(EmsSettingsDialog.MESSAGE_STOPPED_AT_KEY);
        MessageScheduler second = checkNow(frame, served);
        // The dialog waited for here is the second one, opened by the new check.
        Ui.waitFor(() -> Ui.all(Ui.window(MessageDialog.class), JFXPanel.class, p -> p.getScene() != null).size() == 1);
        second.shutdown();
        Program.close(frame);
    }

    @Test
    void aMessageOutsideItsDatesIsNotShown() {
        MainFrame frame = Program.startBehindTheCheck();
        Program.prefs().remove(EmsSettingsDialog.MESSAGE_STOPPED_AT_KEY);
        MessageSettings served = Program.server().systemConfig().getMessageSettings();
        String start = served.getStartDate();
        String end = served.getEndDate();
        try {
            // An end date of yesterday, then a start of tomorrow with the end restored; neither
            // check may show the message.
            MessageScheduler expired = checkNow(frame, served.setEndDate(LocalDate.now().minusDays(1).toString()));
            MessageScheduler early = checkNow(frame, served.setStartDate(LocalDate.now().plusDays(1).toString()).setEndDate(end));
            assertFalse(messageShowing());
            expired.shutdown();
            early.shutdown();
        } finally {
            // The served settings are shared with later tests, so their dates are put back.
            served.setStartDate(start).setEndDate(end);
            Program.close(frame);
        }
    }

    /** Starts a scheduler as MainFrame does, with its time already passed today: it checks the message at once. */
    private static MessageScheduler checkNow(MainFrame frame, MessageSettings served) {
        // The served settings are set to midnight in place before they are handed to the
        // scheduler.
        MessageScheduler scheduler = new MessageScheduler(frame, served.setScheduledHour(0).setScheduledMinute(0).setScheduledSecond(0),
                Program.prefs(), frame);
        Ui.onEdt(() -> {
            scheduler.start();
            return true;
        });
        return scheduler;
    }

    private static boolean messageShowing() {
        // Looks through every open window for a showing MessageDialog.
        return Ui.onEdt(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof MessageDialog && w.isShowing()));
    }
}
