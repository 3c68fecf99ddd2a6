package com.velmerix.parts;

import com.velmerix.ui.Tier;
import com.yworks.util.annotation.Obfuscation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@Obfuscation
public class PartsTypeHelper {
    /**
     * Filled only by initMap and never cleared, so keys from an earlier call remain after a later
     * call.
     */
    private static final Map<String, PartsType> mapByType = new HashMap<>();
    private static final Map<String, PartsType> mapByName = new HashMap<>();
    private static final Map<String, PartsType> mapByDesc = new HashMap<>();
    private static Map<String, LinkedList<Tier>> tieredDiscs = new HashMap<>();
    private static Map<String, Double> extraDiscs = new HashMap<>();
    private static Map<String, Double> shopDiscs = new HashMap<>();
    private static PartsType targetType;
    private static Map<String, String> altPartsTypeReplacement;
    private static Map<String, String> partsNumReplacement;
    /**
     * Returned on any lookup miss. Its type, name and desc are UNKNOWN, its discount is 0, and
     * excluded is its only true flag.
     */
    private final static PartsType defaultType = new PartsType(0, "UNKNOWN", "UNKNOWN", "UNKNOWN", "", 0d, false, true, false, false, false, false, false);
    private static String markRemovedType = "PAE";
    private final static String discSpecType = "PAN";
    private static Set<String> excludedTypes = new HashSet<>();

    /**
     * Holds the same list object passed to initMap, and is null until initMap runs.
     */
    private static List<PartsType> allTypes;

    public static void initMap(List<PartsType> partsTypes) {
        allTypes = partsTypes;
        // With duplicate keys, the later element overwrites the earlier one in that map, while
        // allTypes still holds both.
        for (PartsType type : partsTypes) {
            mapByType.put(type.getType(), type);
            mapByName.put(type.getName(), type);
            mapByDesc.put(type.getDesc(), type);
        }
    }

    public static PartsType getByType(String type) {
        return mapByType.getOrDefault(type, defaultType);
    }

    public static PartsType getByName(String name) {
        return mapByName.getOrDefault(name, defaultType);
    }

    public static PartsType getByDesc(String desc) {
        return mapByDesc.getOrDefault(desc, defaultType);
    }

    public static List<PartsType> getTypes() {
        return allTypes;
    }

    public static void setTargetType(PartsType type) {
        targetType = type;
    }

    public static PartsType getTargetType() {
        return targetType;
    }

    public static String getDiscSpecType() {
        return discSpecType;
    }

    public static List<PartsType> getShopDiscountTypes() {
        return allTypes.stream().filter(PartsType::isApplyShopDiscount).toList();
    }

    /**
     * A match on type, desc or name counts, so the type can be given in any of the three forms.
     */
    public static boolean isShopDiscountType(String type) {
        return getShopDiscountTypes().stream().anyMatch(p -> p.getType().equals(type) || p.getDesc().equals(type) || p.getName().equals(type));
    }

    public static Map<String, String> getAltPartsTypeReplacement() {
        return altPartsTypeReplacement;
    }

    public static void setAltPartsTypeReplacement(Map<String, String> map) {
        altPartsTypeReplacement = map;
    }

    public static PartsType getDefaultType() {
        return defaultType;
    }

    public static String getMarkRemovedType() {
        return markRemovedType;
    }

    public static Set<String> getExcludedTypes() {
        return excludedTypes;
    }

    public static Map<String, String> getPartsNumReplacement() {
        return partsNumReplacement;
    }

    public static void setPartsNumReplacement(Map<String, String> map) {
        partsNumReplacement = map;
    }

    /**
     * Keyed by desc, so types that share a desc keep only the last one's discount. Returns an
     * empty map before initMap runs.
     */
    public static Map<String, Double> getDiscount() {
        Map<String, Double> result = new HashMap<>();
        if (allTypes != null) {
            for (PartsType type : allTypes) {
                result.put(type.getDesc(), type.getDiscount());
            }
        }
        return result;
    }

    public static void setExcludedTypes(Set<String> types) {
        excludedTypes = types;
    }

    public static void setMarkRemovedType(String type) {
        markRemovedType = type;
    }

    public static Map<String, LinkedList<Tier>> getTieredDiscs() {
        return tieredDiscs;
    }

    /**
     * A null or empty list keeps the previous map. Otherwise the map is replaced whole, and a
     * repeated partsType makes toMap throw IllegalStateException.
     */
    public static void setTieredDiscs(List<PartsTypeTieredDisc> tdList) {
        if (tdList != null && !tdList.isEmpty()) {
            tieredDiscs = tdList.stream().collect(
                    Collectors.toMap(
                            PartsTypeTieredDisc::getPartsType,
                            tts -> {
                                LinkedList<Tier> tiers = tts.getTieredDisc();
                                // a leading tier with step amount -1 carries the base discount of the parts type
                                if (tiers != null && tiers.getFirst().getStepAmount() == -1) {
                                    // Example: tiers with stepAmount/discIncrease of -1/5.0 and
                                    // then 100/2.0 set this PartsType's discount to 5.0, and only
                                    // the 100/2.0 tier is stored.
                                    PartsType thisPt = getByType(tts.getPartsType());
                                    for (PartsType pType : allTypes) {
                                        // Equality is Lombok's field-by-field check, so the first
                                        // list entry equal to the looked-up type gets the new
                                        // discount. A miss yields defaultType, which matches no
                                        // entry unless one has identical fields.
                                        if (pType.equals(thisPt)) {
                                            pType.setDiscount(tiers.getFirst().getDiscIncrease());
                                            break;
                                        }
                                    }
                                    // Runs on the caller's own list, so the PartsTypeTieredDisc
                                    // passed in no longer holds the leading tier.
                                    tiers.removeFirst();
                                }
                                return tiers;
                            }
                    )
            );
        }
    }

    /**
     * Follows the same rule as setTieredDiscs: the map is replaced only for a non-empty list. A
     * repeated partsType or a null discount makes toMap throw.
     */
    public static void setExtraDiscs(List<PartsTypeExtraDisc> extraDiscList) {
        if (extraDiscList != null && !extraDiscList.isEmpty()) {
            extraDiscs = extraDiscList.stream().collect(
                    Collectors.toMap(
                            PartsTypeExtraDisc::getPartsType,
                            PartsTypeExtraDisc::getDiscount
                    )
            );
        }
    }

    /**
     * Keys are whatever partsType strings were given; they are not checked against the registered
     * types.
     */
    public static void setShopDiscs(List<PartsTypeShopDisc> shopDiscList) {
        if (shopDiscList != null && !shopDiscList.isEmpty()) {
            shopDiscs = shopDiscList.stream().collect(
                    Collectors.toMap(
                            PartsTypeShopDisc::getPartsType,
                            PartsTypeShopDisc::getDiscount
                    )
            );
        }
    }

    public static Map<String, Double> getExtraDiscs() {
        return extraDiscs;
    }

    public static Map<String, Double> getShopDiscs() {
        return shopDiscs;
    }

    public static List<PartsType> getAllTypes() {
        return allTypes;
    }
}
