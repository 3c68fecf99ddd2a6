/*
 * Describes a tax by province or state, name and rate, with chainable Lombok setters; the
 * constraints are checked only when Bean Validation runs on it.
 */
package com.velmerix.client;

import com.yworks.util.annotation.Obfuscation;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
@Obfuscation
public class Tax {
    /**
     * This is the only field without a constraint, so it may be left null.
     */
    private String provinceState;
    @NotBlank(message = "Tax name is required")
    private String name;
    @NotNull(message = "Tax rate is required")
    @Min(value = 0, message = "Tax rate must not be less than 0")
    private Double rate;
}
