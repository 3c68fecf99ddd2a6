/*
 * Holds a workstation, a path and a lastTime value, with Lombok-generated chainable accessors.
 */
package com.velmerix.parts;

import com.yworks.util.annotation.Obfuscation;

import lombok.Data;
import lombok.experimental.Accessors;

@Obfuscation
@Data
@Accessors(chain = true)
public class PkPnError {
    private String workstation;
    private String path;
    private Long lastTime;
}
