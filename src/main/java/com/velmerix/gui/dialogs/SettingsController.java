package com.velmerix.gui.dialogs;

public interface SettingsController {
  void saveSettings(boolean useFavourites, int calculation, int minimumDistance, boolean enforceDefaultDiscount,
      int showCount, int priceIntervals, Double shopDiscount, boolean allOEM, boolean primeLine,
      boolean showInternational, boolean useCorePartsWithOEMPrice);

  void beforeSave();
}
