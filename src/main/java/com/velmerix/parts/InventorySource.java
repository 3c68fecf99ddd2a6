/*
 * Inventory source kinds, each holding a fixed integer code, with a lookup from code to constant
 * and a set of all sources.
 */
package com.velmerix.parts;

import com.yworks.util.annotation.Obfuscation;

import java.util.Set;

@Obfuscation
public enum InventorySource {
  /**
   * Codes are even numbers from 0 to 10 and differ from ordinals; GROUP has ordinal 2 but code 4.
   */
  CLIENT(0),
  SAMEOWNER(2),
  GROUP(4),
  VELMERIX(6),
  RECYCLER(8),
  PAP(10);

  private final int value;

  InventorySource(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Scans values() in declaration order; unmatched codes such as 3 yield CLIENT, the same as 0.
   */
  public static InventorySource fromInt(int intValue) {
    for (InventorySource enumType : InventorySource.values()) {
      if (enumType.getValue() == intValue) {
        return enumType;
      }
    }
    return CLIENT; // default to CLIENT if no match is found
  }

  public static Set<InventorySource> getDefaultInventorySources() {
    // Set.of returns an unmodifiable set, so adding or removing through the result throws.
    return Set.of(CLIENT, SAMEOWNER, GROUP, VELMERIX, RECYCLER, PAP);
  }
}
