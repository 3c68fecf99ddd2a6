/*
 * Mutable data holder that groups a file id, vehicle, insurance and claim fields with line item
 * records and a file timestamp; Lombok generates accessors, equals/hashCode and toString, and
 * setters return this for chaining.
 */
package com.velmerix.parts;

import com.yworks.util.annotation.Obfuscation;
import lombok.Data;
import lombok.experimental.Accessors;

import java.time.LocalDateTime;
import java.util.List;

@Obfuscation
@Data
@Accessors(chain = true)
public class EmsInfo {
    private String fileId;
    private String vin;
    private String insurance;
    private String claimNo;
    private String claimCity;
    private String claimCountry;
    private List<LineItemRecord> lineItems;
    /**
     * LocalDateTime carries no time zone or offset.
     */
    private LocalDateTime fileDate;
}
