/*
 * Checks the preferences dialog: bad folder entries are refused, each with its own message, and a
 * good save reaches the local preferences, the server's configuration and the program's
 * SearchState values. The first test also checks that the estimate list reloads from the new
 * folder and that a pushed estimate leaves out its insurer, then restarts with no folders saved;
 * its finally block clears the local keys and the server's settings again.
 */
package com.velmerix.gui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.linuxense.javadbf.DBFReader;
import com.linuxense.javadbf.DBFRow;
import com.velmerix.EmsSamples;
import com.velmerix.Program;
import com.velmerix.SearchState;
import com.velmerix.Ui;
import com.velmerix.api.EmsFileProcessor;
import com.velmerix.api.VelmeRixApiClient;
import com.velmerix.estimate.Estimation;
import com.velmerix.gui.EstimateTableModel;
import com.velmerix.gui.MainFrame;
import com.velmerix.gui.components.Messages;
import com.velmerix.gui.components.WrappingTextArea;
import com.velmerix.ui.EmsSource;
import com.velmerix.ui.EmsSourceHelper;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;
import java.util.stream.IntStream;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreferencesTest {

    @TempDir
    Path dir;

    /**
     * The program's preferences node, shared with every other test, so each test clears what it
     * saves.
     */
    private final Preferences prefs = Program.prefs();

    @Test
    void savedPreferencesReachThePreferencesTheServerAndTheProgram() throws Exception {
        File export = new File(dir.toFile(), "export");
        File trader = new File(dir.toFile(), "trader");
        trader.mkdirs();
        export.mkdirs();
        // One estimate in the export folder, which the list should show after the save.
        EmsSamples.write(export, "MIT0042", 0, "NISSAN", "1N4AL3AP8JC000042", new Object[] {"FENDER RH", "PAN", "53811-02A50", "402.50", 1});
        MainFrame frame = Program.startBehindTheCheck();
        ResourceBundle bundle = Messages.getBundle();
        VelmeRixApiClient server = SearchState.matchService;
        try {
            EmsSettingsDialog dialog = open(frame);
            // The same folder given for two sources is refused, and nothing is saved.
            paths(dialog, "", export.getPath(), export.getPath(), "", trader.getPath(), "");
            Ui.press(dialog, bundle.getString("bt_save"));
            assertEquals(bundle.getString("ms_fix_invalid_paths"), Ui.dismiss());
            assertNotEquals(export.getPath(), prefs.get("Mitchell" + EmsSettingsDialog.EXPORT_PATH_KEY, ""));

            // This time the export folder is given to the second source only, with a trader
            // folder.
            paths(dialog, "", export.getPath(), "", "", trader.getPath(), "");
            Ui.onEdt(() -> {
                // Each control is found through the label just before it.
                after(dialog, bundle.getString("lb_mute_insurance"), JCheckBox.class).setSelected(true);
                after(dialog, bundle.getString("lb_enable_oem_only"), JCheckBox.class).setSelected(false);
                after(dialog, "A/M", JCheckBox.class).setSelected(true);
                after(dialog, bundle.getString("lb_price_threshold"), JSpinner.class).setValue(250);
                return true;
            });
            Ui.press(dialog, bundle.getString("bt_save"));
            // A good save closes the dialog, so the checks wait for that.
            Ui.waitFor(() -> !dialog.isShowing());

            assertEquals(export.getPath(), prefs.get("Mitchell" + EmsSettingsDialog.EXPORT_PATH_KEY, null));
            assertEquals(trader.getPath(), prefs.get("Mitchell" + EmsSettingsDialog.TRADER_PATH_KEY, null));
            assertTrue(prefs.getBoolean(EmsSettingsDialog.MUTE_INSURANCE_KEY, false));
            assertFalse(prefs.getBoolean(EmsSettingsDialog.ENABLE_OEM_ONLY_KEY, true));
            assertEquals(250, prefs.getInt(EmsSettingsDialog.PRICE_THRESHOLD_KEY, 0));
            assertTrue(SearchState.removePrivacy);
            assertFalse(SearchState.oemOnlyEnabled);
            assertEquals(250, SearchState.priceThreshold);
            // The server keeps the export folder as the first entry of its source list.
            assertEquals(export.getPath(), server.getEmsFolderConfig(SearchState.shopId, SearchState.orgId, SearchState.vendorId).getSource().get(0).asText());
            assertEquals(250, server.getSystemConfig(SearchState.shopId, SearchState.orgId, SearchState.vendorId).getPriceThreshold());
            // The box checked as A/M shows up as keep-type on the server's parts type at index 1.
            assertTrue(server.getPartsConfig(SearchState.shopId, SearchState.orgId).getPartsTypes().get(1).isKeepType());

            // the list reloads from the new folder, and pushing an estimate then leaves out its insurer
            EstimateTableModel list = (EstimateTableModel) Ui.all(frame, JTable.class, t -> true).get(0).getModel();
            Estimation estimate = Ui.waitFor(() -> IntStream.range(0, list.getRowCount()).mapToObj(list::getEstimate)
                    .filter(e -> e.getFileName().equals("MIT0042.ENV")).findFirst().orElse(null));
            // Copies the estimate to the trader folder with privacy removal on, since mute
            // insurance was saved.
            assertTrue(EmsFileProcessor.distributeEstimateFiles(export.getPath(), List.of(trader.getPath()), estimate, true, Map.of()));
            try (DBFReader ad1 = new DBFReader(new FileInputStream(new File(trader, "MIT0042.AD1")))) {
                DBFRow row = ad1.nextRow();
                // The insurer's name is left blank while the claim number is kept.
                assertEquals("", row.getString("INS_CO_NM"));
                assertEquals("CLM-MIT0042", row.getString("CLM_NO"));
            }

            // where no folders are saved, a source gets none, not another source's from the server's nameless lists
            prefs.remove("CCC" + EmsSettingsDialog.EXPORT_PATH_KEY);
            prefs.remove("Mitchell" + EmsSettingsDialog.EXPORT_PATH_KEY);
            Program.close(frame);
            frame = Program.startBehindTheCheck();
            assertEquals("", EmsSourceHelper.getMapByName().get("CCC").getExportPath());
        } finally {
            for (EmsSource source : EmsSourceHelper.getAllSources()) {
                prefs.remove(source.getName() + EmsSettingsDialog.EXPORT_PATH_KEY);
                prefs.remove(source.getName() + EmsSettingsDialog.TRADER_PATH_KEY);
            }
            for (String key : List.of(EmsSettingsDialog.MUTE_INSURANCE_KEY, EmsSettingsDialog.ENABLE_OEM_ONLY_KEY, EmsSettingsDialog.PRICE_THRESHOLD_KEY)) {
                prefs.remove(key);
            }
            // Empty folder lists, a threshold of 300 and no keep types are sent, so the server
            // settings of this test are not left behind.
            server.updateEmsFolderConfig(SearchState.shopId, SearchState.orgId, SearchState.vendorId, List.of(), List.of());
            server.savePriceThreshold(SearchState.shopId, SearchState.orgId, SearchState.vendorId, 300);
            server.updatePartsKeepType(SearchState.shopId, SearchState.orgId, SearchState.vendorId, List.of());
            Program.close(frame);
        }
    }

    @Test
    void eachWrongFolderEntryIsRefusedWithItsMessage() throws Exception {
        File folder = dir.toFile();
        File notAFolder = new File(folder, "file.txt");
        notAFolder.createNewFile();
        MainFrame frame = Program.startBehindTheCheck();
        ResourceBundle bundle = Messages.getBundle();
        EmsSettingsDialog dialog = open(frame);
        // With no folders at all, the missing export folder is reported first.
        paths(dialog, "", "", "", "", "", "");
        Ui.press(dialog, bundle.getString("bt_save"));
        assertEquals(bundle.getString("ms_export_paths_empty"), Ui.dismiss());
        // With an export folder and no trader folder, the missing trader folder is reported.
        paths(dialog, folder.getPath(), "", "", "", "", "");
        Ui.press(dialog, bundle.getString("bt_save"));
        assertEquals(bundle.getString("ms_trader_paths_empty"), Ui.dismiss());
        // A file given as the first trader folder is refused because it is not a folder.
        paths(dialog, folder.getPath(), "", "", notAFolder.getPath(), "", "");
        Ui.press(dialog, bundle.getString("bt_save"));
        assertEquals(bundle.getString("ms_fix_invalid_paths"), Ui.dismiss());
        // A refused save leaves the dialog open.
        assertTrue(dialog.isShowing());
        Ui.press(dialog, bundle.getString("bt_cancel"));
        Program.close(frame);
    }

    private static EmsSettingsDialog open(MainFrame frame) {
        Ui.press(frame.getJMenuBar(), Messages.getBundle().getString("mu_prefs"));
        return Ui.window(EmsSettingsDialog.class);
    }

    /** Types the export folders of CCC, Mitchell and Audatex, then their trader folders. */
    private static void paths(EmsSettingsDialog dialog, String... paths) {
        Ui.onEdt(() -> {
            // Fields are filled in order: three export folders, then three trader folders.
            List<WrappingTextArea> fields = Ui.all(dialog, WrappingTextArea.class, f -> true);
            IntStream.range(0, paths.length).forEach(i -> fields.get(i).setText(paths[i]));
            return true;
        });
    }

    /** The control that follows its label. */
    private static <T> T after(EmsSettingsDialog dialog, String label, Class<T> type) {
        // The control is expected to be the label's next sibling in the same container.
        JLabel found = Ui.all(dialog, JLabel.class, l -> label.equals(l.getText())).get(0);
        List<Component> row = Arrays.asList(found.getParent().getComponents());
        // The cast throws if the next component is not of the requested type.
        return type.cast(row.get(row.indexOf(found) + 1));
    }
}
