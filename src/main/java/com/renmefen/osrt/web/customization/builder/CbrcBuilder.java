/*
 * Holds one report's configuration, which the controller stores as JSON and reads back into this
 * class. Plain getters and setters carry the scalar settings and the submitCell list. The
 * reportRanges getter is the one with logic: it never hands back null or an empty list.
 */
package com.renmefen.osrt.web.customization.builder;

import java.util.ArrayList;
import java.util.List;

public class CbrcBuilder {

    private String unit;
    private String accuracy;
    private String currency;
    private String versionCode;
    private String referToName;
    private String referToCode;
    private List<String> submitCell;
    private String range;
    /**
     * Each entry is an Integer array; when nothing has been set, the getter supplies a single
     * four-value default.
     */
    private List<Integer[]> reportRanges;

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getReferToName() {
        return referToName;
    }

    public void setReferToName(String referToName) {
        this.referToName = referToName;
    }

    public String getReferToCode() {
        return referToCode;
    }

    public void setReferToCode(String referToCode) {
        this.referToCode = referToCode;
    }

    public List<String> getSubmitCell() {
        return submitCell;
    }

    public void setSubmitCell(List<String> submitCell) {
        this.submitCell = submitCell;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    /**
     * A null or empty list is replaced by a new list holding one array {0, 0, Integer.MAX_VALUE,
     * Integer.MAX_VALUE}, and that list is stored in the field, so later calls return the same
     * instance. Any code that reads ranges through this getter, including the controller when it
     * carries over old ranges, therefore sees this default instead of nothing.
     */
    public List<Integer[]> getReportRanges() {
        if (null == reportRanges || 0 == reportRanges.size()) {
            // An anonymous ArrayList subclass whose instance initializer adds the default entry;
            // the serialVersionUID is there because ArrayList is Serializable.
            reportRanges = new ArrayList<Integer[]>(){
                private static final long serialVersionUID = 1141218648408889606L;

                {
                    add(new Integer[]{0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE});
                }
            };
        }
        return reportRanges;
    }

    public void setReportRanges(List<Integer[]> reportRanges) {
        this.reportRanges = reportRanges;
    }

}
