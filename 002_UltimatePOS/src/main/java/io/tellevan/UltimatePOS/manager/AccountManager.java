/*
 * Contract for opening a new account for a register, waiter and dining table, and for adding an
 * item quantity to an existing operation.
 */
package io.tellevan.UltimatePOS.manager;

import io.tellevan.UltimatePOS.domain.Account;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.user.domain.Register;
import io.tellevan.UltimatePOS.user.domain.User;

import java.math.BigDecimal;
import java.util.UUID;

public interface AccountManager {

	public Account createAccount(Register register, User waiter, UUID dinningTable);
	
	public Operation insertItem(Operation currentOperation, UUID item, BigDecimal quantity);
	
}
