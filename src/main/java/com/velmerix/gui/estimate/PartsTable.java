/*
 * A JTable over a LineItemTableModel that uses its own editors for the process-type and parts-type
 * columns. It colors each cell by comparing the value shown with the LineItem the model holds for
 * that row's line number. Column 10 turns green when the cached part matches for the current
 * estimate include stock for that line.
 */
package com.velmerix.gui.estimate;

import com.velmerix.AppUtils;
import com.velmerix.SearchState;
import com.velmerix.estimate.Estimation;
import com.velmerix.gui.components.PartsTypeCellEditor;
import com.velmerix.gui.components.ProcessTypeCellEditor;
import com.velmerix.parts.EmsPartsMatchDto;
import com.velmerix.parts.PartsTypeHelper;
import com.velmerix.ui.LineItem;
import com.velmerix.ui.ProcessType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class PartsTable extends JTable {

  /**
   * Its full path is the key into SearchState.partsByKey for the column-10 highlight; while it is
   * null, column 10 is never green.
   */
  private Estimation emsRecord;

  /**
   * Kept with its concrete type next to getModel() so that prepareRenderer can call getLineItem
   * and getRowColors.
   */
  private LineItemTableModel model;
  private ProcessTypeCellEditor processEditor = new ProcessTypeCellEditor();
  private PartsTypeCellEditor partsTypeEditor = new PartsTypeCellEditor(PartsTypeHelper.getTypes());

  public PartsTable(LineItemTableModel model) {
    super(model);
    this.model = model;
  }

  public void setEmsRecord(Estimation emsRecord) {
    this.emsRecord = emsRecord;
  }

  @Override
  public TableCellEditor getCellEditor(int row, int column) {
    // The column here is a view index, unlike the model indexes used in prepareRenderer; columns
    // other than 0 and 3 get the editor JTable picks for the column's class.
    if (column == 0 && processEditor != null) {
      return processEditor;
    } else if (column == 3 && partsTypeEditor != null) {
      return partsTypeEditor;
    } else {
      return super.getCellEditor(row, column);
    }
  }

  @Override
  public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int colIndex) {
    Component c = super.prepareRenderer(renderer, rowIndex, colIndex);
    // Rules are applied on model indexes, so sorting or moving columns does not change which rule
    // hits a cell; column 1 holds the line number used to look up the LineItem.
    int modelRowIndex = convertRowIndexToModel(rowIndex);
    int modelColIndex = convertColumnIndexToModel(colIndex);
    ProcessType processType = (ProcessType) getModel().getValueAt(modelRowIndex, 0);
    LineItem rowItem = model.getLineItem((Integer) getModel().getValueAt(modelRowIndex, 1));

    // Every cell starts white, with red text when the line amount is zero or less; the branches
    // below may replace the background.
    c.setBackground(Color.WHITE);
    if (rowItem.getAmount() <= 0) {
      c.setForeground(Color.RED);
    } else {
      c.setForeground(Color.BLACK);
    }
    // A row color from the model wins over the process-type shading. Included rows with a positive
    // amount still turn pink when the parts type, alternate part number or discounted amount
    // differs from the LineItem; column 3 matches either the type's description or its name.
    Color rowColor = model.getRowColors().get(rowItem.getLineNum());
    if (rowColor != null) {
      c.setBackground(rowColor);
      if (rowItem.getAmount() > 0 && processType.equals(ProcessType.Include)) {
        boolean equal = true;
        switch (modelColIndex) {
          case 3 ->
            equal = rowItem.getPartsType().getDesc()
                    .equals(getModel().getValueAt(modelRowIndex, modelColIndex)) || (rowItem.getPartsTypeName()
                    .equals(getModel().getValueAt(modelRowIndex, modelColIndex)));
          case 6 ->
            equal = rowItem.getAltPartsNum().equals(getModel().getValueAt(modelRowIndex, modelColIndex));
          case 9 ->
            equal = rowItem.getAmtAfterDisc().equals(Double.valueOf(getModel().getValueAt(modelRowIndex, modelColIndex).toString()));
        }
        if (!equal) {
          c.setBackground(Color.PINK);
        }
      }
    } else {
      if (!processType.equals(ProcessType.Include)) {
        if (processType.equals(ProcessType.Not_To_Change)) {
          c.setBackground(new Color(225, 232, 240));
        } else {
          c.setBackground(Color.lightGray);
        }
      } else if (rowItem.getAmount() > 0) {
        boolean equal = true;
        // With no row color, five columns are compared. For example, column 9 showing "120.5"
        // against an amtAfterDisc of 120.5 stays white, while "100" turns pink; the cell is parsed
        // through toString, so it may hold text or a number.
        switch (modelColIndex) {
          case 3 ->
            equal = rowItem.getPartsType().getDesc()
                    .equals(getModel().getValueAt(modelRowIndex, modelColIndex)) || (rowItem.getPartsTypeName()
                    .equals(getModel().getValueAt(modelRowIndex, modelColIndex)));
          case 4 ->
            equal = rowItem.getDescription().equals(getModel().getValueAt(modelRowIndex, modelColIndex));
          case 5 ->
            equal = rowItem.getPartsNum().equals(getModel().getValueAt(modelRowIndex, modelColIndex));
          case 6 ->
            equal = rowItem.getAltPartsNum().equals(getModel().getValueAt(modelRowIndex, modelColIndex));
          case 9 ->
            equal = rowItem.getAmtAfterDisc().equals(Double.valueOf(getModel().getValueAt(modelRowIndex, modelColIndex).toString()));
        }
        if (!equal) {
          c.setBackground(Color.PINK); // Modified parts
        } else {
          c.setBackground(Color.WHITE);
        }

        // A discounted amount of zero or less shows red even when it matches the LineItem.
        if (modelColIndex == 9 && Double.valueOf(getModel().getValueAt(modelRowIndex, modelColIndex).toString()) <= 0) {
          c.setBackground(Color.RED);
        }
      }
    }

    // Column 10 is always bold and white, and turns green only if the match info for this line has
    // a match result or vendor part with a quantity above zero; a null quantity does not count.
    if (modelColIndex == 10) {
      c.setBackground(Color.WHITE);
      Font font = c.getFont();
      Font boldFont = font.deriveFont(Font.BOLD);
      c.setFont(boldFont);
      if (emsRecord != null) {
        Integer lineNum = (Integer) getModel().getValueAt(modelRowIndex, 1);
        String key = AppUtils.getFullPath(emsRecord);
        if (SearchState.partsByKey.containsKey(key)) {
          EmsPartsMatchDto.PartsMatchPartsInfo partsInfo = SearchState.partsByKey.get(key).get(lineNum);
          if (partsInfo != null) {
            long count = partsInfo.getMatchResult().stream().filter(m -> m.getQty() != null && m.getQty() > 0).count();
            long vcount = partsInfo.getVendorParts().stream().filter(m -> m.getQty() != null && m.getQty() > 0).count();
            if (count > 0 || vcount > 0) {
              c.setBackground(Color.GREEN);
            }
          }
        }
      }
    }
    return super.prepareRenderer(renderer, rowIndex, colIndex);
  }

}
