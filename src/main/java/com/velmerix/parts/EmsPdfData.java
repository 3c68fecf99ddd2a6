/*
 * Four-field data holder; Lombok adds an empty constructor, an all-args constructor in declared
 * field order, and setters that return this.
 */
package com.velmerix.parts;

import com.yworks.util.annotation.Obfuscation;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Obfuscation
@Data
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class EmsPdfData {
    private String supplement;
    /**
     * A boxed Integer, so the line number may be null.
     */
    private Integer lineNumber;
    private String partNumber;
    private String description;

}
