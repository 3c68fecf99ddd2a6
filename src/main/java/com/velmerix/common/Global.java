/*
 * Process-wide settings: a modifiable GLOBAL_CONFIG map, default subscription numbers keyed by CAN
 * and USA, the free-trial subscription id, a set of part labels to exclude and a set of upload
 * type codes.
 */
package com.velmerix.common;

import com.yworks.util.annotation.Obfuscation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@Obfuscation
public class Global {
    public static Map<String, Map<String, Object>> GLOBAL_CONFIG = new HashMap<>();
    public static String ALLOW_DISCOUNT_OVERWRITE = "ALLOW_DISCOUNT_OVERWRITE";
    /**
     * Map.of and Set.of give immutable collections, unlike GLOBAL_CONFIG, which callers can
     * change.
     */
    public static Map<String, Integer> DEFAULT_SUB = Map.of("CAN", 68, "USA", 94);
    public static int FREE_TRIAL_SUB_ID = 1;

    public static Set<String> EXCLUDE_PARTS = Set.of("N.A.", "AFTERMARKET NEW");
    public static Set<String> UPLOAD_TYPES = Set.of("PAA", "PAN");

}
