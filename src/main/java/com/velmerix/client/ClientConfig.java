/*
 * Holds per-client settings as a mutable Lombok bean whose setters return the instance, so calls
 * can be chained.
 */
package com.velmerix.client;

import com.yworks.util.annotation.Obfuscation;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.List;

@Data
@Accessors(chain = true)
@Obfuscation
@AllArgsConstructor
@NoArgsConstructor
public class ClientConfig {
    boolean enableDebug;
    Integer wsId;
    List<String> provinces = new ArrayList<>();
    String country;
    MessageSettings messageSettings;
    boolean allowOffline;
    boolean allowIncludeAll;
    boolean showIncludeAllWarning;
    /**
     * The defaults of 300, the empty province list and loading number 1 apply only through the
     * no-args constructor; the all-args constructor takes every value from its arguments.
     */
    int priceThreshold = 300;
    boolean searchPartsVendor = false;
    boolean extendLoadingPeriod = false;
    private int defaultLoadingPeriod = 0;
    private int defaultLoadingNumber = 1;
}
