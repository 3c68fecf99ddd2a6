/*
 * Writes one estimate as five dBase files that share a base name and differ by extension, then
 * backdates them all to the same moment. The public write builds each file's field list with the
 * c, n and l helpers and hands the private write a single record per file, except the LIN file,
 * which gets one record per given line. The private write opens a DBFWriter for each file, sets
 * its fields before adding any record, and closes it through try-with-resources.
 */
package com.velmerix;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * Writes EMS estimate files (dBase) the way an estimating system drops them in its export folder.
 */
public class EmsSamples {

    /**
     * Writes the ENV, VEH, AD1, AD2 and LIN files of one estimate, last modified the given number of days ago.
     * Each line is {description, parts type, OEM part number, price, quantity}.
     */
    public static void write(File dir, String base, int daysOld, String make, String vin, Object[]... lines) throws Exception {
        write(new File(dir, base + ".ENV"), new DBFField[] {c("EST_SYSTEM", 1), c("UNQFILE_ID", 40), c("RO_ID", 20), c("ESTFILE_ID", 38)},
                new Object[] {"C", "", "", base + "-ID"});
        write(new File(dir, base + ".VEH"), new DBFField[] {c("V_MODEL_YR", 4), c("V_MAKEDESC", 20), c("V_MODEL", 20), c("V_VIN", 25)},
                new Object[] {"2019", make, "CAMRY", vin});
        write(new File(dir, base + ".AD1"), new DBFField[] {c("INS_CO_NM", 35), c("CLM_NO", 30), c("CLM_CITY", 30), c("CLM_CTRY", 3),
                c("INSD_FN", 35), c("INSD_LN", 35), c("OWNR_FN", 35), c("OWNR_LN", 35)},
                new Object[] {"ACME INSURANCE", "CLM-" + base, "TORONTO", "CAN", "JOHN", "DOE", "JANE", "ROE-" + base});
        write(new File(dir, base + ".AD2"), new DBFField[] {c("RF_CO_NM", 35), c("RF_ADDR1", 40)}, new Object[] {"BEST BODY SHOP", "1 MAIN ST"});
        // Each line becomes one LIN record. LINE_NO counts from 1, LINE_IND is always "E",
        // GLASS_FLAG is always false and ALT_PARTNO is always empty.
        Object[][] rows = new Object[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            // Price and quantity go through toString into BigDecimal, so an Integer 2 and a String
            // "2" give the same value.
            rows[i] = new Object[] {new BigDecimal(i + 1), "E", lines[i][0], lines[i][1], false, lines[i][2], "",
                    new BigDecimal(lines[i][3].toString()), new BigDecimal(lines[i][4].toString())};
        }
        write(new File(dir, base + ".LIN"), new DBFField[] {n("LINE_NO", 3, 0), c("LINE_IND", 3), c("LINE_DESC", 40), c("PART_TYPE", 7),
                l("GLASS_FLAG"), c("OEM_PARTNO", 25), c("ALT_PARTNO", 25), n("ACT_PRICE", 9, 2), n("PART_QTY", 2, 0)}, rows);
        // The time is taken once, so every file gets the same timestamp. A daysOld of 0 leaves
        // them at the current time.
        long time = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysOld);
        // The filter picks every file in dir whose name starts with the base and a dot, which
        // includes the five just written.
        for (File file : dir.listFiles((d, name) -> name.startsWith(base + "."))) {
            file.setLastModified(time);
        }
    }

    private static DBFField c(String name, int length) {
        return new DBFField(name, DBFDataType.CHARACTER, length);
    }

    /**
     * The ACT_PRICE field is 9 wide with 2 decimals.
     */
    private static DBFField n(String name, int length, int decimals) {
        return new DBFField(name, DBFDataType.NUMERIC, length, decimals);
    }

    private static DBFField l(String name) {
        return new DBFField(name, DBFDataType.LOGICAL);
    }

    /**
     * setFields has to come before the first addRecord, because a record is written against the
     * field list already set.
     */
    private static void write(File file, DBFField[] fields, Object[]... rows) throws Exception {
        try (DBFWriter writer = new DBFWriter(new FileOutputStream(file))) {
            writer.setFields(fields);
            for (Object[] row : rows) {
                writer.addRecord(row);
            }
        }
    }
}
