/*
 * Mutable bean for one estimate line: quantity, part type and numbers, glass flag, amounts and a
 * ProcessType action. Lombok generates accessors whose setters can be chained.
 */
package com.velmerix.ui;

import com.velmerix.parts.PartsType;
import com.yworks.util.annotation.Obfuscation;
import lombok.Data;
import lombok.experimental.Accessors;

@Obfuscation
@Data
@Accessors(chain = true)
public class LineItem {
    private Integer lineNum;
    private Integer qty;
    private PartsType partsType;
    private String partsTypeName;
    private String description;
    private String partsNum;
    private String altPartsNum;
    private Boolean isGlass;
    /**
     * The three money fields start at 0.0 and are only stored. amtAfterDisc is never derived from
     * amount and discOff here, so whoever sets them decides how they relate.
     */
    private Double amount = 0.0;
    private Double discOff = 0.0;
    private Double amtAfterDisc = 0.0;
    /**
     * A line built with the no-arg constructor is Include unless a setter changes it.
     */
    private ProcessType action = ProcessType.Include;
    private Boolean priceFromAMInventory = false;
    private String lineInd;

    public LineItem() {
    }

    /**
     * Each argument replaces its field's default, so a null amount or action stays null instead of
     * 0.0 or Include.
     */
    public LineItem(Integer lineNum, Integer qty, PartsType partsType, String partsTypeName, String description, String partsNum, String altPartsNum, Boolean isGlass, Double amount, Double discOff, Double amtAfterDisc, ProcessType action, Boolean priceFromAMInventory, String lineInd) {
        this.lineNum = lineNum;
        this.qty = qty;
        this.partsType = partsType;
        this.partsTypeName = partsTypeName;
        this.description = description;
        this.partsNum = partsNum;
        this.altPartsNum = altPartsNum;
        this.isGlass = isGlass;
        this.amount = amount;
        this.discOff = discOff;
        this.amtAfterDisc = amtAfterDisc;
        this.action = action;
        this.priceFromAMInventory = priceFromAMInventory;
        this.lineInd = lineInd;
    }


}
