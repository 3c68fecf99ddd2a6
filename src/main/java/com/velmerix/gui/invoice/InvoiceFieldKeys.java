/*
 * Defines dot-separated string constants for invoice header fields: company contact details,
 * supplier tax identity and rate, and parallel bill-to and ship-to address sets, plus one key for
 * a default client preference. The class holds only constants and has no behaviour.
 */
package com.velmerix.gui.invoice;

public class InvoiceFieldKeys {

    public static final String COMPANY_NAME = "invoice.company.name";

    public static final String COMPANY_ADDRESS1 = "invoice.company.address1";

    public static final String COMPANY_ADDRESS2 = "invoice.company.address2";

    public static final String COMPANY_CITY = "invoice.company.city";

    public static final String COMPANY_PROVINCE = "invoice.company.province";

    public static final String COMPANY_ZIP = "invoice.company.zip";

    public static final String COMPANY_PHONE = "invoice.company.phone";

    public static final String COMPANY_EMAIL = "invoice.company.email";

    /**
     * Supplier tax data is split into three separate keys: the id, the rate and the display name.
     */
    public static final String SUPPLIER_TAX_ID = "invoice.supplier.tax.id";

    public static final String SUPPLIER_TAX_RATE = "invoice.supplier.tax.rate";

    public static final String SUPPLIER_TAX_NAME = "invoice.supplier.tax.name";

    /**
     * Bill-to and ship-to keys mirror each other field for field and differ only in the "bill.to"
     * or "ship.to" segment.
     */
    public static final String BILL_TO_NAME = "invoice.bill.to.name";

    public static final String BILL_TO_ADDRESS1 = "invoice.bill.to.address1";

    public static final String BILL_TO_ADDRESS2 = "invoice.bill.to.address2";

    public static final String BILL_TO_CITY = "invoice.bill.to.city";

    public static final String BILL_TO_PROVINCE = "invoice.bill.to.province";

    public static final String BILL_TO_ZIP = "invoice.bill.to.zip";

    public static final String SHIP_TO_NAME = "invoice.ship.to.name";

    public static final String SHIP_TO_ADDRESS1 = "invoice.ship.to.address1";

    public static final String SHIP_TO_ADDRESS2 = "invoice.ship.to.address2";

    public static final String SHIP_TO_CITY = "invoice.ship.to.city";

    public static final String SHIP_TO_PROVINCE = "invoice.ship.to.province";

    public static final String SHIP_TO_ZIP = "invoice.ship.to.zip";


    /**
     * Unlike every other key here, this one starts with "default." rather than "invoice.".
     */
    public static final String DEFAULT_CLIENT_PREFERENCE = "default.invoice.preference.client";

}
