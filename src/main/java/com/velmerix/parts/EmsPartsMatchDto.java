/*
 * Holds the result of a parts-matching run as one mutable container: client, vendor and per-part
 * match maps plus pricing, part-number and invoice lookups, each created empty so callers can add
 * entries directly. Lombok generates getters, setters, equals, hashCode and toString for the outer
 * class and every nested class, and chain mode makes each setter return the object so calls can be
 * strung together.
 */
package com.velmerix.parts;

import com.yworks.util.annotation.Obfuscation;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Obfuscation
@Data
@Accessors(chain = true)
public class EmsPartsMatchDto {
    /**
     * All collection fields have no access modifier, so code in this package can reach them
     * directly as well as through the generated accessors.
     */
    Map<String, PartsMatchClientInfo> clients = new HashMap<>();
    Map<Integer, PartsMatchVendorInfo> vendors = new HashMap<>();
    Map<Integer, PartsMatchPartsInfo> parts = new HashMap<>();

    Map<String, PkPnDto> pnMapping = new HashMap<>();

    Map<Integer, Double> amPriceMapping = new HashMap<>();
    Map<String, String> pnAltMapping = new HashMap<>();
    Set<Integer> newParts = new HashSet<>();

    Map<Integer, List<Long>> inventoryWithPicture = new HashMap<>();
    /**
     * Defaults to CLIENT until a setter replaces it.
     */
    InventorySource allowChangePrice = InventorySource.CLIENT;
    /**
     * Set.of gives an immutable set, so calling add or remove on this default throws
     * UnsupportedOperationException; swap the whole set through the setter instead.
     */
    Set<InventorySource> directInvoice = Set.of(InventorySource.CLIENT, InventorySource.SAMEOWNER);
    List<OrderedInvoice> orderedInvoices = new ArrayList<>();

    @Obfuscation
    @Data
    @Accessors(chain = true)
    public static class PartsMatchClientInfo {
        private String clientId;
        private String clientName;
        private String contactPerson;
        private String contactNumber;
        private Long ownerId;
    }

    @Obfuscation
    @Data
    @Accessors(chain = true)
    public static class PartsMatchVendorInfo {
        private Integer vendorId;
        private String vendorName;
        private String contactPerson;
        private String contactNumber;
    }

    @Obfuscation
    @Data
    @Accessors(chain = true)
    public static class PartsMatchPartsInfo {
        private int lineNumber;
        /**
         * Both lists start empty rather than null, so readers can iterate them without a null
         * check unless a setter stores null.
         */
        private List<MatchingPartsInfo> matchResult = new ArrayList<>();
        private List<VendorPartsInfo> vendorParts = new ArrayList<>();
    }

    @Obfuscation
    @Data
    @Accessors(chain = true)
    public static class MatchingPartsInfo {
        private Long inventoryId;
        private String clientId;
        /**
         * Unlike the list fields, these sets have no initializer and stay null until set.
         */
        private Set<String> partsNames;
        private Long pnId;
        private String partsNumber;
        private String cleanPn;
        private Set<String> altNumbers;
        private Integer qty;
        private Double listPrice;
        private Double cost;
        private String type;
        private String location;
        private InventorySource inventorySource;
    }

    @Obfuscation
    @Data
    @Accessors(chain = true)
    public static class VendorPartsInfo {
        private Long inventoryId;
        private Integer vendorId;
        private Set<String> partsNames;
        private Long pnId;
        private String partsNumber;
        private String cleanPn;
        private Set<String> altNumbers;
        private Integer qty;
        private Double listPrice;
        private Double cost;
        private String type;
        private String location;
    }

    @Obfuscation
    @Data
    @Accessors(chain = true)
    public static class OrderedInvoice {
        private String pn;
        private String partsName;
        private Long invoiceNumber;
        private Date invoiceDate;
        /**
         * A primitive int, so an unset quantity reads as 0, whereas the Integer qty fields above
         * read as null.
         */
        private int qty;
    }
}
