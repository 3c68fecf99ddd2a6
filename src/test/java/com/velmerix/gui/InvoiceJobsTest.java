/*
 * Drives the invoice work end to end through the Swing windows and checks the result both in the
 * saved PDFs and on the server. Every test first calls start, which writes an estimate file into a
 * temporary folder, points the first source's preferences at it and opens the main window; start
 * also sets the frame and bundle fields that the other helpers read. From there a test opens an
 * estimate and the invoice of its first match, or the inventory menu's dialogs, and reads the
 * program's state through Program.server() and the SearchState statics. All component reads and
 * writes go through Ui.onEdt or Ui.later on the event thread.
 */
package com.velmerix.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmerix.AppUtils;
import com.velmerix.EmsSamples;
import com.velmerix.Program;
import com.velmerix.SearchState;
import com.velmerix.Ui;
import com.velmerix.client.Tax;
import com.velmerix.gui.components.Messages;
import com.velmerix.gui.dialogs.EmsSettingsDialog;
import com.velmerix.gui.estimate.EstimateDialog;
import com.velmerix.gui.estimate.LineItemTableModel;
import com.velmerix.gui.estimate.PartsTable;
import com.velmerix.gui.invoice.InvoicePreferenceDialog;
import com.velmerix.gui.invoice.InvoiceSearchDialog;
import com.velmerix.gui.invoice.InvoiceSettingsDialog;
import com.velmerix.gui.invoice2.InvoiceDialog;
import com.velmerix.gui.invoice2.InvoiceHistoryDialog;
import com.velmerix.gui.invoice2.InvoiceTableModel;
import com.velmerix.parts.Invoice;
import com.velmerix.parts.InvoicePreference;
import com.velmerix.parts.InvoicePreferenceSupplier;
import com.velmerix.parts.InvoiceVoidRequest;
import com.velmerix.parts.IssueInvoiceRequest;
import com.velmerix.parts.PartsItemDto;
import com.velmerix.ui.EmsVehicleDto;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The invoice jobs, begun behind the licence check against the stand-in, which keeps the stock and the invoices:
 * from an estimate line's match column, and from the main window's Inventory menu.
 */
class InvoiceJobsTest {

    /**
     * JUnit creates a fresh folder for each test, so estimate files and saved PDFs from one test
     * never show up in the list of another.
     */
    @TempDir
    Path dir;

    /**
     * Set by start and closed in close; null until start has run.
     */
    private MainFrame frame;

    /**
     * Loaded in start, after the program has chosen its language, so button and message texts
     * match what the windows show.
     */
    private ResourceBundle bundle;

    /**
     * Runs after every test, so a failed assertion cannot leave a dialog open for the next test.
     */
    @AfterEach
    void close() {
        Ui.onEdt(() -> {
            // Disposes every showing window except the main one, such as message boxes and the
            // invoice, history and estimate dialogs, before the main window itself is closed.
            Arrays.stream(Window.getWindows()).filter(w -> w != frame && w.isShowing()).forEach(Window::dispose);
            // The returned value is only there because Ui.onEdt expects one.
            return true;
        });
        Program.close(frame);
    }

