package io.tellevan.UltimatePOS.domain.dto;

import io.tellevan.UltimatePOS.domain.TaxType;

import java.util.UUID;

/**
 * Id, name and type of a tax, as projected from an item's iva or ieps.
 */
public class TaxDTO {

	private UUID uuid;

	private String name;

	private TaxType type;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TaxType getType() {
		return type;
	}

	public void setType(TaxType type) {
		this.type = type;
	}

}
