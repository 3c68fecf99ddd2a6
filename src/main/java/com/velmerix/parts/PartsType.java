package com.velmerix.parts;

import com.yworks.util.annotation.Obfuscation;
import lombok.Data;
import lombok.ToString;

@ToString
@Data
@Obfuscation
public class PartsType {
    /**
     * Type, name and desc each become a lookup key in PartsTypeHelper. When two instances share a
     * key, the instance registered later wins that key.
     */
    private Integer id;
    private String type;
    private String name;
    private String desc;
    private String targetPrefix;
    /**
     * This is boxed, so it may be null. PartsTypeHelper.getDiscount copies it, null included, into
     * a map keyed by desc.
     */
    private Double discount;
    /**
     * The field keeps its is prefix, so the getter is isTarget() and the setter is
     * setTarget(boolean).
     */
    private boolean isTarget;
    private boolean excluded;
    private boolean isExcludeTarget;
    private boolean keepType;
    private boolean allowKeepType;
    private boolean enforce;
    private boolean applyShopDiscount;

    public Integer getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getTargetPrefix() {
        return targetPrefix;
    }

    public Double getDiscount() {
        return discount;
    }

    public boolean isTarget() {
        return isTarget;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public boolean isExcludeTarget() {
        return isExcludeTarget;
    }

    public boolean isKeepType() {
        return keepType;
    }

    public boolean isAllowKeepType() {
        return allowKeepType;
    }

    public boolean isEnforce() {
        return enforce;
    }

    public boolean isApplyShopDiscount() {
        return applyShopDiscount;
    }

    public PartsType setId(Integer id) {
        this.id = id;
        return this;
    }

    public PartsType setType(String type) {
        this.type = type;
        return this;
    }

    public PartsType setName(String name) {
        this.name = name;
        return this;
    }

    public PartsType setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public PartsType setTargetPrefix(String targetPrefix) {
        this.targetPrefix = targetPrefix;
        return this;
    }

    public PartsType setDiscount(Double discount) {
        this.discount = discount;
        return this;
    }

    public PartsType setTarget(boolean target) {
        isTarget = target;
        return this;
    }

    public PartsType setExcluded(boolean excluded) {
        this.excluded = excluded;
        return this;
    }

    public PartsType setExcludeTarget(boolean excludeTarget) {
        isExcludeTarget = excludeTarget;
        return this;
    }

    public PartsType setKeepType(boolean keepType) {
        this.keepType = keepType;
        return this;
    }

    public PartsType setAllowKeepType(boolean allowKeepType) {
        this.allowKeepType = allowKeepType;
        return this;
    }

    public PartsType setEnforce(boolean enforce) {
        this.enforce = enforce;
        return this;
    }

    public PartsType setApplyShopDiscount(boolean applyShopDiscount) {
        this.applyShopDiscount = applyShopDiscount;
        return this;
    }

    /**
     * Leaves id, the strings and discount null, and every flag false.
     */
    public PartsType() {

    }

    /**
     * Arguments follow field order. PartsTypeHelper builds its fallback UNKNOWN type with this
     * constructor, with excluded set to true and discount set to 0.
     */
    public PartsType(Integer id, String type, String name, String desc, String targetPrefix, Double discount, boolean isTarget, boolean excluded, boolean isExcludeTarget, boolean keepType, boolean allowKeepType, boolean enforce, boolean applyShopDiscount) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.desc = desc;
        this.targetPrefix = targetPrefix;
        this.discount = discount;
        this.isTarget = isTarget;
        this.excluded = excluded;
        this.isExcludeTarget = isExcludeTarget;
        this.keepType = keepType;
        this.allowKeepType = allowKeepType;
        this.enforce = enforce;
        this.applyShopDiscount = applyShopDiscount;
    }
}
