package io.tellevan.UltimatePOS.domain.dto.util;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * A choice for a select list: value is the uuid, text the shown name, taxrate the tax's rate.
 */
public class TextValueDTO {

	private UUID value;
	private String text;
	private BigDecimal taxrate;

	public UUID getValue() {
		return value;
	}

	public void setValue(UUID value) {
		this.value = value;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public BigDecimal getTaxrate() {
		return taxrate;
	}

	public void setTaxrate(BigDecimal taxrate) {
		this.taxrate = taxrate;
	}
}
