/*
 * Supplies three fixed LineItem rows built with chained setters; their line numbers are 1, 5 and
 * 9, and the second row carries a long description and an amount of 12123.56.
 */
package com.velmerix.sample;

import com.velmerix.ui.LineItem;

public class SampleLineItems {

    public static LineItem[] getItems() {

        return new LineItem[]{
                new LineItem().setLineNum(1).setPartsTypeName("Aftermarket New").setDescription("R Frt Otr Filler Panel").setPartsNum("84219087").setQty(1).setAmtAfterDisc(123.56),
                new LineItem().setLineNum(5).setPartsTypeName("Aftermarket New").setDescription("L Frt Fog Lamp alfjflasjldkfjlkda  fdajsla fafdj dalafjl fajdlflj").setPartsNum("xfd-450-axde").setQty(1).setAmtAfterDisc(12123.56),
                new LineItem().setLineNum(9).setPartsTypeName("Aftermarket New").setDescription("R Fender Outside").setPartsNum("124-75836").setQty(1).setAmtAfterDisc(23.56)};
    }
}
