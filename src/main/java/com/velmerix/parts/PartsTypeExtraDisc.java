package com.velmerix.parts;

import com.yworks.util.annotation.Obfuscation;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Data
@Obfuscation
public class PartsTypeExtraDisc {
    /**
     * Each value must appear only once in a list given to setExtraDiscs, because Collectors.toMap
     * throws IllegalStateException on a duplicate key.
     */
    private String partsType;
    private Double discount;

    public String getPartsType() {
        return partsType;
    }

    public Double getDiscount() {
        return discount;
    }

    public PartsTypeExtraDisc setPartsType(String partsType) {
        this.partsType = partsType;
        return this;
    }

    public PartsTypeExtraDisc setDiscount(Double discount) {
        this.discount = discount;
        return this;
    }
}
