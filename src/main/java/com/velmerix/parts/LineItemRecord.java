/*
 * Mutable holder for one line's identifiers, part pricing, labor hours and amounts, paint stage
 * and tone, and further amounts with tax flags; it computes nothing itself.
 */
package com.velmerix.parts;

import com.yworks.util.annotation.Obfuscation;

import java.math.BigDecimal;

/**
 * Lombok generates accessors, equals, hashCode and toString over all fields; chained setters
 * return this, as in new LineItemRecord().setLineNo(1).setPartQty(2).
 */
@lombok.Data
@lombok.experimental.Accessors(chain = true)
@Obfuscation
public class LineItemRecord {
    private int lineNo;
    private String lineInd;
    private int lineRef;
    private String tranCode;
    private String dbRef;
    private int unqSeq;
    private String whoPays;
    private String lineDesc;
    private String partType;
    private boolean partDesJ;
    private boolean glassFlag;
    private String oemPartno;
    private boolean priceInc;
    private boolean altPartI;
    private boolean taxPart;
    /**
     * Generated equals uses BigDecimal.equals, so 5.0 and 5.00 differ; unset amounts stay null,
     * while int and boolean fields start at 0 and false.
     */
    private BigDecimal dbPrice;
    private BigDecimal actPrice;
    private boolean priceJ;
    private boolean certPart;
    private int partQty;
    private String altCoId;
    private String altPartno;
    private boolean altOverrd;
    private String altPartm;
    private BigDecimal prtDsmkP;
    private BigDecimal prtDsmkM;
    private String modLbrTy;
    private BigDecimal dbHrs;
    private BigDecimal modLbHrs;
    private boolean lbrInc;
    private String lbrOp;
    private boolean lbrHrsJ;
    private boolean lbrTypJ;
    private boolean lbrOpJ;
    private int paintStg;
    private int paintTone;
    private boolean lbrTax;
    private BigDecimal lbrAmt;
    private BigDecimal miscAmt;
    private boolean miscSublt;
    private boolean miscTax;
    private String bettType;
    private BigDecimal bettPctg;
    private BigDecimal bettAmt;
    private boolean bettTax;
}
