/*
 * Carries one audit record linking a client id and workstation to an estimate, its VIN, a file
 * name and an error text, with the same Lombok-generated members.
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
public class ClientAd2AuditDto {
    private String clientId;
    private String workstation;
    private String estimate;
    private String vin;
    private String ad2FileName;
    private String rfCoNm;
    private String rfAddr1;
    private String error;

}
