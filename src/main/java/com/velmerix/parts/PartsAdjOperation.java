/*
 * Pairs a description match pattern with a process type; Lombok adds accessors and both
 * constructors.
 */
package com.velmerix.parts;

import com.velmerix.ui.ProcessType;
import com.yworks.util.annotation.Obfuscation;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Obfuscation
public class PartsAdjOperation {

    private String descMatchPattern;
    ProcessType processType;
}
