/*
 * Declares a get and set pair for the client invoice preference and another for the supplier
 * invoice preference, leaving storage to implementers.
 */
package com.velmerix.gui.invoice;

import com.velmerix.parts.InvoicePreferenceClient;
import com.velmerix.parts.InvoicePreferenceSupplier;

public interface InvoicePreferenceAccessor {

    void setClientPreference(InvoicePreferenceClient client);

    void setSupplierPreference(InvoicePreferenceSupplier supplier);

    InvoicePreferenceClient getClientPreference();

    InvoicePreferenceSupplier getSupplierPreference();

}
