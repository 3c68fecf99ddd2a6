/*
 * Holds one supplier's company contact details and tax settings under a client ID. The contact
 * fields have @NotBlank rules and the tax fields have defaults.
 */
package com.velmerix.parts;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.yworks.util.annotation.Obfuscation;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;
import lombok.experimental.Accessors;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@Accessors(chain = true)
@Obfuscation
public class InvoicePreferenceSupplier {

    private Long id;

    @NotBlank(message = "Client ID is required")
    private String clientId;

    @NotBlank(message = "Company name is required")
    private String companyName;

    @NotBlank(message = "Company address1 is required")
    private String companyAddress1;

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
     * The tax ID, name and rate start as empty text and 0.0 and are not validated. Since they are
     * non-null, NON_NULL still writes them unless they are explicitly set to null.
     */
    private String supplierTaxId = "";

    private String supplierTaxName = "";

    private Double supplierTaxRate = 0.0;

    /**
     * The Boolean wrapper starts at false, so it reads false rather than null when never set.
     */
    private Boolean isDefault = false;
}
