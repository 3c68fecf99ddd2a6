/*
 * Holds a step amount and a discount increase as nullable Doubles. Lombok supplies the getters,
 * equality and both constructors, while the hand-written setters return the instance so calls can
 * be chained.
 */
package com.velmerix.ui;

import com.yworks.util.annotation.Obfuscation;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Obfuscation
public class Tier {

    private Double stepAmount;
    private Double discIncrease;

    public Tier setStepAmount(Double stepAmount) {
        this.stepAmount = stepAmount;
        return this;
    }

    public Tier setDiscIncrease(Double discIncrease) {
        this.discIncrease = discIncrease;
        return this;
    }
}