    @Test
    void anIssuedInvoiceLeavesLessToInvoiceOnTheLineUntilItIsVoided() throws Exception {
        // the vendor's bumper covers: more in stock than the 2 on the line
        String vin = start(new Object[] {"FRONT BUMPER COVER", "PAA", "TO1000412", "210", 2});
        // The quantity choice offers each count from 1 up to the quantity still to invoice, so 2
        // on the line gives [1, 2].
        InvoiceDialog invoice = openInvoice(vin);
        assertEquals(List.of(1, 2), offered(invoice));
        // The fourth text field holds the number the invoice will take; the later checks count on
        // from it.
        long number = Long.parseLong(field(invoice, 3).getText());
        // A description of one space counts as blank, so the preview is refused with a message.
        type(field(invoice, 1), " ");
        Ui.press(invoice, bundle.getString("bt_preview_invoice"));
        assertEquals("Description is required", Ui.dismiss());

        type(field(invoice, 1), "BUMPER - LINE 1");
        Ui.press(invoice, bundle.getString("bt_issue_invoice"));
        // Issuing saves the PDF and reports its path; the first line of the text starts with the
        // number shown in the dialog.
        assertTrue(pdfText(Ui.dismiss()).startsWith("INVOICE " + number));
        Ui.waitFor(() -> !invoice.isDisplayable());
        LineItemTableModel line = (LineItemTableModel) Ui.all(Ui.window(EstimateDialog.class), PartsTable.class, t -> true).get(0).getModel();
        // The label reads ordered minus invoiced equals left: with 2 on the line and 1 invoiced it
        // becomes "2 - 1 = 1".
        Ui.waitFor(() -> "2 - 1 = 1".equals(line.getQtyLabels().get(1)));
        // Finds the saved invoice by its number; orElseThrow fails the test if the server did not
        // keep it.
        Invoice issued = Program.server().invoices().stream().filter(i -> i.getInvoiceNumber() == number).findFirst().orElseThrow();
        assertEquals("BUMPER - LINE 1", issued.getDescription());
        // The rate is the 13 percent HST of the program's Ontario configuration.
        assertEquals(13.0, issued.getTaxRate());

        // reopened, the line has one left to invoice and the history the next number
        InvoiceDialog again = openInvoice(vin);
        // Only one is left to invoice, so 1 is the only choice.
        assertEquals(List.of(1), offered(again));
        // The next number is the previous one plus 1.
        assertEquals(number + 1, Long.parseLong(field(again, 3).getText()));
        // the last one invoiced, the line is ordered in full: its match opens no invoice
        Ui.press(again, bundle.getString("bt_issue_invoice"));
        pdfText(Ui.dismiss());
        // With both invoiced the line reads "2 - 2 = 0", and the match is refused with the
        // already-ordered message instead.
        Ui.waitFor(() -> "2 - 2 = 0".equals(line.getQtyLabels().get(1)));
        openMatch(Ui.all(Ui.window(EstimateDialog.class), PartsTable.class, t -> true).get(0));
        assertEquals(bundle.getString("msg_already_ordered"), Ui.dismiss());

        // Voids the first invoice through the client itself and asks for its reduced quantity to
        // be returned to the stock.
        SearchState.matchService.voidInvoice(SearchState.shopId, SearchState.orgId, new InvoiceVoidRequest().setId(issued.getId())
                .setInvoiceNumber(number).setReturnQty(true).setInventoryId(issued.getInventoryId()).setQty(issued.getReducedQty()));
        // Reopening the estimate reloads the server's matches, so the invoiced count now leaves
        // out the voided invoice.
        openEstimate(vin);
        InvoiceDialog afterVoid = openInvoice(vin);
        assertEquals(List.of(1), offered(afterVoid));
        Ui.press(afterVoid, bundle.getString("bt_preview_invoice"));
        // Voided numbers are not given out again: after number and number + 1 were issued, the
        // preview shows number + 2.
        assertEquals("INVOICE PREVIEW " + (number + 2), pdfText(Ui.dismiss()).lines().findFirst().orElseThrow());
        // A preview, unlike issuing, leaves the invoice dialog open.
        assertTrue(afterVoid.isShowing());
    }

