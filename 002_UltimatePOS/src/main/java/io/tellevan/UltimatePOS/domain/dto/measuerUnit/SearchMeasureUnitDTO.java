package io.tellevan.UltimatePOS.domain.dto.measuerUnit;

import java.util.UUID;

/**
 * A measure unit found by a search. code is filled only by the paged list.
 */
public class SearchMeasureUnitDTO {

	private UUID uuid;
	private String name;
	private String code;
	private String satCode;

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

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSatCode() {
		return satCode;
	}

	public void setSatCode(String satCode) {
		this.satCode = satCode;
	}
}
