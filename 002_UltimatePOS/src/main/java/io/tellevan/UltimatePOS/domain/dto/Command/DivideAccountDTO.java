/*
 * Carries an account name and the OperationItem entries for it, set in the constructor and
 * changeable through plain setters.
 */
package io.tellevan.UltimatePOS.domain.dto.Command;

import io.tellevan.UltimatePOS.domain.OperationItem;

import java.util.List;

public class DivideAccountDTO {
	private String nameAccount;
	private List<OperationItem> items;

	/**
	 * Stores the list as passed, without copying, so changes made to the caller's list show
	 * through getItems.
	 */
	public DivideAccountDTO(String nameAccount, List<OperationItem> items) {
		super();
		this.nameAccount = nameAccount;
		this.items = items;
	}

	public String getNameAccount() {
		return nameAccount;
	}

	public void setNameAccount(String nameAccount) {
		this.nameAccount = nameAccount;
	}

	public List<OperationItem> getItems() {
		return items;
	}

	public void setItems(List<OperationItem> items) {
		this.items = items;
	}
	
}
