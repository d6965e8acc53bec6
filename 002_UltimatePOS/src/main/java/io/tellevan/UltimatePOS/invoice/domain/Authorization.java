package io.tellevan.UltimatePOS.invoice.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply of the invoicing service's token endpoint (password grant). Other fields of the reply are
 * not kept.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Authorization {

    private String access_token;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }
}
