/*
 * Carries a message click from a client workstation in a chainable bean.
 */
package com.velmerix.client;

import com.yworks.util.annotation.Obfuscation;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import jakarta.validation.constraints.NotBlank;

@Data
@Obfuscation
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
public class MessageClickRequest {

    /**
     * NotBlank rejects null, empty or whitespace-only values, but only where Jakarta validation
     * runs.
     */
    @NotBlank
    private String clientId;

    @NotBlank
    private String workstation;

    private String messageTitle;
}
