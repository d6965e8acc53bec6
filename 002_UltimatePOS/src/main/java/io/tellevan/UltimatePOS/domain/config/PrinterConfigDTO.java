package io.tellevan.UltimatePOS.domain.config;

/**
 * One impression area with the printer configured for it at a place, as read by a native query;
 * the properties are the query's column aliases.
 */
public class PrinterConfigDTO {

	/**
	 * Id of the configuration entry; null when the area has none.
	 */
	private String uuid;

	/**
	 * Configured value, or SIN DEFINIR when the area has none.
	 */
	private String value;

	/**
	 * Name of the impression area.
	 */
	private String code;

	/**
	 * Code of the configuration entry, or the area id when it has none.
	 */
	private String identifier;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

}
