package com.velmerix.gui.invoice2;

import com.velmerix.gui.components.Messages;
import com.velmerix.parts.Invoice;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.DefaultTableModel;

/**
 * Read-only model over a list of invoices. Cell values come from that list, not from
 * DefaultTableModel's own data vector.
 */
public class InvoiceTableModel extends DefaultTableModel {
    private List<Invoice> invoices = new ArrayList<>();
    /**
     * The array order fixes the column indexes that getValueAt switches on, and its length sets
     * the column count.
     */
    private String[] columnNames = new String[11];

    public InvoiceTableModel() {
        ResourceBundle translation = Messages.getBundle();
        columnNames[0] = translation.getString("lb_inv_number");
        columnNames[1] = translation.getString("lb_vin");
        columnNames[2] = translation.getString("lb_inv_date");
        columnNames[3] = translation.getString("lb_ems");
        columnNames[4] = translation.getString("lb_c_t_company");
        columnNames[5] = translation.getString("lb_inv_bill_to");
        columnNames[6] = translation.getString("lb_inv_ship_to");
        columnNames[7] = translation.getString("lb_inv_price");
        columnNames[8] = translation.getString("lb_inv_qty");
        columnNames[9] = translation.getString("lb_tax_rate");
        columnNames[10] = translation.getString("lb_inv_total");
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public String getColumnName(int index) {
        return columnNames[index];
    }

    /**
     * The list is kept by reference, not copied. Null is accepted and shows as an empty table.
     */
    public void setInvoices(List<Invoice> invoices) {
        this.invoices = invoices;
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
        // The null check also covers DefaultTableModel's constructor, which calls getRowCount
        // before this class's field initializers have run.
        return invoices == null ? 0 : invoices.size();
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
        Invoice row = invoices.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return row.getInvoiceNumber();
            case 1:
                return row.getVin();
            case 2:
                return row.getInvoiceDate();
            case 3:
                return row.getEmsFileName();
            case 4:
                // Columns 4 to 6 require the invoice preference to be non-null.
                return row.getInvoicePreference().getCompanyName();
            case 5:
                return row.getInvoicePreference().getBillToName();
            case 6:
                return row.getInvoicePreference().getShipToName();
            case 7:
                return row.getPrice();
            case 8:
                return row.getQty();
            case 9:
                return row.getTaxRate();
            case 10:
                // The tax rate is a percentage. Example: qty 2 at price 10.0 with rate 13 gives 2
                // × 10.0 × 1.13 = 22.6.
                return row.getQty() * row.getPrice() * (1.0 + row.getTaxRate() / 100.0);
            default:
                return null;
        }
    }

    public Invoice getInvoice(int row) {
        return this.invoices.get(row);
    }
}
