/*
 * Checks that the language picked from the menu is stored in the preferences and that the next
 * start shows French in the title, the menus, the tabs and the standard option dialogs. The test
 * closes and restarts the main window within one run, and its finally block puts back English and
 * the default locale for the tests that follow.
 */
package com.velmerix.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.velmerix.Program;
import com.velmerix.Ui;
import com.velmerix.gui.components.Messages;
import com.velmerix.gui.dialogs.EmsSettingsDialog;
import com.velmerix.gui.locale.FrenchMessages;
import com.velmerix.gui.locale.UiStrings;

import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

class LanguageTest {

    @Test
    void theChosenLanguageIsSavedAndTheNextStartShowsIt() {
        // Kept so the finally block can put back the locale the language switch changes.
        Locale locale = Locale.getDefault();
        // Starts in English, so the bundle is the English one.
        Program.prefs().put(EmsSettingsDialog.LANGUAGE_KEY, "en");
        MainFrame frame = Program.startBehindTheCheck();
        try {
            assertInstanceOf(UiStrings.class, Messages.getBundle());
            Ui.press(frame.getJMenuBar(), "Français");
            // The switch asks for a restart instead of changing the open window.
            assertEquals(Messages.getBundle().getString("ms_restart_required"), Ui.dismiss());
            assertEquals("fr", Program.prefs().get(EmsSettingsDialog.LANGUAGE_KEY, null));
            Program.close(frame);

            // After the restart the bundle is the French one.
            frame = Program.startBehindTheCheck();
            assertInstanceOf(FrenchMessages.class, Messages.getBundle());
            // A new instance gives the French texts to compare against, apart from the program's
            // own bundle.
            FrenchMessages french = new FrenchMessages();
            assertEquals(french.getString("tt_title"), frame.getTitle());
            assertEquals(french.getString("mu_file"), frame.getJMenuBar().getMenu(0).getText());
            assertEquals(french.getString("lb_estimations"), Ui.all(frame, EstimateTabs.class, t -> true).get(0).getTitleAt(0));
            // the standard dialogs too: the exit question
            Ui.press(frame.getJMenuBar(), french.getString("mu_exit"));
            // Waits for the dialog that holds an option pane.
            JDialog question = Ui.window(JDialog.class, d -> !Ui.all(d, JOptionPane.class, p -> true).isEmpty());
            assertEquals(List.of("Oui", "Non"), Ui.onEdt(() -> Ui.all(question, JButton.class, b -> true).stream().map(JButton::getText).toList()));
            // Answering no keeps the program from exiting, so the finally block closes it.
            Ui.answer("Non");
        } finally {
            Program.prefs().put(EmsSettingsDialog.LANGUAGE_KEY, "en");
            Locale.setDefault(locale);
            // Swing components also take their locale from here, so both are reset.
            JComponent.setDefaultLocale(locale);
            Program.close(frame);
        }
    }
}
