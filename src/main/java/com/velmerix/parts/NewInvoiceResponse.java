/*
 * Pairs the next invoice number with a list of invoices, with chainable Lombok accessors.
 */
package com.velmerix.parts;

import com.yworks.util.annotation.Obfuscation;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

@Data
@Accessors(chain = true)
@Obfuscation
public class NewInvoiceResponse {

    Long nextInvoiceNumber;
    List<Invoice> invoices;
}