    @Test
    void aSupplierSavedFromTheCustomPreferenceIsSavedOnTheServerAndUsedOnTheInvoice() throws Exception {
        String vin = start(new Object[] {"FENDER RH", "PAN", "53811-02A50", "402.50", 1});
        InvoiceDialog invoice = openInvoice(vin);
        // The phone of the first saved supplier is used to find its field in the custom preference
        // dialog.
        String phone = SearchState.primaryPref.getSuppliers().get(0).getCompanyPhone();
        Ui.press(invoice, bundle.getString("bt_custom"));
        InvoicePreferenceDialog custom = Ui.window(InvoicePreferenceDialog.class);
        type(Ui.all(custom, JTextField.class, f -> phone.equals(f.getText())).get(0), "416-555-7777");
        Ui.press(custom, bundle.getString("bt_save_supplier"));
        assertEquals(bundle.getString("msg_supplier_saved"), Ui.dismiss());
        // The custom dialog is closed by hand; the supplier it saved should still reach the
        // invoice that is issued next.
        Ui.onEdt(() -> {
            custom.dispose();
            return true;
        });

        Ui.press(invoice, bundle.getString("bt_issue_invoice"));
        assertTrue(pdfText(Ui.dismiss()).contains("416-555-7777"));
        // The new phone is read back from the server's preference, not from the program's copy.
        assertEquals("416-555-7777", SearchState.matchService.getInvoicePreferenceV2(SearchState.shopId, SearchState.orgId)
                .getSuppliers().get(0).getCompanyPhone());
        // The issued invoice keeps its own copy of the preference, which holds the new phone.
        assertEquals("416-555-7777", Program.server().invoices().stream().filter(i -> vin.equals(i.getVin())).findFirst()
                .orElseThrow().getInvoicePreference().getCompanyPhone());
    }

    @Test
    void outsideCanadaEachSupplierShowsItsOwnSavedTax() throws Exception {
        // Outside Canada each supplier carries its own tax name and rate; the finally block sets
        // the country back to CAN.
        Program.server().systemConfig().setCountry("USA");
        // A second supplier with a tax of its own, in the same province as the first.
        InvoicePreferenceSupplier lakeside = new InvoicePreferenceSupplier().setClientId(Program.SHOP).setCompanyName("Lakeside Parts")
                .setCompanyAddress1("9 Lake Rd").setCompanyCity("Toronto").setCompanyZip("M4C 1A1").setCompanyProvince("ON")
                .setCompanyPhone("416-555-0101").setCompanyEmail("parts@lakeside.example").setSupplierTaxId("99-1234567")
                .setSupplierTaxName("STATE").setSupplierTaxRate(7.5);
        try {
            String vin = start(new Object[] {"FENDER RH", "PAN", "53811-02A50", "402.50", 1});
            String maple = SearchState.primaryPref.getSuppliers().get(0).getSupplierTaxId();
            // a second supplier in the same province, saved as the settings dialog saves a new one
            lakeside.setId(SearchState.matchService.updateInvoicePreferenceSupplier(SearchState.shopId, SearchState.orgId, SearchState.vendorId, lakeside));
            // The program's copy of the preference is updated by hand, since the dialogs read
            // their supplier list from it.
            SearchState.primaryPref.getSuppliers().add(lakeside);

            InvoiceSettingsDialog settings = openFromInventoryMenu("mu_inventory_settings", InvoiceSettingsDialog.class);
            // The first supplier's tax fields show HST at 13.0.
            assertEquals(List.of("HST", "13.0"), tax(settings, maple));
            pick(settings, "Lakeside Parts");
            assertEquals(List.of("STATE", "7.5"), tax(settings, "99-1234567"));
            Ui.onEdt(() -> {
                settings.dispose();
                return true;
            });

            // The invoice's custom preference dialog must show the same taxes per supplier as the
            // settings dialog.
            Ui.press(openInvoice(vin), bundle.getString("bt_custom"));
            InvoicePreferenceDialog custom = Ui.window(InvoicePreferenceDialog.class);
            assertEquals(List.of("HST", "13.0"), tax(custom, maple));
            pick(custom, "Lakeside Parts");
            assertEquals(List.of("STATE", "7.5"), tax(custom, "99-1234567"));
        } finally {
            Program.server().systemConfig().setCountry("CAN");
            // Skips the delete when the save failed before an id was given.
            if (lakeside.getId() != null) {
                SearchState.matchService.deleteInvoicePreferenceSupplier(SearchState.shopId, SearchState.orgId, SearchState.vendorId, lakeside.getId());
            }
        }
    }

