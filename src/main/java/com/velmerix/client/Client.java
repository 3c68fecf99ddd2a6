/*
 * Holds a client's name, contact and address details as strings. Lombok generates getters, chained
 * setters returning this, equals, hashCode and toString, plus no-arg and all-args constructors in
 * field order.
 */
package com.velmerix.client;

import com.yworks.util.annotation.Obfuscation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
@Obfuscation
public class Client {
    private String clientName;
    private String phone;
    private String email;
    private String address1;
    private String address2;
    private String city;
    private String province;
    private String country;
    private String  postCode;
    private String contactPerson;
    private String pdContactEmail;
}
