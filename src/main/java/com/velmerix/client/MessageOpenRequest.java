/*
 * Request body naming a client and workstation; Lombok generates accessors, and its setters return
 * the object so calls chain.
 */
package com.velmerix.client;

import com.yworks.util.annotation.Obfuscation;

import jakarta.validation.constraints.NotBlank;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
@Obfuscation
public class MessageOpenRequest {
    @NotBlank
    private String clientId;
    @NotBlank
    private String workstation;
    /**
     * Unlike the two fields above, this has no constraint, so it may be null or empty.
     */
    private String messageTitle;
}
