/*
 * Bundles an entity UUID kept as a string, a delete flag and a Class object.
 */
package io.tellevan.UltimatePOS.domain.dto;

import io.tellevan.UltimatePOS.domain.SerializedEntity;

public class DeleteDTO implements SerializedEntity {

	private String uuid;
	private Boolean delete;
	/**
	 * Declared as a raw Class, so any Class object can be stored without a type argument.
	 */
	private Class clas;

	public DeleteDTO() {
	}

	/**
	 * Assigns the three values in parameter order.
	 */
	public DeleteDTO(String uuid, Boolean delete, Class clas) {
		super();
		this.uuid = uuid;
		this.delete = delete;
		this.clas = clas;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Boolean getDelete() {
		return delete;
	}

	public void setDelete(Boolean delete) {
		this.delete = delete;
	}

	public Class getClas() {
		return clas;
	}

	public void setClas(Class clas) {
		this.clas = clas;
	}

}
