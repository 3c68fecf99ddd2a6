/*
 * Voids one invoice in the background and reports the outcome in the owning InvoiceSearchDialog.
 * doInBackground sends a void request built from the invoice and the dialog's return-quantity box.
 * It returns a pair: the left value says whether the call completed, and the right value is the
 * boolean the service returned. done hides the busy indicator, picks a message from that pair and
 * the box, marks the invoice voided on success, and refreshes the buttons for the selected row.
 */
package com.velmerix.gui.invoice;

import com.velmerix.SearchState;
import com.velmerix.parts.Invoice;
import com.velmerix.parts.InvoiceVoidRequest;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.commons.lang3.tuple.Pair;

class InvoiceVoidWorker extends SwingWorker<Pair<Boolean, Boolean>, Integer> {
    final ResourceBundle bundle;
    final Invoice invoice;
    final InvoiceSearchDialog dialog;

    InvoiceVoidWorker(InvoiceSearchDialog dialog, ResourceBundle bundle, Invoice invoice) {
        this.dialog = dialog;
        this.bundle = bundle;
        this.invoice = invoice;
    }

    @Override
    protected void done() {
        dialog.busyDialog.setIndeterminate(false);
        dialog.busyDialog.setVisible(false);

        if (isCancelled()) {
            return;
        }

        try {
            Pair<Boolean, Boolean> result = get();
            // Full success means the call completed and either the service restocked or no return
            // was asked for. For example, left true and right false with the box unchecked lands
            // here.
            if (result.getLeft() && (result.getRight() || !dialog.returnQtyCheckBox.isSelected())) {
                JOptionPane.showMessageDialog(dialog, bundle.getString("ms_invoice_void_succ"));
                // Setting the flag and repainting lets the table redraw the row as voided without
                // reloading the search.
                invoice.setVoided(true);
                dialog.invoiceTable.repaint();
            } else if (Boolean.FALSE.equals(result.getLeft())) {
                JOptionPane.showMessageDialog(dialog, bundle.getString("ms_error_voiding_invoice"));
            } else if (Boolean.TRUE.equals(result.getLeft()) && Boolean.TRUE.equals(!result.getRight()) && dialog.returnQtyCheckBox.isSelected()) {
                JOptionPane.showMessageDialog(dialog, bundle.getString("ms_invoice_void_succ_no_return"));
                invoice.setVoided(true);
                dialog.invoiceTable.repaint();
            }
        } catch (Exception ex) {
            InvoiceSearchDialog.LOG.error("Error voiding invoice", ex);
            JOptionPane.showMessageDialog(dialog, bundle.getString("ms_error_voiding_invoice_detail") + ex.getMessage());
        }

        // Runs after every outcome, errors included, so the void button is disabled once the
        // selected invoice is voided.
        dialog.updateButtonsForRow(dialog.invoiceTable.getSelectedRow());
    }

    @Override
    protected Pair<Boolean, Boolean> doInBackground() {
        dialog.busyDialog.setVisible(true);
        dialog.busyDialog.setIndeterminate(true);

        // Stays false unless voidInvoice returns, and it is only placed in the pair on that
        // success path.
        boolean restockedIt = false;
        try {
            // The request carries the invoice id and number, the return flag from the checkbox,
            // the inventory id, and the invoice's reduced quantity as the amount to return.
            restockedIt = SearchState.matchService.voidInvoice(
                    SearchState.shopId,
                    SearchState.orgId,
                    new InvoiceVoidRequest().setId(invoice.getId()).setInvoiceNumber(invoice.getInvoiceNumber())
                            .setReturnQty(dialog.returnQtyCheckBox.isSelected()).setInventoryId(invoice.getInventoryId())
                            .setQty(invoice.getReducedQty()));
            return Pair.of(true, restockedIt);
        } catch (InterruptedException | IOException | URISyntaxException ex) {
            InvoiceSearchDialog.LOG.error("Error voiding invoice", ex);
            return Pair.of(false, false);
        } catch (Exception unhandled) {
            InvoiceSearchDialog.LOG.error("Error voiding invoice", unhandled);
            return Pair.of(false, false);
        }
    }


}
