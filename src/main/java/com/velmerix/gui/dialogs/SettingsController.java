/*
 * Contract for a settings handler: one method receives every setting as a separate argument, and
 * another takes none.
 */
package com.velmerix.gui.dialogs;

public interface SettingsController {
  /**
   * The discount is the only argument that can be null, because it is a boxed Double.
   */
  void saveSettings(boolean autoPush, int autoDeleteEmsDays, int autoDeleteAdjDays, boolean manualTarget,
      int loadPeriod, int loadNumber, Double discount, boolean applyDiscount, boolean fixMc,
      boolean muteInsurance, boolean enableOemOnly);

  void beforeSave();
}
