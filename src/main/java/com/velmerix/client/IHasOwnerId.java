/*
 * Lets callers read an owner id from any implementing type, such as ClientV3.
 */
package com.velmerix.client;

import com.yworks.util.annotation.Obfuscation;

@Obfuscation
public interface IHasOwnerId {
    public Long getOwnerId();
}
