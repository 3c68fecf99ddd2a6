/*
 * Drives the estimate window through its Swing components against the server that Program.server()
 * answers for. Setup writes eight Toyota estimates with the same seven lines and one Honda
 * estimate into a temporary export folder. It points the CCC source's export and trader paths
 * there, removes five EMS settings and starts the main window once for the whole class. Tests open
 * an estimate by double-clicking its row in the main window's list, most of them an estimate of
 * their own, so invoices, edits and pushes of one test do not reach another. They press buttons
 * found by their bundle text, edit cells through their editors and read the model, the cell colors
 * or the DBF and PDF files produced. The frame, the current dialog and the bundle are shared
 * fields, and the window is hidden and cleared after every test.
 */
package com.velmerix.gui.estimate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.linuxense.javadbf.DBFReader;
import com.velmerix.AppUtils;
import com.velmerix.EmsSamples;
import com.velmerix.Program;
import com.velmerix.SearchState;
import com.velmerix.Ui;
import com.velmerix.api.PropertyLoader;
import com.velmerix.gui.MainFrame;
import com.velmerix.gui.RowHighlightTable;
import com.velmerix.gui.EstimateTableModel;
import com.velmerix.gui.components.Messages;
import com.velmerix.gui.dialogs.EmsSettingsDialog;
import com.velmerix.gui.invoice2.InvoiceHistoryDialog;
import com.velmerix.gui.invoice2.MatchPartsTableModel;
import com.velmerix.parts.IssueInvoiceRequest;
import com.velmerix.ui.EmsSourceHelper;
import com.velmerix.ui.ProcessType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * The estimate window opened from the list of the main window begun behind the licence check, one estimate of the
 * export folder per job, against the stand-in server.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EstimateWindowTest {

    /**
     * Temporary root given by JUnit once for the class; the export, trader and picked folders and
     * the test PDF are made under it.
     */
    private Path dir;
    /**
     * Folder the estimates are written to and read from; the CCC export path points here.
     */
    private File export;
    /**
     * Folder a push writes to; the CCC trader path points here, and the manual-target test empties
     * that path only for its own run.
     */
    private File trader;
    private MainFrame frame;
    /**
     * Estimate window of the last open call; it is replaced on each open and used by the helpers
     * and by closeTheWindow.
     */
    private EstimateDialog dialog;
    /**
     * Buttons and messages are found and checked by this bundle's strings rather than by literal
     * text.
     */
    private ResourceBundle bundle;

    /**
     * Non-static because the class uses a per-class lifecycle; it runs once, so all tests share
     * one started program.
     */
    @BeforeAll
    void startWithAnEstimatePerJob(@TempDir Path dir) throws Exception {
        this.dir = dir;
        export = dir.resolve("export").toFile();
        trader = dir.resolve("trader").toFile();
        export.mkdirs();
        trader.mkdirs();
        // Each job becomes an estimate base name; the VIN is 11 fixed characters, the five-letter
        // job and a 1, 17 in all, e.g. 4T1B11HK5KUMATCH1, which the MATCH test invoices against.
        // Lines in order: bumper, headlamp (qty 2), a PAA grille, hood, clips (qty 10), a line
        // whose part number reads ORDER FROM DEALER, and a PAX line; the table rows, counted from
        // 0, follow this order without the PAX line.
        for (String job : new String[] {"MATCH", "EDITS", "BULKS", "APPLY", "PUSHS", "MANUL", "PDFPN", "REPRT"}) {
            EmsSamples.write(export, job, 0, "TOYOTA", "4T1B11HK5KU" + job + "1",
                    new Object[] {"FRONT BUMPER COVER", "PAN", "52119-02B90", "612.00", 1},
                    new Object[] {"HEADLAMP ASSY LH", "PAN", "81150-02B60", "450.00", 2},
                    new Object[] {"GRILLE", "PAA", "TO1200402", "180.00", 1},
                    new Object[] {"HOOD PANEL", "PAN", "53301-02180", "1250.00", 1},
                    new Object[] {"BUMPER CLIPS", "PAN", "90467-A0001", "2.50", 10},
                    new Object[] {"RADIATOR SUPPORT", "PAN", "ORDER FROM DEALER", "240.00", 1},
                    new Object[] {"ROOF MOLDING", "PAX", "75512-06010", "35.00", 1});
        }
        // A second estimate with another base name; the push test checks that its LIN file is not
        // written, so only the opened estimate is pushed.
        EmsSamples.write(export, "PUSHS2", 0, "HONDA", "2HGFC2F59KH000002", new Object[] {"HOOD", "PAN", "60100-TBA-A00", "300", 1});
        // Paths are stored under the source name CCC put before the key, the same source the
        // manual-target test reaches through EmsSourceHelper.
        Program.prefs().put("CCC" + EmsSettingsDialog.EXPORT_PATH_KEY, export.getPath());
        Program.prefs().put("CCC" + EmsSettingsDialog.TRADER_PATH_KEY, trader.getPath());
        // With these keys removed, their values stored before this run cannot change how the lines
        // are priced or pushed.
        for (String key : new String[] {EmsSettingsDialog.AUTO_PUSH_KEY, EmsSettingsDialog.MANUAL_TARGET_KEY, EmsSettingsDialog.PRICE_THRESHOLD_KEY,
                EmsSettingsDialog.APPLY_SHOP_DISCOUNT_KEY, EmsSettingsDialog.ENABLE_OEM_ONLY_KEY}) {
            Program.prefs().remove(key);
        }
        // Started once; every test opens its estimate from this window, and close() shuts it after
        // the last test.
        frame = Program.startBehindTheCheck();
        bundle = Messages.getBundle();
    }

    /**
     * Hides the window instead of disposing it and clears its fields, so the next open starts from
     * empty fields; the edit test also calls it directly before reopening its estimate.
     */
    @AfterEach
    void closeTheWindow() {
        Ui.onEdt(() -> {
            dialog.setVisible(false);
            dialog.clearFields();
            return true;
        });
    }

    @AfterAll
    void close() {
        Program.close(frame);
    }

    /**
     * The headlamp of MATCH is invoiced for 1 before the window opens, with the same VIN and ENV
     * file name and without reducing stock, so the opening finds 1 of its 2 already ordered.
     */
    @Test
    void theLinesShowTheServersMatchesAndWhatIsAlreadyOrdered() throws Exception {
        SearchState.matchService.issueInvoice(SearchState.shopId, SearchState.orgId, SearchState.vendorId, new IssueInvoiceRequest()
                .setVin("4T1B11HK5KUMATCH1").setEmsFileName("MATCH.ENV").setInvoiceNumber(960001L).setInventoryId(1002L).setQty(1)
                .setPrice(500d).setCost(400d).setDescription("HEADLAMP ASSY LH").setInvoiceDate(LocalDateTime.now()).setReduceInventory(false));
        LineItemTableModel model = open("MATCH");

        // the line of an unknown parts type is left out; the clips are not to order, the dealer's line not to change
        assertEquals(List.of(ProcessType.Include, ProcessType.Include, ProcessType.Include, ProcessType.Include,
                ProcessType.Not_To_Order, ProcessType.Not_To_Change), column(model, 0));
        // Column 10 holds the server's matches: the bumper's number has one, the clips' has none.
        assertNotEquals("", model.getValueAt(0, 10));
        assertEquals("", model.getValueAt(4, 10));
        // the headlamp ordered once already on the first opening
        Ui.waitFor(() -> model.getQtyLabels().get(2));
        // The qty label keyed 2 is the headlamp's: estimate qty 2 less the 1 invoiced leaves 1,
        // which becomes its qty in column 2 of row 1 and colors the line yellow.
        assertEquals("2 - 1 = 1", model.getQtyLabels().get(2));
        assertEquals(1, model.getValueAt(1, 2));
        assertEquals(Color.YELLOW, model.getRowColors().get(2));
        assertEquals("MATCH-ID", field(1).getText());
        assertEquals("", field(2).getText());
        assertEquals("40.0", field(3).getText());
    }

    @Test
    void aMatchedPartShowsItsNumberAndOpensItsPhotosOnThePortal() {
        open("MATCH");
        PartsTable table = table();
        // Clicking the match cell of row 0, the bumper, opens the history dialog of its matches.
        Ui.later(() -> click(table, 0, 10));
        InvoiceHistoryDialog matches = Ui.window(InvoiceHistoryDialog.class);
        // The dialog's one table with a MatchPartsTableModel is used; its column 0 holds an array
        // with the prefixed part number at index 0 and the inventory id at index 2.
        MatchPartsTableModel rows = (MatchPartsTableModel) Ui.all(matches, JTable.class, t -> t.getModel() instanceof MatchPartsTableModel).get(0).getModel();
        String[] pn = (String[]) rows.getValueAt(0, 0);
        assertEquals(bundle.getString("lb_pn_prefix") + "52119-02B90", pn[0]);
        assertEquals(bundle.getString("lb_photo"), rows.getValueAt(0, 3));
        // PhotoButtonEditor browses to this address
        assertEquals(new PropertyLoader().getProperties().getProperty("portal.url") + "/parts-photo?inventoryId=1001",
                SearchState.portalUrl + "/parts-photo?inventoryId=" + pn[2]);
        // The history dialog is a window apart from the estimate window, which closeTheWindow only
        // hides, so it is disposed here.
        Ui.onEdt(() -> {
            matches.dispose();
            return true;
        });
    }

    @Test
    void eachKindOfLineEditShowsOnTheRow() {
        LineItemTableModel model = open("EDITS");
        PartsTable table = table();
        // Row 5 is the dealer line, opened as Not_To_Change; its combo takes the type's full name,
        // and the model then gives back the enum.
        edit(table, 5, 0, ProcessType.Include.getFullName());
        // Headlamp qty from 2 to 1.
        edit(table, 1, 2, 1);
        edit(table, 2, 3, "New OEM");
        edit(table, 3, 4, "HOOD PANEL ALUMINIUM");
        assertEquals(ProcessType.Include, model.getValueAt(5, 0));
        assertEquals(1, model.getValueAt(1, 2));
        assertEquals("New OEM", model.getValueAt(2, 3));
        // Pink marks a changed cell; the color is read from the rendered cell, not from the model.
        assertEquals(Color.PINK, background(table, 2, 3));
        assertEquals(Color.PINK, background(table, 3, 4));

        // Apply needs an RO#, as the APPLY test shows, so one is typed first; after it the
        // headlamp's price of 450 is set to 300.
        type(2, "RO-2");
        press("tp_apply");
        edit(table, 1, 9, "300");
        assertEquals(300d, model.getValueAt(1, 9));
        // Column 7 is the discount against the list price: 1 − 300 / 450 gives 33.33 %.
        assertEquals(33.33, model.getValueAt(1, 7));
        assertEquals(Color.PINK, background(table, 1, 9));

        // opened again, the estimate is read afresh
        closeTheWindow();
        // The dealer line set to Include above is back to Not_To_Change, so the edits are not kept
        // in the estimate file.
        assertEquals(ProcessType.Not_To_Change, open("EDITS").getValueAt(5, 0));
    }

    /**
     * Runs the bulk buttons in turn on BULKS; rows from 0 are bumper, headlamp, grille, hood,
     * clips and dealer line.
     */
    @Test
    void theBulkButtonsSetEveryLineAndRestoreUndoesThem() {
        LineItemTableModel model = open("BULKS");
        press("lb_change_all_nc_incl");
        // The include-all question's text must be the include-all warning; it is answered with
        // continue.
        assertEquals(bundle.getString("ms_include_all_warning"), Ui.answer(bundle.getString("ms_continue")));
        Ui.waitFor(() -> model.getValueAt(5, 0) == ProcessType.Include);
        // OEM only sets the PAA grille to not order; the clips stay not to order and the rest are
        // included.
        press("lb_oem_only");
        assertEquals(List.of(ProcessType.Include, ProcessType.Include, ProcessType.Not_To_Order, ProcessType.Include,
                ProcessType.Not_To_Order, ProcessType.Include), column(model, 0));
        // All NC changes the lines to be ordered; the two not-to-order lines keep their type.
        press("lb_all_nc");
        assertEquals(List.of(ProcessType.Not_To_Change, ProcessType.Not_To_Change, ProcessType.Not_To_Order, ProcessType.Not_To_Change,
                ProcessType.Not_To_Order, ProcessType.Not_To_Change), column(model, 0));
        press("lb_all_no");
        assertTrue(column(model, 0).stream().allMatch(ProcessType.Not_To_Order::equals));
        // every line here is of the estimate itself, none of a supplement
        press("lb_supplement");
        assertEquals(0, model.getRowCount());
        // Restore brings the lines back and undoes the bulk types, so row 0 is Include again.
        press("lb_restore");
        assertEquals(ProcessType.Include, model.getValueAt(0, 0));

        type(2, "RO-3");
        press("tp_apply");
        // The bumper's applied price, 612 less 27 %, the same as in the APPLY test.
        assertEquals(446.76, model.getValueAt(0, 9));
        assertTrue(button("tp_push").isEnabled());
        press("lb_restore");
        assertEquals(612d, model.getValueAt(0, 9));
        // the prices are the OEM ones again: they must be applied before a push
        assertTrue(button("tp_apply").isEnabled());
        assertFalse(button("tp_push").isEnabled());
    }

    /**
     * Apply checks its fields in turn: an empty RO# and then a shop discount of 100 are refused
     * with their messages before 10 is accepted.
     */
    @Test
    void applyingTheAmCostPricesTheLinesByTheirTypesTiersAndShopDiscountThenCancelUndoesIt() {
        LineItemTableModel model = open("APPLY");
        press("tp_apply");
        assertEquals(bundle.getString("ms_ro_empty"), Ui.dismiss());
        type(2, "RO-4");
        type(3, "100");
        press("tp_apply");
        assertEquals(bundle.getString("ms_invalid_disc"), Ui.dismiss());
        type(3, "10");
        press("tp_apply");
        // PAN 25 % with 2 % from 500 and 3 more from 1000; PAA 30 % with 5 % extra and the 10 % shop discount entered
        assertEquals(List.of(446.76, 337.5, 99.0, 875.0, 2.5, 240.0), column(model, 9));
        // Column 7 is the discount in percent: bumper 612 passes 500, 25 + 2 = 27 % gives 612 ×
        // 0.73 = 446.76; headlamp 450 at 25 % gives 337.5; grille 30 + 5 + 10 = 45 % of 180 gives
        // 99; hood 1250 passes 1000, 25 + 2 + 3 = 30 % gives 875; clips and dealer line keep their
        // prices at 0 %.
        assertEquals(List.of(27.0, 25.0, 45.0, 30.0, 0.0, 0.0), column(model, 7));
        // Once applied, Apply is disabled and Push enabled; Cancel reverses both and restores the
        // list prices.
        assertFalse(button("tp_apply").isEnabled());
        assertTrue(button("tp_push").isEnabled());

        press("tp_cancel");
        assertEquals(List.of(612.0, 450.0, 180.0, 1250.0, 2.5, 240.0), column(model, 9));
        assertTrue(button("tp_apply").isEnabled());
        assertFalse(button("tp_push").isEnabled());
    }

    @Test
    void pushWritesTheProcessedEstimateToTheTraderFolderAndResetReopensIt() throws Exception {
        LineItemTableModel model = open("PUSHS");
        // The headlamp qty is lowered to 1 before applying, and the estimate ID is then emptied so
        // the first push is refused.
        edit(table(), 1, 2, 1);
        type(2, "RO-5");
        press("tp_apply");
        type(1, "");
        press("tp_push");
        assertEquals(bundle.getString("ms_est_id_empty"), Ui.dismiss());
        type(1, "PUSHS-B");
        press("tp_push");
        // The files are read only after the window reports itself adjusted.
        Ui.waitFor(() -> dialog.isAdjusted());

        // Seven records: the PAX line left out of the table is still written; record 3, the hood,
        // is not checked.
        List<Object[]> lines = records(new File(trader, "PUSHS.LIN"));
        assertEquals(7, lines.size());
        assertRecord(lines.get(0), "PAN", "52119-02B90", "446.76", 1);
        assertRecord(lines.get(1), "PAN", "81150-02B60", "337.50", 1);
        // No discount is typed here, so the grille's 45.00 fits the 40.0 the window shows after
        // opening: 30 + 5 + 40 = 75 % off 180.
        assertRecord(lines.get(2), "PAA", "TO1200402", "45.00", 1);
        // The clips, shown as PAN and not to order, are written with type PAE.
        assertRecord(lines.get(4), "PAE", "90467-A0001", "2.50", 10);
        assertRecord(lines.get(5), "PAN", "ORDER FROM DEALER", "240.00", 1);
        assertRecord(lines.get(6), "PAX", "75512-06010", "35.00", 1);
        // ENV fields 2 and 3 hold the RO# and the estimate ID typed.
        Object[] env = records(new File(trader, "PUSHS.ENV")).get(0);
        assertEquals("RO-5", env[2].toString().trim());
        assertEquals("PUSHS-B", env[3].toString().trim());
        // An AD1 file is written beside the LIN and ENV files.
        assertTrue(new File(trader, "PUSHS.AD1").isFile());
        assertFalse(new File(trader, "PUSHS2.LIN").exists());
        // The push is audited on the server with event PUSH and a subject ending in the ENV file
        // name.
        assertTrue(Program.server().recorded("/v2/audit").stream().anyMatch(a -> a.get("body").get("event").asText().equals("PUSH")
                && a.get("body").get("subject").asText().endsWith("PUSHS.ENV")));
        // After a push, Push is disabled and Reset shown; pressing Reset reads the estimate again,
        // so the headlamp's qty is back to 2 from the file.
        assertFalse(button("tp_push").isEnabled());
        assertTrue(button("tp_reset").isVisible());

        press("tp_reset");
        Ui.waitFor(() -> !button("tp_reset").isVisible() && button("tp_apply").isEnabled());
        assertFalse(dialog.isAdjusted());
        Ui.waitFor(() -> model.getRowCount() == 6 && Integer.valueOf(2).equals(model.getValueAt(1, 2)));
    }

    @Test
    void aPushWithNoTraderFolderAsksTheUserForOne() {
        File picked = dir.resolve("picked").toFile();
        picked.mkdirs();
        open("MANUL");
        Program.prefs().putBoolean(EmsSettingsDialog.MANUAL_TARGET_KEY, true);
        EmsSourceHelper.getMapByName().get("CCC").setTraderPath("");
        try {
            type(2, "RO-6");
            press("tp_apply");
            press("tp_push");
            // The LIN file must then appear in the folder picked.
            choose(picked);
            Ui.waitFor(() -> dialog.isAdjusted() && new File(picked, "MANUL.LIN").isFile());
        } finally {
            Program.prefs().remove(EmsSettingsDialog.MANUAL_TARGET_KEY);
            EmsSourceHelper.getMapByName().get("CCC").setTraderPath(trader.getPath());
        }
    }

    /**
     * The PDF holds one line, line number 6 (the dealer line), then a part number and a
     * description, in the form the server reads from an uploaded estimate PDF.
     */
    @Test
    void theDealerPartNumbersOfTheEstimatePdfFillItsLines() throws Exception {
        LineItemTableModel model = open("PDFPN");
        File pdf = dir.resolve("PDFPN.pdf").toFile();
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
                content.newLineAtOffset(40, 750);
                content.showText("6 53811-02A50 RADIATOR SUPPORT");
                content.endText();
            }
            document.save(pdf);
        }
        press("tp_locate_pdf");
        choose(pdf);
        Ui.waitFor(() -> "53811-02A50".equals(model.getValueAt(5, 5)));
        // the server searched the new number
        Ui.waitFor(() -> !"".equals(model.getValueAt(5, 10)));
    }

    @Test
    void theLineItemReportPdfComesFromTheServer() throws Exception {
        // The saved report is announced in a message answered with cancel; its text is the
        // ms_file_saved string followed by the file's path, which the substring cuts out.
        open("REPRT");
        press("tp_pdf");
        String saved = Ui.answer(bundle.getString("ms_cancel"));
        File pdf = new File(saved.substring(bundle.getString("ms_file_saved").length()));
        try (PDDocument document = Loader.loadPDF(pdf)) {
            String text = new PDFTextStripper().getText(document);
            assertTrue(text.contains("Estimate: REPRT"), text);
            assertTrue(text.contains("1 | New OEM | 52119-02B90 | FRONT BUMPER COVER | 1 | "), text);
            assertFalse(text.contains("BUMPER CLIPS"), text);
        }
    }

    /** Double-clicks the estimate in the main window's list and waits for its lines and the server's matches. */
    private LineItemTableModel open(String base) {
        // The estimate list is the first RowHighlightTable of the main window that has rows.
        RowHighlightTable list = Ui.waitFor(() -> Ui.all(frame, RowHighlightTable.class, t -> t.getRowCount() > 0).stream().findFirst().orElse(null));
        EstimateTableModel estimates = (EstimateTableModel) list.getModel();
        // Finds the list row whose estimate file is the base name with .ENV; the lambda gives null
        // while no row matches.
        int row = Ui.waitFor(() -> {
            for (int r = 0; r < estimates.getRowCount(); r++) {
                if (estimates.getEstimate(r).getFileName().equals(base + ".ENV")) {
                    return r;
                }
            }
            return null;
        });
        Ui.later(() -> click(list, row, 0));
        // The opened window becomes the shared dialog that the helpers search.
        dialog = Ui.window(EstimateDialog.class);
        LineItemTableModel model = (LineItemTableModel) table().getModel();
        // Ready once the table has rows and SearchState holds parts keyed by the estimate's full
        // path.
        Ui.waitFor(() -> model.getRowCount() > 0 && SearchState.partsByKey.containsKey(AppUtils.getFullPath(dialog.getEstimation())));
        // the server's answer recounts the lines once more
        Ui.sleep(500);
        return model;
    }

    private PartsTable table() {
        // The window holds one PartsTable; the first one found is used.
        return Ui.all(dialog, PartsTable.class, t -> true).get(0);
    }

    /** The estimate ID, RO# and shop discount fields, in that order from 1. */
    private JTextField field(int index) {
        // Text fields inside a JTable are cell editors and are skipped, so the index counts only
        // the window's own fields.
        return Ui.all(dialog, JTextField.class, f -> !(f.getParent() instanceof JTable)).get(index - 1);
    }

    private void type(int index, String text) {
        Ui.onEdt(() -> {
            field(index).setText(text);
            return true;
        });
    }

    private AbstractButton button(String key) {
        String text = bundle.getString(key);
        // A button matches by its text or by its tooltip.
        return Ui.waitFor(() -> Ui.all(dialog, AbstractButton.class, b -> text.equals(b.getText()) || text.equals(b.getToolTipText()))
                .stream().findFirst().orElse(null));
    }

    /** Presses a button of the window by its text or tooltip, and lets what it does on the event thread finish. */
    private void press(String key) {
        AbstractButton button = button(key);
        Ui.later(button::doClick);
        Ui.sleep(300);
        Ui.onEdt(() -> true);
    }

    /** Picks this file or folder in the file chooser that opens. */
    private static void choose(File file) {
        // The chooser's dialog is found by the JFileChooser it contains.
        JDialog chooser = Ui.window(JDialog.class, d -> !Ui.all(d, JFileChooser.class, c -> true).isEmpty());
        Ui.onEdt(() -> {
            JFileChooser files = Ui.all(chooser, JFileChooser.class, c -> true).get(0);
            files.setSelectedFile(file);
            // approveSelection ends the chooser as its approve button would.
            files.approveSelection();
            return true;
        });
    }

    private static void click(JTable table, int row, int column) {
        // A MOUSE_CLICKED event with click count 2, two pixels inside the cell's top-left corner,
        // acts as a double-click on that cell.
        Rectangle cell = table.getCellRect(row, column, false);
        table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                cell.x + 2, cell.y + 2, 2, false));
    }

    /** Edits a cell through the editor the table gives it, as a user picks or types the value. */
    private static void edit(PartsTable table, int row, int column, Object value) {
        assertTrue(Ui.onEdt(() -> {
            // editCellAt starts the cell's editor; a combo gets the value selected, and any other
            // editor is taken to be a text field.
            table.editCellAt(row, column);
            Component editor = table.getEditorComponent();
            if (editor instanceof JComboBox<?> combo) {
                combo.setSelectedItem(value);
            } else {
                ((JTextField) editor).setText(value.toString());
            }
            // stopCellEditing returns false when the editor rejects the value, which fails the
            // assertion.
            return table.getCellEditor().stopCellEditing();
        }));
    }

    private static Color background(PartsTable table, int row, int column) {
        // prepareRenderer gives the component as the table paints it, with the colors the table
        // sets for that cell.
        return Ui.onEdt(() -> table.prepareRenderer(table.getCellRenderer(row, column), row, column).getBackground());
    }

    private static List<Object> column(LineItemTableModel model, int column) {
        return Ui.onEdt(() -> {
            List<Object> values = new ArrayList<>();
            for (int row = 0; row < model.getRowCount(); row++) {
                values.add(model.getValueAt(row, column));
            }
            return values;
        });
    }

    private static List<Object[]> records(File file) throws Exception {
        List<Object[]> records = new ArrayList<>();
        try (DBFReader reader = new DBFReader(new FileInputStream(file))) {
            // nextRecord gives null after the last record.
            for (Object[] row = reader.nextRecord(); row != null; row = reader.nextRecord()) {
                records.add(row);
            }
        }
        return records;
    }

    /** LIN fields: LINE_NO, LINE_IND, LINE_DESC, PART_TYPE, GLASS_FLAG, OEM_PARTNO, ALT_PARTNO, ACT_PRICE, PART_QTY. */
    private static void assertRecord(Object[] line, String type, String partNumber, String price, int qty) {
        // The price goes through BigDecimal at scale 2, so 337.5 compares as 337.50; setScale
        // without a rounding mode throws for a price with more decimals.
        assertEquals(List.of(type, partNumber, price, qty), List.of(line[3].toString().trim(), line[5].toString().trim(),
                new java.math.BigDecimal(line[7].toString()).setScale(2).toPlainString(), ((Number) line[8]).intValue()));
    }
}
