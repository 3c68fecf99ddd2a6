/*
 * Extends Client with owner, facility, search and inventory settings, and satisfies IHasOwnerId
 * through the Lombok-generated getOwnerId.
 */
package com.velmerix.client;

import com.velmerix.parts.InventorySource;
import com.yworks.util.annotation.Obfuscation;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import java.util.Map;
import java.util.Set;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@Obfuscation
@AllArgsConstructor
@NoArgsConstructor
public class ClientV3 extends Client implements IHasOwnerId {

    private String clientId;

    private Long ownerId;

    private boolean ownerHasMultipleFacilities;

    private boolean enablePartsSearch;

    /**
     * Values are untyped Objects, so readers must cast them.
     */
    private Map<String, Object> configuration;

    @Deprecated
    private Integer partsSearchScope = 0;

    private Set<InventorySource> inventorySources;

    private boolean allowOffline;
    private boolean allowIncludeAll;
    /**
     * This 300 and the false defaults below apply only through the no-args constructor.
     */
    private int priceThreshold = 300;
    private boolean searchPartsVendor = false;
    private boolean extendLoadingPeriod = false;
}
