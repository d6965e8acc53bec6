/*
 * Carries the code and value of one configuration entry as plain strings.
 */
package io.tellevan.UltimatePOS.domain.dto;

/**
 * Code and value of one configuration entry.
 */
public class ConfigDTO {

	private String code;

	private String value;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
