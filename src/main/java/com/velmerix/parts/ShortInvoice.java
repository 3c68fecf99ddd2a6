/*
 * Plain data record for one invoice line, from ids and vehicle text to quantities and prices;
 * Lombok generates getters, equals, hashCode, toString and setters that return this.
 */
package com.velmerix.parts;

import com.yworks.util.annotation.Obfuscation;

import lombok.Data;
import lombok.experimental.Accessors;

@Obfuscation
@Data
@Accessors(chain = true)
public class ShortInvoice {
    private Long id;
    private Long inventoryId;
    private String vin;
    private String emsFileName;
    private String description;
    private String partsNumber;
    private Long invoiceNumber;
    private String companyName;
    private String billTo;
    private String shipTo;
    private String invoiceDate;
    private Integer qty;
    private Double price;
    private Double taxRate;
    private Integer reducedQty;
    /**
     * Primitive, so it reads false rather than null when never set.
     */
    private boolean isVoided;
}
