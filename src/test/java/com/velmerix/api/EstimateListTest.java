package com.velmerix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmerix.EmsSamples;
import com.velmerix.Program;
import com.velmerix.SearchState;
import com.velmerix.Ui;
import com.velmerix.estimate.Estimation;
import com.velmerix.estimate.EstimationColumns;
import com.velmerix.gui.EstimateTableModel;
import com.velmerix.gui.FileListToolbar;
import com.velmerix.gui.MainFrame;
import com.velmerix.gui.RowHighlightTable;
import com.velmerix.gui.components.Messages;
import com.velmerix.gui.dialogs.EmsSettingsDialog;
import com.velmerix.gui.estimate.EstimateDialog;
import com.velmerix.gui.selection.SelectionDialog;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The EMS estimate list of the main window, read from the CCC source's export folder in a
 * temporary directory: listing, retention, filters, sorting, search, opening, background sync and
 * how an estimate's files are grouped.
 */
class EstimateListTest {

    /**
     * One estimate line written into every sample; its last value is the line's quantity.
     */
    private static final Object[] BUMPER = {"FRT BUMPER COVER", "PAN", "52119-02B90", "412.50", 1};

    @TempDir
    Path dir;

    /**
     * The preferences outlive each test, so the export path of a deleted temporary folder, the
     * retention and the last upload time are removed here; otherwise the next test would read
     * them.
     */
    @AfterEach
    void forgetTheFolder() {
        Program.prefs().remove("CCC" + EmsSettingsDialog.EXPORT_PATH_KEY);
        Program.prefs().remove(EmsSettingsDialog.AUTO_RS_KEY);
        Program.prefs().remove(EmsSettingsDialog.LAST_UPLOADED_AT_KEY);
    }

    @Test
    void listsTheRecentEstimatesAtStartAndOnRefreshAndRemovesThoseOlderThanTheRetention() throws Exception {
        MainFrame frame = start();
        File folder = dir.toFile();
        // EST1 shows its own vehicle, not EST12's; EST5 was removed, not EST55; OLD20 is kept but past the load period
        assertEquals(List.of("EST1.ENV", "EST12.ENV", "EST55.ENV"), shown(frame).stream().map(Estimation::getFileName).toList());
        // A cell of the list holds a String array; the first column's first element is the VIN.
        assertEquals("4T1B11HK5KU000001", ((String[]) table(frame).getValueAt(0, 0))[0]);
        // EST55 was written without an AD1, so its owner cell holds a single space.
        assertEquals(" ", ((String[]) table(frame).getValueAt(2, 1))[1]);
        // EST5 was written 60 days back, past the 30 days' retention set in start, so its files
        // are deleted from the folder.
        assertFalse(new File(folder, "EST5.VEH").exists());
        // OLD20, at 20 days, stays on disk though the list leaves it out.
        assertTrue(new File(folder, "EST55.VEH").exists() && new File(folder, "OLD20.VEH").exists());
        FileListToolbar toolbar = Ui.all(frame, FileListToolbar.class, t -> true).get(0);
        // The toolbar's count label must show the three listed estimates.
        assertEquals(1, Ui.all(toolbar, JLabel.class, l -> ("3 " + Messages.getBundle().getString("lb_files")).equals(l.getText())).size());
        // filtered by type and source: none is processed yet, all are CCC's
        assertEquals(List.of(), Ui.onEdt(() -> {
            combo(toolbar, "tp_type").setSelectedItem(Messages.getBundle().getString("lb_adjusted"));
            return shown(frame);
        }));
        assertEquals(3, Ui.onEdt(() -> {
            combo(toolbar, "tp_type").setSelectedItem(Messages.getBundle().getString("lb_new"));
            combo(toolbar, "tp_source").setSelectedItem("CCC");
            return shown(frame);
        }).size());

        // A new estimate written after start is only listed once the refresh has read the folder
        // again, so the test polls for the fourth row.
        EmsSamples.write(folder, "EST7", 0, "MAZDA", "JM1BPACL0L1000007", BUMPER);
        Ui.onEdt(() -> {
            button(toolbar, "tp_refresh").doClick();
            return true;
        });
        Ui.waitFor(() -> shown(frame).size() == 4);
        Program.close(frame);
    }

    @Test
    void sortsByEachChoiceBothWays() throws Exception {
        MainFrame frame = start();
        FileListToolbar toolbar = Ui.all(frame, FileListToolbar.class, t -> true).get(0);
        JComboBox<?> sort = combo(toolbar, "tp_order");
        JButton direction = button(toolbar, "tp_order_change_asc", "tp_order_change_desc");
        // Each column is checked in both directions: a column not yet chosen is selected, and
        // choosing the same column again clicks the direction button, which flips the order.
        for (int column = 0; column < sort.getItemCount(); column++) {
            for (int way = 0; way < 2; way++) {
                // Copied because the lambda below needs an effectively final value.
                int c = column;
                List<Estimation> shown = Ui.onEdt(() -> {
                    if (sort.getSelectedIndex() == c) {
                        direction.doClick();
                    } else {
                        sort.setSelectedIndex(c);
                    }
                    return shown(frame);
                });
                // The date column sorts by file date; the others by their upper-cased text, with
                // null counted as empty.
                Comparator<Estimation> order = c == 0 ? Comparator.comparing(Estimation::getFileDate)
                        : Comparator.comparing(e -> StringUtils.defaultString(EstimationColumns.getColumnValue(e, c)).toUpperCase());
                // A sort direction of 0 is taken as ascending.
                assertEquals(shown.stream().sorted(toolbar.getSortDirection() == 0 ? order : order.reversed()).toList(), shown, sort.getItemAt(c) + " " + way);
            }
        }
        Program.close(frame);
    }

