/*
 * Holds a body shop's name, address, contact person and phone, with Lombok chainable setters and
 * both no-arg and all-args constructors.
 */
package com.velmerix.ui;

import com.yworks.util.annotation.Obfuscation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Obfuscation
@Data
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class BodyShopInfo {
    private String name;
    private String address;
    private String contactPerson;
    private String phone;
}
