/*
 * Pairs one client's address preferences with its supplier entries. Both start non-null, so a new
 * instance serializes as an empty client object and an empty suppliers array.
 */
package com.velmerix.parts;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.yworks.util.annotation.Obfuscation;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@Accessors(chain = true)
@Obfuscation
public class InvoicePreferenceV2 {

    private InvoicePreferenceClient client = new InvoicePreferenceClient();

    private List<InvoicePreferenceSupplier> suppliers = new ArrayList<>();
}
