/*
 * Reads and sets the toolbar's source, sort column, sort direction and file count, and reads its
 * type filter.
 */
package com.velmerix.gui;

public interface ToolbarView {
  void setFileCount(int fileCount);

  void setSource(String source);

  String getSource();

  void setSortIndex(int sortIndex);

  int getSortIndex();

  void setSortDirection(int sortDiection);
  int getSortDirection();

  String getType();
}
