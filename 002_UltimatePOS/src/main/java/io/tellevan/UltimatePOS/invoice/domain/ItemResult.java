package io.tellevan.UltimatePOS.invoice.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Result for one voucher of a request. An item can succeed and still carry error text. uuid is
 * the fiscal folio and requestUuid the id the request gave the voucher; encode, xml and pdf hold
 * Base64 content (the stamped XML, or the files retrieved).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemResult {

    private boolean succeed;
    private String message;
    private String error;
    private String uuid;
    private String requestUuid;
    private String encode;
    private String xml;
    private String pdf;

    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getRequestUuid() {
        return requestUuid;
    }

    public void setRequestUuid(String requestUuid) {
        this.requestUuid = requestUuid;
    }

    public String getEncode() {
        return encode;
    }

    public void setEncode(String encode) {
        this.encode = encode;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public String getPdf() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }
}
