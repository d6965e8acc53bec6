/*
 * Lists error kinds, each with a fixed code string that toString returns in place of the constant
 * name. Logging a constant or concatenating it into a string therefore yields its code. The codes
 * are stored exactly as written, trailing spaces included.
 */
package io.tellevan.UltimatePOS.util;

public enum  Errors {

    UNKNOWN("0x00000"),
    NULLPOINTER("0x000001"),
    ON_RETAIL_PAYMENT_METHOD_SHOW("0xC000013 "),
    ON_SELECTOR_DIALOG_SHOW("0xC0000014"),
    ON_SAVING_COMMAND("0xC0000015"),
    ON_ENDING_SALE("0xC00000151"),
    ON_IMPREISON_AREA("0xC00000152"),
    ON_DELETING_PRODUCT("0xC0000016"),
    ON_ADD_PRODUCT_COMMAND("0xC000017"),
    ON_PAYING_TIP("0xC0000018"),
    ON_POPUP_CORTEX("0xC0000019"),
    ON_OPENING_DIVIDE_CONTRL("0xC000020"),
    ON_SENDING_CHECK_TICKET("0xC000021"),
    ON_PRINTING_TICKET("0xC000021"),
    ON_SAVING_DIVIDED_ACCOUNTS("0xC000022"),
    NO_ENTERPRISE_ON_KARDEX_URL("0xW00000E1"),
    INVALID_ENTERPRISE_ON_KARDEX_URL("0xW00000E2"),
    ENTERPRISE_NOT_FOUND("0xW00000E3"),
    NO_WAREHOUSE_ON_KARDEX_URL("0xW00000W1"),
    INVALID_WAREHOUSE_ON_KARDEX_URL("0xW0000WE2"),
    WAREHOUSE_NOT_FOUND("0xW0000WE3"),
    NO_PLACE_ON_KARDEX_URL("0xP00000W1"),
    INVALID_PLACE_ON_KARDEX_URL("0xP0000WE2"),
    PLACE_NOT_FOUND("0xP0000WE3"),

    HIBERNATE_EXCEPTION("OxH000001 ");


    private String code;
    Errors(String code){
        this.code = code;
    }

    /**
     * Errors.valueOf still expects the constant name, not the code that this method returns.
     */
    @Override
    public String toString() {
        return code;
    }
}
