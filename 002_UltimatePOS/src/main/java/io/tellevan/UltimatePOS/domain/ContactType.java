/*
 * Contact channel kinds: email, telephone, social network or other.
 */
package io.tellevan.UltimatePOS.domain;

public enum ContactType {
	EMAIL,
	TELEPHONE,
	SOCIAL,
	OTHER
}
