/*
 * Defines the contract for account handling. It covers saving, deleting and loading accounts with
 * or without their details, and listing them by date range, occupied table, or table and status.
 * It also pages a table's accounts as button DTOs, and copies an account, removes its items,
 * divides it, or moves items into another account.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Account;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.dto.Command.CommandForDinningTableDTO;
import io.tellevan.UltimatePOS.domain.dto.Command.DivideAccountDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.AccountButtonDTO;
import io.tellevan.UltimatePOS.util.PagePos;

import java.lang.reflect.InvocationTargetException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

public interface AccountService {
	Account save(Account command);

	void delete(String id);

	Account getCommand(String commandId);

	Account getCommandWithDetails(String commandId);

	Account getAccountHidrated(Account account);
	
	Iterable<Account> getAll(LocalDateTime fromDate,  LocalDateTime toDate);
	
	List<Account> getOccupiedTables();
	
	CommandForDinningTableDTO getCommandForDinningTable(UUID tableId);
	
	List<Account> getAccountByTable(String tableId, List<OperationStatus> orderStatus);
	
	/**
	 * Takes the same table id and status list as getAccountByTable, plus page and size, and
	 * returns AccountButtonDTO entries wrapped in PagePos.
	 */
	PagePos<AccountButtonDTO> getAccountByTableForButton(String tableId, List<OperationStatus> orderStatus, int page, int size);
	
	int getCountAccountByTable(String tableId, List<OperationStatus> orderStatus);

	Account getAccountWhitDetails(Account account);
	
	Account getCopy(Account account);
	
	Account removeItems(Account command);

	/**
	 * Declares a plain checked Exception, so every caller must catch or rethrow it.
	 */
	Account divideAccount(Account account, DivideAccountDTO divideAccountDTO, int parts) throws Exception;

	/**
	 * Declares IllegalAccessException and InvocationTargetException, the checked exceptions of
	 * reflective calls, so callers must handle both.
	 */
	Account moveItems(Account sourceAccount, List<OperationItem> items, int splits, Account targetAccount) throws IllegalAccessException, InvocationTargetException;

}