    @Test
    void theListFindsInvoicesByFilterAndPrintsTheSelectedOne() throws Exception {
        String vin = start();
        // Issued directly through the client with the inventory reduced; the list should find it.
        long number = issue(vin, true);
        InvoiceSearchDialog list = openFromInventoryMenu("mu_invoice_list", InvoiceSearchDialog.class);
        // Printing with no row selected asks the user to select an invoice first.
        Ui.press(list, bundle.getString("btn_print_inv"));
        assertEquals(bundle.getString("ms_select_invoice_print"), Ui.dismiss());

        // Searching by invoice number alone, with the VIN field empty, finds just that invoice.
        search(list, "", String.valueOf(number));
        Ui.waitFor(() -> numbers(list).equals(List.of(number)));
        // 1 x 210.00 with 13% HST
        assertEquals(237.3, (Double) Ui.onEdt(() -> Ui.all(list, JTable.class, t -> true).get(0).getValueAt(0, 10)), 1e-9);
        // Prints the invoice in the only row; the PDF starts with its number.
        Ui.press(list, bundle.getString("btn_print_inv"));
        assertTrue(pdfText(Ui.dismiss()).startsWith("INVOICE " + number));

        // A number 1000 past the one issued matches nothing: the list says so and is left empty.
        search(list, "", String.valueOf(number + 1000));
        assertEquals(bundle.getString("ms_no_invoices_found"), Ui.dismiss());
        assertEquals(List.of(), numbers(list));
        // The VIN is 17 characters long, so substring(9) is its last 8; a partial VIN still finds
        // the invoice.
        search(list, vin.substring(9), "");
        Ui.waitFor(() -> numbers(list).equals(List.of(number)));
    }

    @Test
    void aVoidedInvoiceIsGreyedWithOrWithoutItsQuantityReturned() throws Exception {
        String vin = start();
        // Takes one cover from the stock.
        long reduced = issue(vin, true);
        // Leaves the stock as it is.
        long notReduced = issue(vin, false);
        // Stock read after both invoices, as the baseline for both voids.
        int stock = stock();
        InvoiceSearchDialog list = openFromInventoryMenu("mu_invoice_list", InvoiceSearchDialog.class);
        search(list, vin, "");
        // The later invoice is listed first, so rows 0 and 1 hold notReduced and reduced.
        Ui.waitFor(() -> numbers(list).equals(List.of(notReduced, reduced)));
        JTable table = Ui.all(list, JTable.class, t -> true).get(0);
        AbstractButton returnQty = Ui.button(list, bundle.getString("lb_return_qty"));

        // Selecting the row is what sets the return-quantity box, so the selection must come
        // before the check of that box.
        Ui.onEdt(() -> {
            table.setRowSelectionInterval(1, 1);
            return true;
        });
        assertTrue(returnQty.isSelected());
        Ui.press(list, bundle.getString("btn_void_inv"));
        Ui.answer("Yes");
        assertEquals(bundle.getString("ms_invoice_void_succ"), Ui.dismiss());
        // Returning the quantity of the invoice that reduced the stock puts the one cover back.
        assertEquals(stock + 1, stock());

        // nothing was taken from the stock by this one: asked to return it, the void says none came back
        Ui.onEdt(() -> {
            // The box is checked again by hand, after the selection, for the invoice that took
            // nothing from the stock.
            table.setRowSelectionInterval(0, 0);
            returnQty.setSelected(true);
            return true;
        });
        Ui.press(list, bundle.getString("btn_void_inv"));
        Ui.answer("Yes");
        // A different message reports that no quantity came back.
        assertEquals(bundle.getString("ms_invoice_void_succ_no_return"), Ui.dismiss());
        InvoiceTableModel model = (InvoiceTableModel) table.getModel();
        // Waits until the table's model has both invoices marked as voided before the colour is
        // read.
        Ui.waitFor(() -> model.getInvoice(0).isVoided() && model.getInvoice(1).isVoided());
        // Voided rows are painted on a light grey background.
        assertEquals(java.awt.Color.lightGray, Ui.onEdt(() -> table.prepareRenderer(table.getCellRenderer(1, 1), 1, 1).getBackground()));
        // The second void added nothing, so the stock stays one above the baseline.
        assertEquals(stock + 1, stock());
    }

