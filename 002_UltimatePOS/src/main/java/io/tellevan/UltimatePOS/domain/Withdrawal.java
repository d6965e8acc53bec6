/*
 * Extends Operation with the supervising user and the waiter tip accounts linked to a withdrawal.
 */
package io.tellevan.UltimatePOS.domain;

import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.domain.WaiterTipAccount;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

@Entity
public class Withdrawal  extends Operation {
	
	@ManyToOne
	private User supervisor;
	
	public User getSupervisor() {
		return supervisor;
	}

	public void setSupervisor(User supervisor) {
		this.supervisor = supervisor;
	}

	/**
	 * This is the inverse side of the mapping owned by WaiterTipAccount.drawals, so only changes
	 * made on that side reach the join table.
	 */
	@ManyToMany(mappedBy = "drawals")
	private Set<WaiterTipAccount> waiterTipAccount=new HashSet<>();

	public Set<WaiterTipAccount> getWaiterTipAccount() {
		return waiterTipAccount;
	}

	public void setWaiterTipAccount(Set<WaiterTipAccount> waiterTipAccount) {
		this.waiterTipAccount = waiterTipAccount;
	}
	
}
