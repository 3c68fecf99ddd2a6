/*
 * Groups match results into two maps: client details keyed by a string, and per-line results keyed
 * by an integer, each holding a list of matched inventory entries. Lombok adds getters, chaining
 * setters, and equals, hashCode and toString that compare map contents.
 */
package com.velmerix.parts;

import com.yworks.util.annotation.Obfuscation;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Obfuscation
@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class PartsMatchDto {
    Map<String,PartsMatchClientInfo> clients = new HashMap<>();
    /**
     * Nothing here checks that the key agrees with the stored entry's lineNumber.
     */
    Map<Integer,PartsMatchPartsInfo> parts = new HashMap<>();
    @Obfuscation
    @Getter
    @FieldDefaults(level = AccessLevel.PRIVATE)
    @Setter
    @Accessors(chain = true)
    @EqualsAndHashCode
    @ToString
    public static class PartsMatchPartsInfo {
        private int lineNumber;
        /**
         * Has no initializer, so it is null until set, unlike the outer maps, which start empty.
         */
        private List<MatchingPartsInfo> matchResult;
    }
    @Getter
    @FieldDefaults(level = AccessLevel.PRIVATE)
    @Setter
    @Accessors(chain = true)
    @EqualsAndHashCode
    @ToString
    public static class PartsMatchClientInfo {
        private String clientId;
        private String clientName;
        private String contactPerson;
        private String contactNumber;
    }
    /**
     * The builder uses the all-args constructor, while the no-args one keeps plain construction
     * with chained setters.
     */
    @Obfuscation
    @Getter
    @FieldDefaults(level = AccessLevel.PRIVATE)
    @Setter
    @Accessors(chain = true)
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class MatchingPartsInfo {
        /**
         * Boxed types, so any field left out of the builder stays null.
         */
        private Long inventoryId;
        private Long partsId;
        private String partsName;
        private String partsNumber;
        private String clientId;
        private String location;
        private Integer qty;
        private Double listPrice;
        private Double cost;
    }
}
