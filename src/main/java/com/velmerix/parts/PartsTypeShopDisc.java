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
public class PartsTypeShopDisc {
    private String partsType;
    /**
     * Must be non-null when passed to setShopDiscs, because Collectors.toMap throws
     * NullPointerException on a null value.
     */
    private Double discount;

    public String getPartsType() {
        return partsType;
    }

    public Double getDiscount() {
        return discount;
    }

    public PartsTypeShopDisc setPartsType(String partsType) {
        this.partsType = partsType;
        return this;
    }

    public PartsTypeShopDisc setDiscount(Double discount) {
        this.discount = discount;
        return this;
    }
}
