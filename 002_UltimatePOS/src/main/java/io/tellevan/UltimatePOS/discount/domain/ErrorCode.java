/*
 * Codes carried by DiscountFilteringException so that callers can tell failures apart.
 */
package io.tellevan.UltimatePOS.discount.domain;

public enum ErrorCode {
	_0X00001 , _0X00002 ;
}
