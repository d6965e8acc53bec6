/*
 * Maps the invoicing service's JSON reply with Jackson, which ignores unknown fields at both
 * levels. The top level carries the overall outcome, and the nested Result carries one ItemResult
 * per voucher, so a caller checks succeed and then walks getResult().getItems().
 */
package io.tellevan.UltimatePOS.invoice.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the invoicing service: whether the request succeeded, a code and message, and one
 * ItemResult per voucher sent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FactureResponse {

    /**
     * A primitive boolean, so a reply that omits the field reads as false.
     */
    private boolean succeed;
    private String code;
    private String message;
    /**
     * Stays null when the reply has no "result" block, so check it before calling getItems.
     */
    private Result result;

    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * The "result" block, holding the per-voucher items.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Result {

        /**
         * Starts as an empty list, so a "result" block without "items" yields an empty list rather
         * than null. An explicit null in the JSON still replaces the list through the setter.
         */
        private List<ItemResult> items = new ArrayList<>();

        public List<ItemResult> getItems() {
            return items;
        }

        public void setItems(List<ItemResult> items) {
            this.items = items;
        }
    }
}
