/*
 * Assembles a new open POS account from a register, a waiter and a dining table UUID. It uses
 * injected services for lookups and for folio numbering. Setter injection supplies the four
 * collaborators, and createAccount needs all of them set. The enterprise and place come from the
 * register, and the waiter is reloaded by UUID. The receiver defaults to the enterprise's
 * general-public client, and every money total starts at zero. The account is returned without
 * being saved here, although a folio is consumed for it.
 */
package io.tellevan.UltimatePOS.manager.impl;

import io.tellevan.UltimatePOS.domain.Account;
import io.tellevan.UltimatePOS.domain.CheckTypeOfService;
import io.tellevan.UltimatePOS.domain.DinningTable;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.domain.TypeFolio;
import io.tellevan.UltimatePOS.manager.AccountManager;
import io.tellevan.UltimatePOS.manager.ClientManager;
import io.tellevan.UltimatePOS.service.DinningTableService;
import io.tellevan.UltimatePOS.service.FolioService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Register;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.MyUserDetailsService;
import io.tellevan.UltimatePOS.util.OperationDay;

import java.math.BigDecimal;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccountManagerImpl implements AccountManager {

	private DinningTableService dinningTableService;
	private MyUserDetailsService myUserDetailsService;
	private FolioService folioService;
	private ClientManager clientManager;

	@Autowired
	public void setDinningTableService(DinningTableService dinningTableService) {
		this.dinningTableService = dinningTableService;
	}

	@Autowired
	public void setMyUserDetailsService(MyUserDetailsService myUserDetailsService) {
		this.myUserDetailsService = myUserDetailsService;
	}

	@Autowired
	public void setFolioService(FolioService folioService) {
		this.folioService = folioService;
	}

	@Autowired
	public void setClientManager(ClientManager clientManager) {
		this.clientManager = clientManager;
	}

	@Override
	public Account createAccount(Register register, User waiter, UUID dinningTableUUID) {
		UUID newUuid = UUID.randomUUID();

		Enterprise enterprise = register.getPlace().getEnterprise();

		DinningTable dtble = dinningTableService.getDinningTableUuid(dinningTableUUID);
		ThirdPartie client = clientManager.getGeneralPublic(enterprise);

		// The waiter is fetched again by UUID string, so the account holds the loaded User and
		// that user's owner rather than the object passed in.
		User user = myUserDetailsService.getById(waiter.getUuid().toString());

		Account newAccount = new Account();
		newAccount.setRegister(register);
		newAccount.setUuid(newUuid);
		newAccount.setDinningTable(dtble);
		newAccount.setPlace(register.getPlace());
		newAccount.setOwner(user.getOwner());
		newAccount.setWaiter(user);
		// The operation date comes from the shared OperationDay singleton, not from the current
		// clock.
		newAccount.setOperationDate(OperationDay.getInstance().returnOperationDate());
		newAccount.setOrigin(OriginOperation.POS);
		newAccount.setStatus(OperationStatus.OPEN);
		newAccount.setDiscount(BigDecimal.ZERO);
		newAccount.setTotal(BigDecimal.ZERO);
		newAccount.setSubTotal(BigDecimal.ZERO);
		newAccount.setTotalIeps(BigDecimal.ZERO);

		// TODO: validate the Type of the account is consistent with the dinning table
		newAccount.setTypeOfservice(CheckTypeOfService.COMMAND);

		newAccount.setTotalIva(BigDecimal.ZERO);
		newAccount.setEnterprise(enterprise);
		newAccount.setReceiver(client);

		// The folio is consumed last, so if any earlier lookup throws, no folio number is used up.
		String folio = folioService.consumeFolio(register.getPlace(), TypeFolio.ACCOUNT);
		newAccount.setFolio(folio);

		return newAccount;
	}

	@Override
	public Operation insertItem(Operation currentOperation, UUID item, BigDecimal quantity) {
		// This method always throws, so item insertion cannot go through this manager.
		throw new UnsupportedOperationException("first change the behavior of view layer");
		
	}

}
