/*
 * Carries one numbered item's text, part numbers and price, with Lombok getters, setters that
 * return this for chaining, and field-based equals, hashCode and toString.
 */
package com.velmerix.parts;

import com.yworks.util.annotation.Obfuscation;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Obfuscation
@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class PartsItemDto {
    int lineNumber;
    String desc;
    String partsNum;
    String altPartsNum;
    String type;
    Double price;
    String cleanPn;
}
