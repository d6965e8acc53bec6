/*
 * Holds one kit component line; its presentation clave, quantity and KitComponentType each have a
 * getter and setter.
 */
package io.tellevan.UltimatePOS.domain.dto;

import io.tellevan.UltimatePOS.domain.KitComponentType;

import java.math.BigDecimal;

public class KitComponentDTO {
	
	private String uuid;
	private String kitUuid;
	private String presentationUuid;
	private String presentationClave;
	private BigDecimal quantity;
	private KitComponentType type;	
	

	/**
	 * KitDTO.addComponent(String, BigDecimal) fills this field with the string it receives as
	 * uuid.
	 */
	public String getPresentationClave() {
		return presentationClave;
	}

	public void setPresentationClave(String presentationClave) {
		this.presentationClave = presentationClave;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public KitComponentType getType() {
		return type;
	}

	public void setType(KitComponentType type) {
		this.type = type;
	}

}
