/*
 * Seven setting kinds, stored by constant name in PaymentMethodSetting.
 */
package io.tellevan.UltimatePOS.sat.domain;

public enum PaymentMethodSettingType {
    ASK_REFERENCE,
    ACCEPT_TIP,
    MAKE_POINTS,
    BEANKEABLE,
    MODIFIABLE,
    HAS_OTHER_PAYMENT_AS_CHANGE,
    CAN_REFOUND
}
