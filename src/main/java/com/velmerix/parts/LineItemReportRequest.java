/*
 * Carries one report's identifying fields and its line items. Lombok generates the accessors, and
 * because setters return the object, a request can be built in one chained expression.
 */
package com.velmerix.parts;

import com.yworks.util.annotation.Obfuscation;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

@Data
@Obfuscation
@Accessors(chain = true)
public class LineItemReportRequest {
    private String roNumber;
    private String claimNumber;
    private String estimateId;
    private String vin;
    private String vehicle;
    private List<LineItemDto> lineItems;

    @Data
    @Obfuscation
    @Accessors(chain = true)
    public static class LineItemDto {
        private Integer lineNum;
        private String partsTypeName;
        private String description;
        private String partsNum;
        private Integer qty;
        /**
         * Boxed Double, so it stays null until set.
         */
        private Double amtAfterDisc;
    }

}
