/*
 * Runs an invoice search in the background and loads the results into the owning
 * InvoiceSearchDialog. doInBackground shows the dialog's busy indicator and calls the shared match
 * service with the shop and organisation ids from SearchState. done hides the indicator, fills the
 * table model, and then either reports no matches or selects the first row.
 */
package com.velmerix.gui.invoice;

import com.velmerix.SearchState;
import com.velmerix.parts.Invoice;
import com.velmerix.parts.InvoiceSearchRequest;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

class InvoiceSearchWorker extends SwingWorker<List<Invoice>, Integer> {
    final ResourceBundle bundle;
    final InvoiceSearchRequest request;
    final InvoiceSearchDialog dialog;

    InvoiceSearchWorker(InvoiceSearchDialog dialog, ResourceBundle bundle, InvoiceSearchRequest request) {
        this.dialog = dialog;
        this.bundle = bundle;
        this.request = request;
    }

    @Override
    protected void done() {
        // The indicator is hidden before the cancel check, so it never stays up after a cancelled
        // search.
        dialog.busyDialog.setIndeterminate(false);
        dialog.busyDialog.setVisible(false);

        if (isCancelled()) {
            return;
        }

        try {
            // get rethrows any failure from the background search, and the catch below logs it and
            // shows it to the user.
            List<Invoice> result = get();
            dialog.invoiceTableModel.setInvoices(result);
            // An empty result still replaces the table contents, clearing earlier rows before the
            // message appears.
            if (result.isEmpty()) {
                JOptionPane.showMessageDialog(dialog, bundle.getString("ms_no_invoices_found"));
            } else {
                // Selecting row 0 fires the dialog's selection listener, so the void button and
                // the return box reflect the first invoice.
                dialog.invoiceTable.setRowSelectionInterval(0, 0);
            }
        } catch (Exception ex) {
            InvoiceSearchDialog.LOG.error("Error searching invoices", ex);
            JOptionPane.showMessageDialog(dialog, bundle.getString("ms_error_searching_invoice") + ex.getMessage());
        }
    }

    @Override
    protected List<Invoice> doInBackground() throws URISyntaxException, IOException, InterruptedException {
        dialog.busyDialog.setVisible(true);
        dialog.busyDialog.setIndeterminate(true);

        return SearchState.matchService.searchInvoices(
                SearchState.shopId, SearchState.orgId, request);
    }
}
