package com.velmerix.parts;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.yworks.util.annotation.Obfuscation;
import lombok.Data;

/**
 * With NON_NULL, Jackson leaves every null field out of the serialized JSON, so a partly filled
 * object writes only the keys that were set.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@Obfuscation
public class PkPnDto {
    private Long id;
    private String pn;
    private String pkpn;
    private String make;

    public Long getId() {
        return id;
    }

    public String getPn() {
        return pn;
    }

    public String getPkpn() {
        return pkpn;
    }

    public String getMake() {
        return make;
    }

    public PkPnDto setId(Long id) {
        this.id = id;
        return this;
    }

    public PkPnDto setPn(String pn) {
        this.pn = pn;
        return this;
    }

    public PkPnDto setPkpn(String pkpn) {
        this.pkpn = pkpn;
        return this;
    }

    public PkPnDto setMake(String make) {
        this.make = make;
        return this;
    }
}
