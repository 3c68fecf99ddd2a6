/*
 * Holds bill-to and ship-to address fields for one client. Each required field has a Jakarta
 * @NotBlank rule, which rejects null, empty or whitespace-only text when the object is validated.
 */
package com.velmerix.parts;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.yworks.util.annotation.Obfuscation;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Null fields are left out of the JSON. Lombok generates the accessors, and chained setters return
 * this so several values can be set in one expression.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@Accessors(chain = true)
@Obfuscation
public class InvoicePreferenceClient {

    private Long id;

    @NotBlank(message = "Client ID is required")
    private String clientId;

    @NotBlank(message = "Bill to name is required")
    private String billToName;

    @NotBlank(message = "Bill to address1 is required")
    private String billToAddress1;

    /**
     * Second address lines have no constraint and may be null or blank.
     */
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
}
