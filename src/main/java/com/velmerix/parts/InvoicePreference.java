/*
 * Holds one invoice setup as a flat bean: the supplier's company details and tax settings, plus
 * the client's bill-to and ship-to addresses. The two halves travel as separate
 * InvoicePreferenceSupplier and InvoicePreferenceClient objects. They are copied field by field by
 * the two-argument constructor, by the getters that build fresh objects, and by the setters that
 * overwrite this instance.
 */
package com.velmerix.parts;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.yworks.util.annotation.Obfuscation;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Null fields are left out of the JSON output. The chained accessors make each generated setter
 * return this, so calls like new InvoicePreference().setId(1L).setCompanyName("A") can be strung
 * together.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@Obfuscation
@Accessors(chain = true)
@NoArgsConstructor
public class InvoicePreference {

    /**
     * The id belongs to neither half, so none of the conversion methods read or write it.
     */
    private Long id;
    /**
     * NotBlank rejects null, empty and whitespace-only values, but only when a validator is run on
     * the object, not inside the setters.
     */
    @NotBlank(message = "Company name is required")
    private String companyName;

    @NotBlank(message = "Company address1 is required")
    private String companyAddress1;

    /**
     * Second address lines carry no constraint and may be null or empty.
     */
    private String companyAddress2;

    @NotBlank(message = "Company city is required")
    private String companyCity;

    @NotBlank(message = "Company zip is required")
    private String companyZip;

    @NotBlank(message = "Company province/state is required")
    private String companyProvince;

    @NotBlank(message = "Company phone is required")
    private String companyPhone;

    @NotBlank(message = "Company email is required")
    private String companyEmail;
    
    /**
     * These defaults hold only after the no-argument constructor. The two-argument constructor and
     * setSupplier replace them with whatever the supplier returns, null included.
     */
    private String supplierTaxId = "";
    private String supplierTaxName = "";
    private Double supplierTaxRate = 0.0;

    @NotBlank(message = "Bill to name is required")
    private String billToName;

    @NotBlank(message = "Bill to address1 is required")
    private String billToAddress1;

    private String billToAddress2;

    @NotBlank(message = "Bill to city is required")
    private String billToCity;

    @NotBlank(message = "Bill to province is required")
    private String billToProvince;

    @NotBlank(message = "Bill to zip is required")
    private String billToZip;

    @NotBlank(message = "Ship to name is required")
    private String shipToName;

    @NotBlank(message = "Ship to address1 is required")
    private String shipToAddress1;

    private String shipToAddress2;

    @NotBlank(message = "Ship to city is required")
    private String shipToCity;

    @NotBlank(message = "Ship to province is required")
    private String shipToProvince;

    @NotBlank(message = "Ship to zip is required")
    private String shipToZip;

    /**
     * Copies every supplier and client field and leaves id null. Both arguments must be non-null,
     * or the first getter call throws NullPointerException.
     */
    public InvoicePreference(InvoicePreferenceSupplier iSupplier, InvoicePreferenceClient iClient){
        companyName = iSupplier.getCompanyName();
        companyAddress1 = iSupplier.getCompanyAddress1();
        companyAddress2 = iSupplier.getCompanyAddress2();
        companyCity = iSupplier.getCompanyCity();
        companyZip = iSupplier.getCompanyZip();
        companyProvince = iSupplier.getCompanyProvince();
        companyPhone = iSupplier.getCompanyPhone();
        companyEmail = iSupplier.getCompanyEmail();
        supplierTaxId = iSupplier.getSupplierTaxId();
        supplierTaxName = iSupplier.getSupplierTaxName();
        supplierTaxRate = iSupplier.getSupplierTaxRate();

        billToName = iClient.getBillToName();
        billToAddress1 = iClient.getBillToAddress1();
        billToAddress2 = iClient.getBillToAddress2();
        billToCity = iClient.getBillToCity();
        billToProvince = iClient.getBillToProvince();
        billToZip = iClient.getBillToZip();

        shipToName = iClient.getShipToName();
        shipToAddress1 = iClient.getShipToAddress1();
        shipToAddress2 = iClient.getShipToAddress2();
        shipToCity = iClient.getShipToCity();
        shipToProvince = iClient.getShipToProvince();
        shipToZip = iClient.getShipToZip();
    }

    /**
     * Builds a new client object from the current bill-to and ship-to fields on each call. Editing
     * the result does not change this instance until it is passed back through setClient.
     */
    public InvoicePreferenceClient getClient(){
        return new InvoicePreferenceClient()
        .setBillToAddress1(billToAddress1)
        .setBillToAddress2(billToAddress2)
        .setBillToCity(billToCity)
        .setBillToName(billToName)
        .setBillToProvince(billToProvince)
        .setBillToZip(billToZip)
        .setShipToAddress1(shipToAddress1)
        .setShipToAddress2(shipToAddress2)
        .setShipToCity(shipToCity)
        .setShipToName(shipToName)
        .setShipToProvince(shipToProvince)
        .setShipToZip(shipToZip);
    }

    /**
     * Same pattern for the company and tax fields, so setSupplier(getSupplier()) leaves the state
     * unchanged.
     */
    public InvoicePreferenceSupplier getSupplier(){
        return new InvoicePreferenceSupplier()
        .setCompanyName(companyName)
        .setCompanyAddress1(companyAddress1)
        .setCompanyAddress2(companyAddress2)
        .setCompanyCity(companyCity)
        .setCompanyPhone(companyPhone)
        .setCompanyEmail(companyEmail)
        .setCompanyProvince(companyProvince)
        .setCompanyZip(companyZip)
        .setSupplierTaxId(supplierTaxId)
        .setSupplierTaxName(supplierTaxName)
        .setSupplierTaxRate(supplierTaxRate);
    }

    /**
     * Overwrites all eleven supplier fields with no merge, so a null from the argument replaces
     * the stored value.
     */
    public void setSupplier(InvoicePreferenceSupplier iSupplier){
        companyName = iSupplier.getCompanyName();
        companyAddress1 = iSupplier.getCompanyAddress1();
        companyAddress2 = iSupplier.getCompanyAddress2();
        companyCity = iSupplier.getCompanyCity();
        companyZip = iSupplier.getCompanyZip();
        companyProvince = iSupplier.getCompanyProvince();
        companyPhone = iSupplier.getCompanyPhone();
        companyEmail = iSupplier.getCompanyEmail();
        supplierTaxId = iSupplier.getSupplierTaxId();
        supplierTaxName = iSupplier.getSupplierTaxName();
        supplierTaxRate = iSupplier.getSupplierTaxRate();
    }

    /**
     * Overwrites all twelve bill-to and ship-to fields the same way, leaving the supplier fields
     * and id untouched.
     */
    public void setClient(InvoicePreferenceClient iClient){
        billToName = iClient.getBillToName();
        billToAddress1 = iClient.getBillToAddress1();
        billToAddress2 = iClient.getBillToAddress2();
        billToCity = iClient.getBillToCity();
        billToProvince = iClient.getBillToProvince();
        billToZip = iClient.getBillToZip();

        shipToName = iClient.getShipToName();
        shipToAddress1 = iClient.getShipToAddress1();
        shipToAddress2 = iClient.getShipToAddress2();
        shipToCity = iClient.getShipToCity();
        shipToProvince = iClient.getShipToProvince();
        shipToZip = iClient.getShipToZip();
    }

    
}
