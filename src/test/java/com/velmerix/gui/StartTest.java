/*
 * Checks the three ways the start can end: no saved identity with a server refusal, a saved
 * identity the server refuses, and the start past the check that fills the main window from the
 * server's configuration. The first two tests use Program.start and end at the registration
 * dialog; disposing that dialog takes the main window with it.
 */
package com.velmerix.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmerix.Program;
import com.velmerix.SearchState;
import com.velmerix.Ui;
import com.velmerix.gui.components.Messages;
import com.velmerix.gui.registration.RegistrationDialog;
import com.velmerix.parts.PartsTypeHelper;
import com.velmerix.ui.EmsSourceHelper;

import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void withoutAnIdentityTheRegistrationIsRefusedWithTheServersReason() {
        // With no client id and workstation saved, the start goes to the registration dialog.
        Program.prefs().remove(MainFrame.CLIENT_ID_KEY);
        Program.prefs().remove(MainFrame.WORKSTATION_KEY);
        MainFrame frame = Program.start();
        RegistrationDialog registration = Ui.window(RegistrationDialog.class);
        ResourceBundle bundle = Messages.getBundle();
        Ui.onEdt(() -> {
            // The first field takes the shop id, the second the workstation.
            List<JTextField> fields = Ui.all(registration, JTextField.class, f -> true);
            fields.get(0).setText(Program.SHOP);
            fields.get(1).setText(Program.WORKSTATION);
            return true;
        });
        Ui.press(registration, bundle.getString("bt_register"));

        // The refusal message starts with the general error text and carries the server's reason.
        String refusal = Ui.dismiss();
        assertTrue(refusal.startsWith(bundle.getString("ms_something_wrong")), refusal);
        assertTrue(refusal.contains("No licence for this workstation"), refusal);
        // A refused registration saves no client id.
        assertNull(Program.prefs().get(MainFrame.CLIENT_ID_KEY, null));

        Ui.onEdt(() -> {
            registration.dispose();
            return true;
        });
        // Closing the registration without success ends the program's main window.
        Ui.waitFor(() -> !frame.isDisplayable());
    }

    @Test
    void aSavedIdentityThatTheServerRefusesEndsAtTheRegistrationDialog() {
        // An identity that is saved, but that the server does not accept as active.
        Program.prefs().put(MainFrame.CLIENT_ID_KEY, Program.SHOP);
        Program.prefs().put(MainFrame.WORKSTATION_KEY, Program.WORKSTATION);
        MainFrame frame = Program.start();
        RegistrationDialog registration = Ui.window(RegistrationDialog.class);

        // The reason is shown in the registration dialog's blue label.
        String shown = Ui.onEdt(() -> Ui.all(registration, JLabel.class, l -> l.getForeground() == java.awt.Color.BLUE).get(0).getText());
        assertTrue(shown.contains(Messages.getBundle().getString("ms_not_active")), shown);
        // The main window never shows while the registration is open.
        assertFalse(frame.isShowing());
        Ui.onEdt(() -> {
            registration.dispose();
            return true;
        });
        Ui.waitFor(() -> !frame.isDisplayable());
        assertFalse(frame.isShowing());
    }

    @Test
    void behindTheCheckTheMainWindowComesUpFilledFromTheServersConfiguration() {
        // Past the check the main window opens straight away.
        MainFrame frame = Program.startBehindTheCheck();
        Ui.waitFor(frame::isShowing);
        ResourceBundle bundle = Messages.getBundle();

        assertEquals(bundle.getString("tt_title"), frame.getTitle());
        assertEquals(1, Ui.all(frame, FileListToolbar.class, t -> true).size());
        assertEquals(1, Ui.all(frame, EstimateTabs.class, t -> true).size());
        List<String> menus = Ui.onEdt(() -> Ui.all(frame.getJMenuBar(), AbstractButton.class, b -> true).stream()
                .map(AbstractButton::getText).toList());
        // In order: the file menu with preferences, registration, the language submenu with its
        // two choices and exit, then the inventory menu with settings and the invoice list.
        assertEquals(List.of(bundle.getString("mu_file"), bundle.getString("mu_prefs"), bundle.getString("mu_registration"),
                bundle.getString("lb_language"), "English", "Français", bundle.getString("mu_exit"),
                bundle.getString("mu_inventory"), bundle.getString("mu_inventory_settings"), bundle.getString("mu_invoice_list")), menus);
        // Two top-level menus: file and inventory.
        assertEquals(2, Ui.onEdt(() -> frame.getJMenuBar().getMenuCount()));
        assertTrue(frame.getJMenuBar().getMenu(0) instanceof JMenu);

        // Country, provinces, sources, part types, client, taxes and suppliers all come from the
        // server's configuration.
        assertEquals("CAN", SearchState.country);
        assertTrue(SearchState.provinces.contains("ON"));
        assertEquals(List.of("CCC", "Mitchell", "Audatex"), EmsSourceHelper.getAllSources().stream().map(s -> s.getName()).toList());
        // A known part type is found by its code and is not the default type.
        assertTrue(PartsTypeHelper.getByType("PAN") != PartsTypeHelper.getDefaultType());
        assertEquals("Maple Collision Centre", com.velmerix.client.ClientHelper.getClient().getClientName());
        assertFalse(SearchState.taxes.isEmpty());
        assertTrue(SearchState.primaryPref.getSuppliers().size() > 0);
        Program.close(frame);
    }
}
