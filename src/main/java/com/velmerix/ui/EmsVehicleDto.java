/*
 * Holds one vehicle's estimate data (dates, vehicle and claim details, a parts list, processing
 * flags and notification addresses), mapped to JSON keys that match the field names. Lombok's
 * @Data generates getters, setters, equals, hashCode and toString, and @Accessors(chain = true)
 * makes each setter return this so calls can be chained. The no-arg constructor keeps the field
 * defaults below, while the all-args constructor replaces every one of them.
 */
package com.velmerix.ui;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.velmerix.parts.PartsItemDto;
import com.yworks.util.annotation.Obfuscation;
import lombok.Data;
import lombok.experimental.Accessors;

import java.time.LocalDateTime;
import java.util.List;

@Obfuscation
@Data
@Accessors(chain = true)
public class EmsVehicleDto {
    @JsonProperty("emsDate")
    private LocalDateTime emsDate;
    @JsonProperty("fileName")
    private String fileName;
    @JsonProperty("year")
    private String year;
    @JsonProperty("make")
    private String make;
    @JsonProperty("model")
    private String model;
    @JsonProperty("vin")
    private String vin;
    @JsonProperty("insurer")
    private String insurer;
    @JsonProperty("claimNumber")
    private String claimNumber;
    @JsonProperty("shopName")
    private String shopName;
    @JsonProperty("partsItemList")
    private List<PartsItemDto> partsItemList;
    /**
     * Boxed flags default to false. When Jackson builds the object through the no-arg constructor,
     * a missing key keeps that default, but an explicit JSON null sets the field to null.
     */
    @JsonProperty("doSearch")
    private Boolean doSearch = false;
    /**
     * The default is -1 whenever no value is supplied.
     */
    @Deprecated
    @JsonProperty("searchScope")
    private Integer searchScope = -1;
    @Deprecated
    @JsonProperty("skipVendorParts")
    private Boolean skipVendorParts = false;
    @JsonProperty("fromTask")
    private Boolean fromTask = false;
    @JsonProperty("allowDuplicate")
    private Boolean allowDuplicate = false;
    /**
     * This is the local date-time without a zone or offset, taken when the instance is created.
     */
    @JsonProperty("lastModified")
    private LocalDateTime lastModified = LocalDateTime.now();
    @JsonProperty("isActive")
    private Boolean isActive = true;
    @JsonProperty("notificationEmails")
    private List<String> notificationEmails;

    public EmsVehicleDto() {
    }

    /**
     * The field initializers run before this body, so every argument overwrites its default.
     * Passing null for doSearch, for example, leaves null rather than false.
     */
    public EmsVehicleDto(LocalDateTime emsDate, String fileName, String year, String make, String model, String vin, String insurer, String claimNumber, String shopName, List<PartsItemDto> partsItemList, Boolean doSearch, Integer searchScope, Boolean skipVendorParts, Boolean fromTask, Boolean allowDuplicate, LocalDateTime lastModified, Boolean isActive, List<String> notificationEmails) {
        this.emsDate = emsDate;
        this.fileName = fileName;
        this.year = year;
        this.make = make;
        this.model = model;
        this.vin = vin;
        this.insurer = insurer;
        this.claimNumber = claimNumber;
        this.shopName = shopName;
        this.partsItemList = partsItemList;
        this.doSearch = doSearch;
        this.searchScope = searchScope;
        this.skipVendorParts = skipVendorParts;
        this.fromTask = fromTask;
        this.allowDuplicate = allowDuplicate;
        this.lastModified = lastModified;
        this.isActive = isActive;
        this.notificationEmails = notificationEmails;
    }


}
