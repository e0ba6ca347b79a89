package com.renmefen.osrt.web.customization.builder;

/**
 * One submitted target of a PBOC report: the metric target code with its currency and attribute.
 */
public class PbocSubmitTarget {

    private String code;
    private String currency;
    private String attribute;

    /** For fastjson. */
    public PbocSubmitTarget() {
    }

    public PbocSubmitTarget(String code, String currency, String attribute) {
        this.code = code;
        this.currency = currency;
        this.attribute = attribute;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }
}
