/*
 * Defines nine table columns. The constructor loads each index's header text from the message
 * bundle, and getColumnValue returns the matching cell text from an Estimation, so both must use
 * the same index for a column. The TreeMap keeps headers in index order.
 */
package com.velmerix.estimate;

import com.velmerix.gui.components.Messages;

import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

public class EstimationColumns {
    private TreeMap<Integer, String> columnNames = new TreeMap<Integer, String>();

    public EstimationColumns() {

        // ResourceBundle.getString throws MissingResourceException if any of these keys is absent,
        // so construction fails as a whole.
        ResourceBundle msg = Messages.getBundle();
        columnNames.put(0, msg.getString("lb_order_filedate"));
        columnNames.put(1, msg.getString("lb_order_lastname"));
        columnNames.put(2, msg.getString("lb_order_firstname"));
        columnNames.put(3, msg.getString("lb_order_claim_num"));
        columnNames.put(4, msg.getString("lb_order_vin"));
        columnNames.put(5, msg.getString("lb_order_make"));
        columnNames.put(6, msg.getString("lb_order_model"));
        columnNames.put(7, msg.getString("lb_order_roid"));
        columnNames.put(8, msg.getString("lb_order_filename"));
    }

    /**
     * Returns the internal map itself, so changes made by a caller alter this instance's headers.
     */
    public Map<Integer, String> getColumnNames() {
        return columnNames;
    }

    /**
     * Index 0 and any index outside 0 to 8 use fileDate.toString(), which throws
     * NullPointerException when fileDate is null; index 7 gives the RO# label rather than the raw
     * roId.
     */
    public static String getColumnValue(Estimation order, int columnNum) {
        String value = null;
        switch (columnNum) {
            case 0:
                value = order.getFileDate().toString();
                break;
            case 1:
                value = order.getOwnerLastName();
                break;
            case 2:
                value = order.getOwnerFirstName();
                break;
            case 3:
                value = order.getClaimNum();
                break;
            case 4:
                value = order.getVin();
                break;
            case 5:
                value = order.getMake();
                break;
            case 6:
                value = order.getModel();
                break;
            case 7:
                value = order.getRoIdLabel();
                break;
            case 8:
                value = order.getFileName();
                break;
            default:
                value = order.getFileDate().toString();
                break;
        }
        return value;
    }
}