    @Test
    void searchOpensTheOneHitOffersSeveralAndSaysWhenNoneIsFound() throws Exception {
        MainFrame frame = start();
        FileListToolbar toolbar = Ui.all(frame, FileListToolbar.class, t -> true).get(0);
        Ui.onEdt(() -> {
            combo(toolbar, "tp_order").setSelectedIndex(5); // make
            return true;
        });
        // Only EST1 is a Toyota among the listed estimates, and the search matches the lower-case
        // text, so its dialog opens straight away.
        search(toolbar, "toyota");
        EstimateDialog dialog = Ui.window(EstimateDialog.class);
        assertEquals("EST1.ENV", dialog.getEstimation().getFileName());
        Ui.onEdt(() -> {
            dialog.setVisible(false);
            return true;
        });

        Ui.onEdt(() -> {
            combo(toolbar, "tp_order").setSelectedIndex(1); // owner's last name, none for EST55
            return true;
        });
        search(toolbar, "roe");
        SelectionDialog selection = Ui.window(SelectionDialog.class);
        JTable hits = Ui.all(selection, JTable.class, t -> true).get(0);
        assertEquals(2, hits.getRowCount());
        // The second hit is double-clicked to show that the chosen row, not the first, is opened.
        doubleClick(hits, 1);
        // The same dialog is reused and must show the estimate of the double-clicked row.
        Ui.waitFor(() -> dialog.isShowing() && dialog.getEstimation() == ((EstimateTableModel) hits.getModel()).getEstimate(1));
        Ui.onEdt(() -> {
            dialog.setVisible(false);
            selection.dispose();
            return true;
        });

        // With no hit a message is shown; Ui.dismiss closes it and returns its text.
        search(toolbar, "zzz");
        assertEquals(Messages.getBundle().getString("ms_not_found"), Ui.dismiss());
        Program.close(frame);
    }

    @Test
    void aDoubleClickOpensTheEstimate() throws Exception {
        MainFrame frame = start();
        doubleClick(table(frame), 0);
        EstimateDialog dialog = Ui.window(EstimateDialog.class);
        assertSame(shown(frame).get(0), dialog.getEstimation());
        assertEquals(1, Ui.all(dialog, JLabel.class, l -> "4T1B11HK5KU000001".equals(l.getText())).size());
        Ui.onEdt(() -> {
            dialog.setVisible(false);
            return true;
        });
        Program.close(frame);
    }

    @Test
    void theBackgroundSyncSendsTheEstimatesNewSinceItsLastRun() throws Exception {
        MainFrame frame = start();
        SourceSyncRunner runner = SearchState.getSyncRunner();
        // Uploads are counted before the run, since the recording server may already hold some
        // from the program's start.
        long opened = uploads("4T1B11HK5KU000001");
        runner.processSources(SearchState.partsParameters);
        Ui.waitFor(() -> uploads("4T1B11HK5KU000001") > opened && SearchState.partsByKey.containsKey(dir.toFile().getPath() + File.separator + "EST1.ENV"));
        // The run stores its time, and the next run sends only what is newer.
        assertTrue(Program.prefs().getLong(EmsSettingsDialog.LAST_UPLOADED_AT_KEY, 0) > 0);

        long sent = uploads("4T1B11HK5KU000001");
        EmsSamples.write(dir.toFile(), "EST7", 0, "MAZDA", "JM1BPACL0L1000007", BUMPER);
        // Debug is on for the second run only, and the assertion below expects its events to be
        // posted.
        SearchState.debugEnabled = true;
        runner.processSources(SearchState.partsParameters);
        SearchState.debugEnabled = false;
        Ui.waitFor(() -> uploads("JM1BPACL0L1000007") == 1);
        // EST1 is not sent again by the second run.
        assertEquals(sent, uploads("4T1B11HK5KU000001"));
        assertTrue(Program.server().recorded("/v3/system-debug").get(0).path("body").path("events").has(SearchState.puTaskType));
        Program.close(frame);
    }