    @Test
    void theLocalPreferenceIsSavedInThePreferencesAndReadBack() throws Exception {
        // Clears every local invoice preference left from earlier runs, so the values read back
        // can only come from this test.
        for (String key : Program.prefs().keys()) {
            if (key.startsWith("invoice.")) {
                Program.prefs().remove(key);
            }
        }
        start();
        InvoiceSettingsDialog settings = openFromInventoryMenu("mu_inventory_settings", InvoiceSettingsDialog.class);
        Ui.onEdt(() -> {
            // doClick runs here on the event thread; the sync fills the local preference from the
            // server's, as the bill-to province and supplier name checks below show.
            Ui.button(settings, bundle.getString("bt_sync")).doClick();
            return true;
        });
        List<JTextField> fields = Ui.all(settings, JTextField.class, JTextField::isEditable);
        // The fifth editable field from the end is the one saved as the ship-to name.
        type(Ui.onEdt(() -> fields.get(fields.size() - 5)), "Bay 2 Receiving");
        // Several buttons carry the save text; the last one found saves the local preference.
        List<AbstractButton> saves = Ui.all(settings, AbstractButton.class, b -> bundle.getString("bt_save").equals(b.getText()));
        // Queued with Ui.later instead of run through Ui.onEdt, which waits, so the message box
        // the save opens does not hold the test.
        Ui.later(saves.get(saves.size() - 1)::doClick);
        assertEquals(bundle.getString("ms_succ_save_local_pref"), Ui.dismiss());

        assertEquals("Bay 2 Receiving", Program.prefs().get("invoice.ship.to.name", null));
        assertEquals("ON", Program.prefs().get("invoice.bill.to.province", null));
        // The secondary preference held by the program now has the same first supplier as the
        // primary one.
        assertEquals(SearchState.primaryPref.getSuppliers().get(0).getCompanyName(), SearchState.secondaryPref.getSuppliers().get(0).getCompanyName());
        assertEquals("ON", SearchState.secondaryPref.getClient().getBillToProvince());
        Ui.onEdt(() -> {
            settings.dispose();
            return true;
        });
        // A reopened settings dialog reads the name back from the preferences, and exactly one
        // field shows it.
        InvoiceSettingsDialog reopened = openFromInventoryMenu("mu_inventory_settings", InvoiceSettingsDialog.class);
        assertEquals(1, Ui.all(reopened, JTextField.class, f -> "Bay 2 Receiving".equals(f.getText())).size());
    }

    /** Writes an estimate with these lines in the export folder of the CCC source and starts the program. */
    private String start(Object[]... lines) throws Exception {
        // The last 6 digits of System.nanoTime are appended, giving a 17-character VIN that
        // differs from run to run, so server invoices left by earlier runs do not match it.
        String vin = "2T1BURHE0KC" + StringUtils.right(String.valueOf(System.nanoTime()), 6);
        // With no lines given, the estimate has one default line of quantity 1.
        EmsSamples.write(dir.toFile(), "INV1", 0, "TOYOTA", vin, lines.length > 0 ? lines : new Object[][] {{"HOOD", "PAN", "60100-TBA-A00", "300", 1}});
        // Preference keys are the source name followed by the key constant, here for the first
        // source.
        Program.prefs().put("CCC" + EmsSettingsDialog.EXPORT_PATH_KEY, dir.toString());
        Program.prefs().put("CCC" + EmsSettingsDialog.TRADER_PATH_KEY, new File(dir.toFile(), "trader").getPath());
        // Opens the main window past the licence check; the fields below depend on it.
        frame = Program.startBehindTheCheck();
        bundle = Messages.getBundle();
        return vin;
    }

    /** Opens the estimate from the list, then the invoice of its first line's first match. */
    private InvoiceDialog openInvoice(String vin) {
        // Column 10 of the parts table is the match column; openMatch double-clicks it on the
        // first line.
        openMatch(openEstimate(vin));
        InvoiceDialog invoice = Ui.window(InvoiceDialog.class);
        // The quantity choice fills once the dialog has loaded, so its contents are only read
        // after that.
        Ui.waitFor(() -> combo(invoice).getItemCount() > 0);
        return invoice;
    }

