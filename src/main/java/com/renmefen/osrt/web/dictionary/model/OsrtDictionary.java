package com.renmefen.osrt.web.dictionary.model;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * osrt's own dictionary. Known types (dictype): "reporting" (dicvalue = the reporting role id),
 * "targetAttr" (attribute options of PBOC submit targets), "system" (display names of the
 * submission systems, dicvalue = system code).
 */
@Table(name = "osrt_dictionary")
public class OsrtDictionary {

    @Id
    private String dicid;
    private String dicname;
    private String dicvalue;
    private String description;
    private String status;
    private String dictype;

    public OsrtDictionary() {
    }

    public String getDicid() {
        return dicid;
    }

    public void setDicid(String dicid) {
        this.dicid = dicid;
    }

    public String getDicname() {
        return dicname;
    }

    public void setDicname(String dicname) {
        this.dicname = dicname;
    }

    public String getDicvalue() {
        return dicvalue;
    }

    public void setDicvalue(String dicvalue) {
        this.dicvalue = dicvalue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDictype() {
        return dictype;
    }

    public void setDictype(String dictype) {
        this.dictype = dictype;
    }
}
