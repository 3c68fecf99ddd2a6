/*
 * Holds one matching inventory part with its stock, price, vendor or client contact and invoice
 * history, and turns it into the three-line string arrays shown in each display column. Lombok
 * generates the accessors, chaining setters that return this, an all-fields constructor and a
 * builder.
 */
package com.velmerix.gui.invoice2;

import com.velmerix.gui.components.Messages;
import com.velmerix.parts.Invoice;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@AllArgsConstructor
@Builder(builderClassName = "MatchPartsBuilder", builderMethodName = "builder")
public class MatchParts {
    private Long inventoryId;
    private String type;
    private Set<String> partsDescs;
    private Long pnId;
    private String partsNumber;
    private String cleanPn;
    private String clientId;
    private String clientName;
    private Integer vendorId;
    private String vendorName;
    private Integer qty;
    private Double listPrice;
    private Double cost;
    private String contactPerson;
    private String contactNumber;
    private String location;
    private List<Invoice> invoices;
    private boolean hasPicture;

    public String[] getPnCells() {
        String partsNumberLb = "PN# ";
        ResourceBundle translation = Messages.getBundle();
        if (translation != null) {
            partsNumberLb = translation.getString("lb_pn_prefix");
        }
        // Gives the labelled part number, the descriptions joined by " | ", and then the inventory
        // id; a null partsDescs or inventoryId throws.
        return new String[]{partsNumberLb + partsNumber, String.join(" | ", partsDescs), inventoryId.toString()};
    }

    public String[] getPriceCells() {
        ResourceBundle translation = Messages.getBundle();
        NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
        String listPriceLb = "List Price";
        String qtyLb = "Qty";
        if (translation != null) {
            listPriceLb = translation.getString("lb_list_price");
            qtyLb = translation.getString("lb_qty");
        }
        // The US currency format shows 12.5 as "$12.50", and the empty middle entry leaves a blank
        // line between price and quantity.
        return new String[]{listPriceLb + ": " + formatter.format(listPrice), "", qtyLb + ": " + qty};
    }

    public String[] getVendorCells() {
        // Shows vendorName when vendorId is set and clientName otherwise; a null contact field
        // appears as the text "null".
        return new String[]{vendorId != null ? vendorName : clientName, contactPerson + " @ " + contactNumber, location};
    }
}
