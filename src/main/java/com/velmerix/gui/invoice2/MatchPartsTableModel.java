package com.velmerix.gui.invoice2;

import com.velmerix.gui.components.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Table model for matched parts. Column 3 holds a photo label and is the only editable column.
 */
public class MatchPartsTableModel extends DefaultTableModel {
    private List<MatchParts> rows = new ArrayList<>();
    private String[] columnNames = new String[4];

    public MatchPartsTableModel() {
        // Only the photo column's name is looked up in the bundle. These three names are fixed.
        columnNames[0] = "ymm";
        columnNames[1] = "pcq";
        columnNames[2] = "scp";
        ResourceBundle translation = Messages.getBundle();
        columnNames[3] = (translation != null ? translation.getString("lb_photo") : "Photo");
    }


    @Override
    public boolean isCellEditable(int row, int column) {
        return column == 3;
    }

    @Override
    public String getColumnName(int index) {
        return columnNames[index];
    }

    /**
     * rows must be non-null here because the loop walks it. The list is kept by reference.
     */
    public void setRows(List<MatchParts> rows) {
        this.rows = rows;
        Vector<Vector<Object>> tableData = new Vector<>();
        ResourceBundle translation = Messages.getBundle();
        String photoLb = translation != null ? translation.getString("lb_photo") : "Photo";
        for (MatchParts matchParts : rows) {
            Vector<Object> row = new Vector<>();
            row.add(matchParts.getPnCells());
            row.add(matchParts.getPriceCells());
            row.add(matchParts.getVendorCells());
            row.add(matchParts.isHasPicture() ? photoLb : "");
            tableData.add(row);
        }
        // The data vector mirrors rows, but getValueAt reads rows directly. setDataVector also
        // signals a structure change. A JTable that auto-creates columns then replaces them,
        // dropping their renderers and widths.
        this.setDataVector(tableData, new Vector<>(List.of(columnNames)));
        fireTableDataChanged();
    }

    /**
     * Returns the number of columns in the model. A
     * <code>JTable</code> uses this method to determine how many columns it
     * should create and display by default.
     *
     * @return the number of columns in the model
     * @see #getRowCount
     */
    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Returns the number of rows in the model. A
     * <code>JTable</code> uses this method to determine how many rows it
     * should display.  This method should be quick, as it
     * is called frequently during rendering.
     *
     * @return the number of rows in the model
     * @see #getColumnCount
     */
    @Override
    public int getRowCount() {
        // The null check covers DefaultTableModel's constructor, which calls getRowCount before
        // the rows initializer runs.
        return rows == null ? 0 : rows.size();
    }

    /**
     * Returns the value for the cell at <code>columnIndex</code> and
     * <code>rowIndex</code>.
     *
     * @param rowIndex the row whose value is to be queried
     * @param columnIndex the column whose value is to be queried
     * @return the value Object at the specified cell
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        MatchParts matchParts = rows.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return matchParts.getPnCells();
            case 1:
                return matchParts.getPriceCells();
            case 2:
                return matchParts.getVendorCells();
            case 3:
                // Same label rule as setRows: translated when a bundle is available, "Photo"
                // otherwise, and blank when there is no picture.
                ResourceBundle translation = Messages.getBundle();
                String photoLb = translation != null ? translation.getString("lb_photo") : "Photo";
                return matchParts.isHasPicture() ? photoLb : "";
            default:
                return null;
        }
    }

    public MatchParts getRow(int row) {
        return rows.get(row);
    }
}
