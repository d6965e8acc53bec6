package io.tellevan.UltimatePOS.invoice.domain;

import java.util.List;

/**
 * One voucher ("comprobante") of a request. Each call fills only its own fields: stamping sends
 * requestUuid and the Base64 XML in encode, retrieval sends requestUuid, while sending, cancelling
 * and the cancellation receipt name the stamped voucher by its fiscal folio in uuid; sending also
 * lists the e-mail recipients.
 */
public class Voucher {

    private String uuid;
    private String requestUuid;
    private String encode;
    private List<String> recipients;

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

    public List<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<String> recipients) {
        this.recipients = recipients;
    }
}
