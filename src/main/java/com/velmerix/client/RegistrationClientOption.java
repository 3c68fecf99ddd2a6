/*
 * Pair of an oid and a name, with Lombok-generated accessors, equals and hashCode.
 */
package com.velmerix.client;

import com.yworks.util.annotation.Obfuscation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Obfuscation
public class RegistrationClientOption {
    private String oid;
    private String name;
}
