/*
 * Pairs two untyped JSON trees, a source and a target, in a chainable Lombok bean; their shape is
 * not checked here.
 */
package com.velmerix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.yworks.util.annotation.Obfuscation;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@Obfuscation
@NoArgsConstructor
@AllArgsConstructor
public class ClientEmsFolderDto {
    private JsonNode source;
    private JsonNode target;
}