    /** Opens the history of the first line's match column, then its first match. */
    private static void openMatch(PartsTable lines) {
        // Row 0, column 10: the first line's match cell, which opens the invoice history of that
        // match.
        doubleClick(lines, 0, 10);
        // Double-clicking the first row of the history opens the invoice of that match.
        doubleClick(Ui.all(Ui.window(InvoiceHistoryDialog.class), JTable.class, t -> true).get(0), 0, 0);
    }

    /**
     * Opens the estimate from the list and waits for the server's matches of its lines. The lines' quantities left
     * are counted when it opens, from the invoices of the server's previous answer.
     */
    private PartsTable openEstimate(String vin) {
        // The key of the program's parts answers is the full path of the estimate file.
        String key = dir + File.separator + "INV1.ENV";
        // Hides the other windows and keeps the answer already held, so the wait below can tell
        // that a new one has arrived.
        Object before = Ui.onEdt(() -> {
            Arrays.stream(Window.getWindows()).filter(w -> w != frame && w.isShowing()).forEach(w -> w.setVisible(false));
            return SearchState.partsByKey.get(key);
        });
        // Waits for a row whose first cell contains the VIN; deepToString also turns a null cell
        // into text, so it cannot throw here.
        JTable estimates = Ui.waitFor(() -> Ui.all(frame, JTable.class, t -> t.getRowCount() > 0
                && Arrays.deepToString(new Object[] {t.getValueAt(0, 0)}).contains(vin)).stream().findFirst().orElse(null));
        doubleClick(estimates, 0, 0);
        PartsTable lines = Ui.all(Ui.window(EstimateDialog.class), PartsTable.class, t -> true).get(0);
        // Waits for a new answer object, not just any answer, and for the first line's match cell
        // to be filled.
        Ui.waitFor(() -> SearchState.partsByKey.get(key) != null && SearchState.partsByKey.get(key) != before
                && StringUtils.isNotBlank((String) lines.getValueAt(0, 10)));
        return lines;
    }

    private <T extends Window> T openFromInventoryMenu(String item, Class<T> type) {
        Ui.press(frame.getJMenuBar(), bundle.getString(item));
        return Ui.window(type);
    }

    /** Issues an invoice for one of the vendor's bumper covers with the program's client, as the invoice dialog does. */
    private long issue(String vin, boolean reduceInventory) throws Exception {
        // Takes the next number after the highest on the server; with no invoices yet it is 5001.
        long number = Program.server().invoices().stream().mapToLong(Invoice::getInvoiceNumber).max().orElse(5000) + 1;
        // Quantity 1 of inventory id 1006 at 210.00 with 13 percent HST; reduceInventory decides
        // whether the stock goes down by 1.
        SearchState.matchService.issueInvoice(SearchState.shopId, SearchState.orgId, SearchState.vendorId, new IssueInvoiceRequest()
                .setVin(vin).setEmsFileName("INV1.ENV").setInvoiceNumber(number).setDescription("BUMPER COVER")
                .setInvoiceDate(LocalDateTime.now()).setInventoryId(1006L).setPrice(210.0).setCost(140.0).setQty(1)
                .setInvoicePreference(new InvoicePreference(SearchState.primaryPref.getSuppliers().get(0), SearchState.primaryPref.getClient()))
                .setReduceInventory(reduceInventory).setTaxes(List.of(new Tax().setProvinceState("ON").setName("HST").setRate(13.0))));
        return number;
    }

    /** The vendor's bumper covers in stock, as the server answers a parts search. */
    private int stock() throws Exception {
        return SearchState.matchService.collectParts(SearchState.shopId, SearchState.orgId, SearchState.vendorId,
                        new EmsVehicleDto().setDoSearch(true).setPartsItemList(List.of(new PartsItemDto()
                                .setLineNumber(1).setPartsNum("TO1000412").setAltPartsNum("").setType("PAA"))))
                .getParts().get(1).getVendorParts().get(0).getQty();
    }

