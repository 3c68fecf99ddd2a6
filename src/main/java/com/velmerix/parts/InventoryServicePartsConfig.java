/*
 * Holds parts-related configuration: upload types, parts types, three discount collections,
 * replace types, current and old EMS sources, adjustment operations and a default shop discount;
 * Lombok generates accessors for each field.
 */
package com.velmerix.parts;

import com.velmerix.common.Constants;
import com.velmerix.common.Global;
import com.velmerix.ui.EmsSource;
import com.yworks.util.annotation.Obfuscation;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import java.util.Collection;
import java.util.List;
import java.util.Set;

@Obfuscation
@Data
public class InventoryServicePartsConfig {
  @Getter
  @Setter
  Set<String> uploadTypes = Global.UPLOAD_TYPES;

  @Getter
  @Setter
  List<PartsType> partsTypes;

  @Getter
  @Setter
  Collection<PartsTypeTieredDisc> partsTypeTieredDiscs;

  @Getter
  @Setter
  Collection<PartsTypeExtraDisc> partsTypeExtraDiscs;

  @Getter
  @Setter
  Collection<PartsTypeShopDisc> partsTypeShopDiscs;

  @Getter
  @Setter
  List<PartsReplaceType> partsReplaceTypes;

  @Getter
  @Setter
  List<EmsSource> emsSources;

  @Getter
  @Setter
  List<EmsSource> oldEmsSources;

  @Getter
  @Setter
  List<PartsAdjOperation> partsAdjOperations;

  @Getter
  @Setter
  Double defaultShopDiscount = Constants.DEFAULT_SHOP_DISCOUNT;

}
