package com.velmerix.parts;

import com.velmerix.ui.Tier;
import com.yworks.util.annotation.Obfuscation;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.LinkedList;

@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Data
@Obfuscation
public class PartsTypeTieredDisc {
    private String partsType;
    /**
     * The getter hands out this same list. setTieredDiscs may call removeFirst on it after copying
     * a leading tier's value into the parts type, so the object loses that tier once registered.
     */
    private LinkedList<Tier> tieredDisc;

    public String getPartsType() {
        return partsType;
    }

    public LinkedList<Tier> getTieredDisc() {
        return tieredDisc;
    }

    public PartsTypeTieredDisc setPartsType(String partsType) {
        this.partsType = partsType;
        return this;
    }

    public PartsTypeTieredDisc setTieredDisc(LinkedList<Tier> tieredDisc) {
        this.tieredDisc = tieredDisc;
        return this;
    }
}
