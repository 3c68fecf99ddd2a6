/*
 * Groups a part id, file name, VIN and flag into one bean, with Lombok-generated chained setters.
 */
package com.velmerix.parts;

import com.yworks.util.annotation.Obfuscation;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Obfuscation
@Accessors(chain = true)
public class InvoiceHistoryRequest {
    private Long pnId;
    private String emsFileName;
    private String vin;
    private boolean withNextId;
}
