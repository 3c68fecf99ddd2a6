/*
 * Adds one boolean flag to ClientV3; Lombok generates chained setters, the constructors, and
 * equality that also compares superclass state.
 */
package com.velmerix.client;

import com.yworks.util.annotation.Obfuscation;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Obfuscation
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
public class ClientV4 extends ClientV3 implements IHasOwnerId {

    /**
     * Stays false under the no-args constructor; the all-args constructor sets it from its only
     * parameter.
     */
    private boolean searchPartsVendor = false;
}
