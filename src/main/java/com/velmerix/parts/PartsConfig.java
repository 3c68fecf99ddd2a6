/*
 * Groups parts settings as one Lombok bean: parts types, three kinds of discount rules, replace
 * types, current and old EMS sources, and adjustment operations.
 */
package com.velmerix.parts;

import com.velmerix.common.Constants;
import com.velmerix.common.Global;
import com.velmerix.ui.EmsSource;
import com.yworks.util.annotation.Obfuscation;
import lombok.Data;

import java.util.Collection;
import java.util.List;
import java.util.Set;

@Data
@Obfuscation
public class PartsConfig {
    /**
     * Holds the Global.UPLOAD_TYPES reference itself rather than a copy.
     */
    Set<String> uploadTypes = Global.UPLOAD_TYPES;
    List<PartsType> partsTypes;
    Collection<PartsTypeTieredDisc> partsTypeTieredDiscs;
    Collection<PartsTypeExtraDisc> partsTypeExtraDiscs;
    Collection<PartsTypeShopDisc> partsTypeShopDiscs;
    List<PartsReplaceType> partsReplaceTypes;
    List<EmsSource> emsSources;
    List<EmsSource> oldEmsSources;
    List<PartsAdjOperation> partsAdjOperations;
    /**
     * Starts at the shared constant until a setter replaces it.
     */
    Double defaultShopDiscount = Constants.DEFAULT_SHOP_DISCOUNT;
}
