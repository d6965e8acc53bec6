/*
 * JPA entity that extends Config with a single PrinterTag field.
 */
package io.tellevan.UltimatePOS.domain.config;

import io.tellevan.UltimatePOS.domain.Config;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Entity
public class PrinterConfig extends Config {

	private static final long serialVersionUID = -5492747589038713495L;

	/**
	 * EnumType.STRING stores the constant's name, so renaming a PrinterTag constant breaks reading
	 * rows already saved.
	 */
	@Enumerated(EnumType.STRING)
	private PrinterTag tag;

	public PrinterTag getTag() {
		return tag;
	}

	public void setTag(PrinterTag tag) {
		this.tag = tag;
	}

}
