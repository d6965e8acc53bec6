/*
 * Tracks client payment balances per client and user on the generic CRUD service keyed by String.
 * It fetches a balance for a payment or by UUID, and adds income or outcome amounts.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.ClientPaymentBalance;
import io.tellevan.UltimatePOS.domain.Payment;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.user.domain.User;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.UUID;

public interface ClientPaymentBalanceService extends CrudService<ClientPaymentBalance, String> {
	
	public ClientPaymentBalance get(ThirdPartie client, User user, Payment payment);
	
	public ClientPaymentBalance updateIncome(ThirdPartie client, User user, BigDecimal amount);
	
	public ClientPaymentBalance updateOutcome(ThirdPartie client, User user, BigDecimal amount);

	/**
	 * Returns an Optional, unlike the client, user and payment lookup above.
	 */
	public Optional<ClientPaymentBalance> get(UUID balanceId);

}
