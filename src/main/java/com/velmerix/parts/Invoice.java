/*
 * Holds one invoiced part as a mutable bean. Lombok generates the accessors, equals, hashCode and
 * toString, and the setters return the instance so that fields can be set in one chained
 * expression.
 */
package com.velmerix.parts;

import com.velmerix.client.Tax;
import com.yworks.util.annotation.Obfuscation;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

@Data
@Obfuscation
@Accessors(chain = true)
public class Invoice {
    private Long id;
    private String vin;
    private String emsFileName;
    private Long pnId;
    private Long inventoryId;
    private String description;
    private String partsNumber;
    private Long invoiceNumber;
    private InvoicePreference invoicePreference;
    private String invoiceDate;
    private Integer qty;
    private Double price;
    private Double cost;
    private List<Tax> taxes;
    private Double taxRate;
    private Integer reducedQty;
    /**
     * For this primitive boolean, Lombok drops the is prefix, so the accessors are isVoided() and
     * setVoided().
     */
    private boolean isVoided;
    private String supplierTaxId;
    private Boolean isVendorInventory;
}
