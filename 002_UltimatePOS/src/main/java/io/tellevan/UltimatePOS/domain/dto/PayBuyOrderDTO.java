/*
 * Holds two strings, a fiscal folio and a bank reference, each null until set, with no other
 * logic.
 */
package io.tellevan.UltimatePOS.domain.dto;

public class PayBuyOrderDTO {
	private String fiscalFolio;
	private String bankReference;

	public String getFiscalFolio() {
		return fiscalFolio;
	}

	public void setFiscalFolio(String fiscalFolio) {
		this.fiscalFolio = fiscalFolio;
	}

	public String getBankReference() {
		return bankReference;
	}

	public void setBankReference(String bankReference) {
		this.bankReference = bankReference;
	}

}
