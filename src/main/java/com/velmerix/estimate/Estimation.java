/*
 * Holds one estimate file's vehicle, owner, claim and file details, with Lombok generating
 * accessors and constructors. The all-args constructor takes fields in declaration order, so
 * reordering fields changes its signature. The row methods build three-cell string arrays for
 * display.
 */
package com.velmerix.estimate;

import com.velmerix.AppUtils;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Estimation {

    private String vin;

    private String fileId;

    private String insuranceCompany;

    private String year;

    private String make;

    private String model;

    private String firstName;

    private String lastName;

    private String fileName;

    private Date fileDate;

    private String source;

    private boolean adjusted;

    private String roId;

    private String claimNum;

    private String claimCity;

    private String claimCountry;

    private String ownerFirstName;

    private String ownerLastName;

    private String newRoId;

    private String newFileId;

    private String shopName;

    /**
     * Falls back to fileId when newFileId is null, empty or whitespace.
     */
    public String getNewFileId(){
        return StringUtils.isNotBlank(newFileId) ? newFileId : fileId;
    }

    public String[] getVinRow() {
        return new String[]{vin, insuranceCompany, getClaimLabel()};
    }

    public String[] getVehicleRow() {
        // StringUtils.joinWith writes a null part as an empty string, so a missing year leaves a
        // leading space before make and model.
        return new String[]{StringUtils.joinWith(" ", year, make, model), StringUtils.joinWith(" ", ownerFirstName, ownerLastName), ""};
    }

    public String[] getFileRow() {
        return new String[]{fileName, AppUtils.DATE_FORMAT.format(fileDate), getRoIdLabel()};
    }

    public String getRoIdLabel() {
        // Empty when roId is blank, otherwise prefixed, so roId 42 gives RO# 42.
        return StringUtils.isNotBlank(roId) ? "RO# " + roId : "";
    }

    public String getClaimLabel() {
        return StringUtils.isNotBlank(claimNum) ? "CLM# " + claimNum : "";
    }
}
