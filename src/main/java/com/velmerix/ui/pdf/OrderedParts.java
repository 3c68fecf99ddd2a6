/*
 * Holds one line of a parts list in the pdf package: description, quantity, unit, unit price and
 * amount, all nullable.
 */
package com.velmerix.ui.pdf;

import com.yworks.util.annotation.Obfuscation;
import lombok.Data;

@Data
@Obfuscation
public class OrderedParts {

    private String description;
    private Integer quantity;
    private String unit;
    private Double price;
    private Double amount;

    public OrderedParts setDescription(String description) {
        this.description = description;
        return this;
    }

    public OrderedParts setQuantity(Integer quantity) {
        this.quantity = quantity;
        return this;
    }

    public OrderedParts setUnit(String unit) {
        this.unit = unit;
        return this;
    }

    public OrderedParts setPrice(Double price) {
        this.price = price;
        return this;
    }

    /**
     * Amount is stored as given and is not computed from quantity and price. These chaining
     * setters take the place of Lombok's void ones, so a row can be built in one expression.
     */
    public OrderedParts setAmount(Double amount) {
        this.amount = amount;
        return this;
    }
}
