package io.tellevan.UltimatePOS.domain;

import io.tellevan.UltimatePOS.user.domain.User;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * Cash put into a register during a cash out. The amount is kept in varBigDecimal1, and the
 * supervisor who authorized it shares the supervisor column with Withdrawal.
 */
@Entity
public class Deposit extends Operation {

	@ManyToOne
	private User supervisor;

	public User getSupervisor() {
		return supervisor;
	}

	public void setSupervisor(User supervisor) {
		this.supervisor = supervisor;
	}
}