    @Test
    void anEstimateTakesItsOwnAndLetteredFilesAndTheNewestWithinThePageSize() throws Exception {
        File folder = dir.toFile();
        EmsSamples.write(folder, "EST7", 0, "TOYOTA", "4T1B11HK5KU000007", BUMPER);
        // A lettered file with no ENV of its own still belongs to EST7.
        new File(folder, "EST7.AD1").renameTo(new File(folder, "EST7A.AD1"));
        // EST7B has its own ENV, so it is an estimate of its own, not a part of EST7.
        EmsSamples.write(folder, "EST7B", 1, "HONDA", "2HGFC2F59KH00007B", BUMPER);
        EmsSamples.write(folder, "EST71", 2, "FORD", "1FA6P8TH5J5000071", BUMPER);

        // With a page size of 2, only EST7 (0 days) and EST7B (1 day) are loaded; EST71, at 2
        // days, is the oldest and falls out.
        Pair<List<File>, Map<String, List<File>>> files = EmsFileProcessor.loadEnvFilesSince(folder.getPath(), 2, 0, false);
        assertEquals(List.of("EST7.ENV", "EST7B.ENV"), files.getLeft().stream().map(File::getName).toList());
        Estimation estimate = EmsFileProcessor.readEstimate(files.getLeft().get(0), files.getRight());
        assertEquals("TOYOTA", estimate.getMake());
        assertEquals("CLM-EST7", estimate.getClaimNum());
        // The file map is keyed by the estimate's base name.
        assertEquals(5, files.getRight().get("EST7").size());

        // copied, it takes the same files: not EST7B's nor EST71's
        File copy = new File(folder, "copy");
        copy.mkdir();
        assertTrue(EmsFileProcessor.copyFilesToDirectory(folder.getPath(), copy.getPath(), estimate));
        // The copy holds exactly the files grouped under EST7.
        assertEquals(files.getRight().get("EST7").stream().map(File::getName).sorted().toList(), Stream.of(copy.list()).sorted().toList());
    }

    /** EST1, EST12 and EST55 (no AD1: no owner) in the load period, EST5 past the 30 days' retention, OLD20 between them; behind the check. */
    private MainFrame start() throws Exception {
        File folder = dir.toFile();
        EmsSamples.write(folder, "EST1", 0, "TOYOTA", "4T1B11HK5KU000001", BUMPER);
        EmsSamples.write(folder, "EST12", 1, "HONDA", "2HGFC2F59KH000012", BUMPER);
        EmsSamples.write(folder, "EST55", 2, "HONDA", "1HGCV1F34LA000055", BUMPER);
        new File(folder, "EST55.AD1").delete();
        EmsSamples.write(folder, "EST5", 60, "FORD", "1FA6P8TH5J5000005", BUMPER);
        EmsSamples.write(folder, "OLD20", 20, "KIA", "KNDJP3A50K7000020", BUMPER);
        // The export folder and the 30 days' retention must be set before the program starts,
        // which reads them as it loads the list.
        Program.prefs().put("CCC" + EmsSettingsDialog.EXPORT_PATH_KEY, folder.getPath());
        Program.prefs().putInt(EmsSettingsDialog.AUTO_RS_KEY, 30);
        MainFrame frame = Program.startBehindTheCheck();
        // The list loads off the starting thread, so the test waits for its three rows.
        Ui.waitFor(() -> shown(frame).size() == 3);
        return frame;
    }

    private static RowHighlightTable table(MainFrame frame) {
        return Ui.all(frame, RowHighlightTable.class, t -> true).get(0);
    }

    private static List<Estimation> shown(MainFrame frame) {
        EstimateTableModel model = (EstimateTableModel) table(frame).getModel();
        // The estimates in the order the table shows them.
        return IntStream.range(0, model.getRowCount()).mapToObj(model::getEstimate).toList();
    }

    /** The toolbar's button whose tip begins with the text of one of these keys. */
    private JButton button(FileListToolbar toolbar, String... tips) {
        // startsWithAny is used because the direction button's tip changes between the ascending
        // and descending keys.
        return Ui.all(toolbar, JButton.class, b -> StringUtils.startsWithAny(b.getToolTipText(),
                Stream.of(tips).map(Messages.getBundle()::getString).toArray(String[]::new))).get(0);
    }

    /** The toolbar's choice whose tip is the text of this key. */
    private static JComboBox<?> combo(FileListToolbar toolbar, String tip) {
        return Ui.all(toolbar, JComboBox.class, c -> Messages.getBundle().getString(tip).equals(c.getToolTipText())).get(0);
    }

    private void search(FileListToolbar toolbar, String text) {
        Ui.onEdt(() -> {
            Ui.all(toolbar, JTextField.class, f -> true).get(0).setText(text);
            return true;
        });
        // The click is queued rather than waited for, because it can open a modal dialog, which
        // blocks until it is closed.
        Ui.later(button(toolbar, "tp_search")::doClick);
    }

    private static void doubleClick(JTable table, int row) {
        Rectangle cell = Ui.onEdt(() -> table.getCellRect(row, 0, true));
        // A MOUSE_CLICKED event with a click count of 2, 5 pixels inside the first cell of the
        // row.
        Ui.later(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                cell.x + 5, cell.y + 5, 2, false)));
    }

    private static long uploads(String vin) {
        // Counts the recorded full uploads whose body carries this VIN.
        return Program.server().recorded("/v5/full-upload").stream().filter(r -> vin.equals(r.path("body").path("vin").asText())).count();
    }
}
