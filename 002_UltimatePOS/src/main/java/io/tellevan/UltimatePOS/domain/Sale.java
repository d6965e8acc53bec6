/*
 * Operation subtype adding one service-type field, persisted by constant name in column
 * var_car_16, so renaming a CheckTypeOfService constant breaks stored rows.
 */
package io.tellevan.UltimatePOS.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Entity
public class Sale extends Operation{

	@Enumerated(EnumType.STRING)
	@Column(name = "var_car_16")
	private CheckTypeOfService typeOfservice;

	public Sale() {
		super();
	}

	public CheckTypeOfService getTypeOfservice() {
		return typeOfservice;
	}

	public void setTypeOfservice(CheckTypeOfService typeOfservice) {
		this.typeOfservice = typeOfservice;
	}
}
