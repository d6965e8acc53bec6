/*
 * Lists the seven sections, from PRODUCTS to POS.
 */
package io.tellevan.UltimatePOS.user.domain;

public enum Section {
	PRODUCTS, REGISTRATIONS, CATALOGS, FINANCES, CLIENTS, REPORTS, POS;
}