    private void search(InvoiceSearchDialog list, String vin, String number) {
        Ui.onEdt(() -> {
            // The first text field takes the VIN, the second the invoice number; an empty string
            // leaves that filter out.
            List<JTextField> fields = Ui.all(list, JTextField.class, t -> true);
            fields.get(0).setText(vin);
            fields.get(1).setText(number);
            return true;
        });
        Ui.press(list, bundle.getString("tp_search"));
    }

    /** The invoice numbers the list shows. */
    private static List<Long> numbers(InvoiceSearchDialog list) {
        JTable table = Ui.all(list, JTable.class, t -> true).get(0);
        // Column 0 of each row holds the invoice number as a Long.
        return Ui.onEdt(() -> IntStream.range(0, table.getRowCount()).mapToObj(r -> (Long) table.getValueAt(r, 0)).toList());
    }

    private static List<Integer> offered(InvoiceDialog invoice) {
        // Reads every choice of the quantity box, in order.
        return Ui.onEdt(() -> IntStream.range(0, combo(invoice).getItemCount()).mapToObj(combo(invoice)::getItemAt).toList());
    }

    @SuppressWarnings("unchecked")
    private static JComboBox<Integer> combo(InvoiceDialog invoice) {
        // The quantity choice is the first combo box in the dialog.
        return Ui.all(invoice, JComboBox.class, c -> true).get(0);
    }

    /** The text fields of the invoice dialog: part #, description, location, invoice #, list price, cost. */
    private static JTextField field(InvoiceDialog invoice, int index) {
        // Looked up again on each call, on the event thread; index 3 is the invoice number.
        return Ui.onEdt(() -> Ui.all(invoice, JTextField.class, f -> true).get(index));
    }

    /** The supplier's tax name and rate: the fields after its tax id. */
    private static List<String> tax(Window dialog, String taxId) {
        return Ui.onEdt(() -> {
            List<JTextField> fields = Ui.all(dialog, JTextField.class, f -> true);
            // Finds the field holding the tax id and reads the two after it; orElseThrow fails the
            // test if no field holds that id.
            int at = fields.indexOf(fields.stream().filter(f -> taxId.equals(f.getText())).findFirst().orElseThrow());
            return List.of(fields.get(at + 1).getText(), fields.get(at + 2).getText());
        });
    }

    /** Picks the supplier in the dialog's supplier choice. */
    private static void pick(Window dialog, String supplier) {
        Ui.onEdt(() -> {
            // Picks the combo box whose model lists the supplier; the cast expects a
            // DefaultComboBoxModel and throws if another model is used.
            Ui.all(dialog, JComboBox.class, c -> ((DefaultComboBoxModel<?>) c.getModel()).getIndexOf(supplier) >= 0).get(0).setSelectedItem(supplier);
            return true;
        });
    }

    private static void type(JTextField field, String text) {
        Ui.onEdt(() -> {
            field.setText(text);
            return true;
        });
    }

    private static void doubleClick(JTable table, int row, int column) {
        Ui.later(() -> {
            Rectangle cell = table.getCellRect(row, column, true);
            // A single click event with a click count of 2, at 2 pixels inside the cell, is what
            // the double-click listeners react to; no press or release is sent.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    cell.x + 2, cell.y + 2, 2, false));
        });
    }

    /** The text of the PDF that the message says was saved (no PDF viewer opens it here). */
    private String pdfText(String message) throws Exception {
        // The message is the saved text followed by the file path; the assertion shows the whole
        // message when it is something else.
        assertTrue(message.startsWith(bundle.getString("ms_file_saved")), message);
        // The path is what follows the saved text; try-with-resources closes the document once its
        // text is read.
        try (PDDocument pdf = Loader.loadPDF(new File(message.substring(bundle.getString("ms_file_saved").length())))) {
            return new PDFTextStripper().getText(pdf);
        }
    }
}
