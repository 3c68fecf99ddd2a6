/*
 * Checks the AppUtils rules behind the invoice forms: the tax name and rate for a province, read
 * from SearchState.taxes, and the e-mail and web address validators.
 */
package com.velmerix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmerix.client.Tax;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

/**
 * The rules the invoice forms rest on: the taxes of a province, and the e-mail and address checks.
 */
class InvoiceRulesTest {

    @Test
    void aProvincesTaxesAreNamedTogetherAndAddedUp() {
        // This replaces the shared static tax list, and the new list stays in place for any later
        // test in the same JVM.
        SearchState.taxes = List.of(new Tax().setProvinceState("ON").setName("HST").setRate(13.0),
                new Tax().setProvinceState("QC").setName("GST").setRate(5.0), new Tax().setProvinceState("QC").setName("QST").setRate(9.975));

        assertEquals(Pair.of("HST", 13.0), AppUtils.getTaxNameAndRate("ON"));
        // QC has two entries, so their names are joined with "+" in list order and their rates are
        // added: 5.0 + 9.975 = 14.975.
        assertEquals(Pair.of("GST+QST", 14.975), AppUtils.getTaxNameAndRate("QC"));
        // The text "null" matches no province and gives an empty name with a rate of 0.0.
        assertEquals(Pair.of("", 0.0), AppUtils.getTaxNameAndRate("null"));
    }

    @Test
    void anEmailNeedsANameAndADomainWithItsEnding() {
        assertTrue(AppUtils.isValidEmail("parts@maplecollision.example"));
        assertTrue(AppUtils.isValidEmail("dana.whitfield+parts@maple-collision.co.uk"));
        // Each rejected input is passed as the assertion message, so a failure shows which one
        // passed.
        for (String wrong : new String[] {null, "", "ventes@laval", "ventes.laval.example", "dana whitfield@maple.example", "@maple.example"}) {
            assertFalse(AppUtils.isValidEmail(wrong), wrong);
        }
    }

    @Test
    void onlyAnAbsoluteWebAddressIsOpened() {
        assertTrue(AppUtils.isValidUrl("http://localhost:18080/portal/desktop/login"));
        assertTrue(AppUtils.isValidUrl(" https://www.velmerix.example/news "));
        for (String wrong : new String[] {null, " ", "/portal/parts-inventory", "javascript:alert(1)", "file:///etc/passwd", "http://"}) {
            assertFalse(AppUtils.isValidUrl(wrong), wrong);
        }
    }
}
