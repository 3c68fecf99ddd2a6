/*
 * Upgrade notice holding a force flag and a download URL, with Lombok chained setters.
 */
package com.velmerix.common;

import com.yworks.util.annotation.Obfuscation;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@Obfuscation
public class VerUpgrade {
    private Boolean forceUpgrade;
    private String downloadUrl;
}
