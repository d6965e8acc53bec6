/*
 * Spring service that stores, queries and splits accounts tied to dining tables for the current
 * owner. Reads mostly use Hibernate Criteria on the Session unwrapped from the injected
 * EntityManager, with left outer joins so the table, waiter and items load with the account.
 * Writes go through AccountRepository. To split an account, divideAccount builds a copy with a new
 * folio through getCopy, then moveItems copies the chosen items into it while booking a negative
 * quantity on the source. It then saves both accounts and sends a backend message for each, built
 * from the account as reloaded by getAccountHidrated.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.discount.service.DiscountItemService;
import io.tellevan.UltimatePOS.domain.Account;
import io.tellevan.UltimatePOS.domain.DinnigTableStatus;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.TypeFolio;
import io.tellevan.UltimatePOS.domain.dto.Command.CommandForDinningTableDTO;
import io.tellevan.UltimatePOS.domain.dto.Command.DivideAccountDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.AccountButtonDTO;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.service.AccountService;
import io.tellevan.UltimatePOS.service.FolioService;
import io.tellevan.UltimatePOS.stock.repository.AccountRepository;
import io.tellevan.UltimatePOS.stock.service.BatchService;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.util.PagePos;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AccountServiceImpl extends BaseServiceImpl implements AccountService{
	
/**
 * Shared by all instances; used for copy failures, Hibernate failures in getOccupiedTables and
 * debug traces of item transfers.
 */
private static Logger logger = LoggerFactory.getLogger(AccountServiceImpl.class);
	
	private FolioService folioService;
	private BatchService batchService;
	private DiscountItemService discountItemService;
	private MessageCreatorService messageCreatorService;
	private AccountRepository accountRepository;
	/**
	 * Unwrapped to a Hibernate Session in every Criteria-based method, so those methods depend on
	 * the JPA provider being Hibernate.
	 */
	private EntityManager entityManager;

	/**
	 * @param accountRepository the accountRepository to set
	 */
	@Autowired
	public void setAccountRepository(AccountRepository accountRepository) {
		this.accountRepository = accountRepository;
	}

	/**
	 * @param messageCreatorService the messageCreatorService to set
	 */
	@Autowired
	public void setMessageCreatorService(MessageCreatorService messageCreatorService) {
		this.messageCreatorService = messageCreatorService;
	}

	/**
	 * @param entityManager the entityManager to set
	 */
	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	/**
	 * @param folioService the folioService to set
	 */
	@Autowired
	public void setFolioService(FolioService folioService) {
		this.folioService = folioService;
	}

	/**
	 * @param batchService the batchService to set
	 */
	@Autowired
	public void setBatchService(BatchService batchService) {
		this.batchService = batchService;
	}

	/**
	 * @param discountItemService the discountItemService to set
	 */
	@Autowired
	public void setDiscountItemService(DiscountItemService discountItemService) {
		this.discountItemService = discountItemService;
	}

	/**
	 * Fills in UUIDs that are missing on the account and on each of its items, stamps the owner
	 * from getOwner(), and returns the instance the repository hands back rather than the
	 * argument.
	 */
	@Override
	public Account save(Account command) {
		if(command.getUuid() == null) {
			command.setUuid(UUID.randomUUID());
		}
		for (OperationItem item : command.getItems()) { // para evitar que hibernare modifique el uuid agregamos un default que al ver sea nulo se
														// genere y ya no sea el default de hibernate
			if(item.getUuid() == null) {
				item.setUuid(UUID.randomUUID());
			}
		}

		// The owner is overwritten on every save, so an owner set by the caller is replaced by the
		// current one.
		User owner = getOwner();
		command.setOwner(owner);
		
		Account result = accountRepository.save(command);
		result.setDinningTable(result.getDinningTable()); // necesario para mantner la sesion operativa
		return result;
	}
	
	@Override
	public void delete(String commandId) {
		// UUID.fromString throws IllegalArgumentException for a malformed id before the repository
		// is reached.
		accountRepository.deleteById(UUID.fromString(commandId));
	}
	
	@Override
	public Account getCommand(String commandId) {
		// Returns null rather than an empty Optional when no account has this id.
		return accountRepository.findById(UUID.fromString(commandId)).orElse(null);
	}
	
	@Override	
	@Transactional
	public Account getCommandWithDetails(String commandId) {

		Session session = 	this.entityManager.unwrap(Session.class);
		
		// The left outer join on items lets an account with no items still match; the joined rows
		// all carry the same root account, which is cast and returned.
		Criteria criteria = session.createCriteria( Account.class )
                 .createAlias("items", "items", JoinType.LEFT_OUTER_JOIN )
			     .add(Restrictions.eq("uuid", UUID.fromString(commandId)));

        return  ( Account ) criteria.uniqueResult();
	}

	@Override
	public Iterable<Account> getAll(LocalDateTime startDate, LocalDateTime endDate){
		User owner = getOwner();

		// Restricts to accounts whose audit creation time lies between the two dates and that
		// belong to the current owner.
		return  accountRepository.findAllByAudit_CreatedOnBetweenAndOwner(startDate, endDate, owner);
	}
	
	@Override
	@Transactional
	public CommandForDinningTableDTO getCommandForDinningTable(UUID dinningTableUuid) {
		
		// The owner filter keeps one owner from seeing another owner's open account on the same
		// table.
		User owner = getOwner();
		
		Session session = this.entityManager.unwrap(Session.class);

		ProjectionList projections = Projections.projectionList();
		// Only the account UUID and the waiter's UUID and name are selected, and
		// AliasToBeanResultTransformer maps each alias onto the DTO property of the same name.
		projections.add( Projections.property("uuid").as("uuid")	 )
			.add( Projections.property("waiter.uuid").as("waiterUuid")	 )
			.add( Projections.property("waiter.name").as("waiterName")	 );
		
		@SuppressWarnings("unchecked")
		Criteria criteria = session.createCriteria( Account.class )
		.createAlias("waiter", "waiter", JoinType.LEFT_OUTER_JOIN )
		.createAlias("dinningTable", "dinningTable", JoinType.LEFT_OUTER_JOIN )
		.createAlias("owner", "owner", JoinType.LEFT_OUTER_JOIN )
		.add( Restrictions.eq( "owner", owner ) )
		.add( Restrictions.eq( "dinningTable.uuid", dinningTableUuid))
		.add( Restrictions.in( "status", new Object[] {OperationStatus.OPEN, OperationStatus.SENT}) )
		.setProjection(projections)
		.setMaxResults(1)
		.setResultTransformer(new AliasToBeanResultTransformer(CommandForDinningTableDTO.class));
		
		
		List<CommandForDinningTableDTO> commandDTO = criteria.list();
		
		// No open or sent account on the table gives null, and the items query is then skipped.
		if ( commandDTO.isEmpty() ) {
			return null;
		}
		
		CommandForDinningTableDTO targetCommandDTP = commandDTO.iterator().next();
		
		// Items are loaded in a second query by operation UUID, because the projection above
		// cannot carry the item collection.
		List<OperationItem> items =  session.createCriteria(OperationItem.class)
				  .createAlias("operation", "operation")
				  .add(Restrictions.eq("operation.uuid", targetCommandDTP.getUuid()))
				  .list();
		
		targetCommandDTP.setItems(items);
		
		return targetCommandDTP;
	}
	
	@Override
	@Transactional
	public List<Account> getAccountByTable(String uuidTable, List<OperationStatus> status) {
		
		Session session = this.entityManager.unwrap(Session.class);
		
		Criteria criteria = session.createCriteria(Account.class);
		
		criteria.createAlias("dinningTable", "table", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("waiter", "waiter", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("items", "items", JoinType.LEFT_OUTER_JOIN);
		// Accounts of one table whose status is in the given list, oldest first by audit creation
		// time. DISTINCT_ROOT_ENTITY collapses the duplicate rows that the items join produces,
		// one per item.
		criteria.add( Restrictions.eq("table.uuid", UUID.fromString(uuidTable) ) );
	
		criteria.add( Restrictions.in("status", status));
		criteria.addOrder(Order.asc("audit.createdOn"));
		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		
		List<Account> accounts = criteria.list();
		
		return accounts;
	}
	
	@Override
	@Transactional

	public Account getAccountWhitDetails(Account account) {
		
		Session session = this.entityManager.unwrap(Session.class);
		
		Account accountR = null;
		Criteria criteria = session.createCriteria(Account.class);
		
		// Same joins as getAccountByTable, but matched by the account's UUID; only the UUID of the
		// argument is read.
		criteria.createAlias("dinningTable", "table", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("waiter", "waiter", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("items", "items", JoinType.LEFT_OUTER_JOIN);
		criteria.add( Restrictions.eq("uuid", account.getUuid() ) );
	
		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		
		accountR = (Account) criteria.uniqueResult();
		
		return accountR;
	}

	
	@Override
	@Transactional
	public Account getAccountHidrated(Account account) {
		
		Session session = this.entityManager.unwrap(Session.class);
		
		Account accountR = null;
		Criteria criteria = session.createCriteria(Account.class);
		
		// Loads the account with table, waiter, changelogs, cash-out, payment descriptions,
		// references, related operations with their payment descriptions, and receiver. Items are
		// left out of the join.
		criteria.createAlias("dinningTable", "table", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("waiter", "waiter", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("operationChangelogs", "operationChangelogs", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("cashOut", "cashOut", JoinType.LEFT_OUTER_JOIN)
		.createAlias("paymentMethodsDescriptions", "paymentMethodsDescriptions", JoinType.LEFT_OUTER_JOIN)
		.createAlias("referencesTo", "referencesTo", JoinType.LEFT_OUTER_JOIN)
		.createAlias("relatedOperations", "relatedOperations", JoinType.LEFT_OUTER_JOIN)
		.createAlias("relatedOperations.paymentMethodsDescriptions", "relatedOperationspaymentMethodsDescriptions", JoinType.LEFT_OUTER_JOIN)
		.createAlias("receiver", "receiver", JoinType.LEFT_OUTER_JOIN);
		criteria.add( Restrictions.eq("uuid", account.getUuid() ) );
		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		
		accountR = (Account) criteria.uniqueResult();
		
		// Calling size() loads the lazy item collection while the session is open, so later
		// readers such as the message creator can use it; a missing account returns null.
		if( accountR != null ){
			accountR.getItems().size();
		}
		
		
		return accountR;
	}

	
	@Override
	@Transactional
	public List<Account> getOccupiedTables() {
		List<Account> accounts;
		Session session = this.entityManager.unwrap(Session.class);
		
		try  {
		
		Criteria criteria = session.createCriteria(Account.class);
		// Open or sent accounts whose table is OCCUPIED or SENDED, with the table area and waiter
		// joined.
		criteria.createAlias("dinningTable", "table", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("table.dinningTableArea", "dinningTableArea", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("waiter", "waiter", JoinType.LEFT_OUTER_JOIN);
		criteria.add( Restrictions.in("table.dinnigTableStatus", new Object[] {DinnigTableStatus.OCCUPIED,DinnigTableStatus.SENDED }));
		criteria.add(Restrictions.in("status", new Object[] {OperationStatus.OPEN, OperationStatus.SENT}) );
		accounts = criteria.list();
		
		// Each account gets its items loaded and its total rounded to two decimals with HALF_EVEN,
		// e.g. 10.125 becomes 10.12 and 10.135 becomes 10.14.
		for(Account account: accounts) {
			account.getItems().size();
			account.setTotal(account.getTotal().setScale(2, RoundingMode.HALF_EVEN));
		}
		 
		    
		} catch(HibernateException hibernateException) {
			logger.error("Launch hibernate exception", hibernateException);
			accounts = new ArrayList<Account>(0);
		}  
		
		return accounts;
	}

	@Override
	@Transactional
	public Account getCopy(Account currentAccount) {
		Session session = this.entityManager.unwrap(Session.class);
		
		Criteria criteria = session.createCriteria(Account.class);
		// Loads the source account with its items and receiver before its properties are copied.
		criteria.add(  Restrictions.eq("uuid", currentAccount.getUuid()) )
		.createAlias("items", "items", JoinType.LEFT_OUTER_JOIN)

		.createAlias("receiver", "receiver", JoinType.LEFT_OUTER_JOIN);
 
		Account account = (Account)criteria.uniqueResult();
		
		
		Account newAccount = new Account();
		// Properties are copied from the loaded account onto a new bean; a copy failure is only
		// logged, and execution continues with whatever was copied.
		try {
			BeanUtils.copyProperties(newAccount, account);
		} catch (IllegalAccessException | InvocationTargetException e) {
			logger.error("Error copy properties", e);
		}
		// The copy starts with no items, a fresh UUID and no audit, so saving it creates a new
		// account instead of updating the source.
		newAccount.setItems(new ArrayList<OperationItem>());
		newAccount.setUuid(UUID.randomUUID());
		newAccount.setAudit(null);
		// A new ACCOUNT folio is consumed for the register's place, so each copy takes the next
		// folio number.
		newAccount.setFolio(folioService.consumeFolio(newAccount.getRegister().getPlace(), TypeFolio.ACCOUNT));
		newAccount.setVarLong1(Long.parseLong("1"));
		
		return newAccount;
	}

	@Override
	@Transactional
	public Account removeItems(Account currentAccount) {
		// Empties the stored account's item list and saves it; a missing id gives null and then a
		// NullPointerException on getItems.
		Account account = accountRepository.findById(currentAccount.getUuid()).orElse(null);
		account.getItems().clear();
		accountRepository.save(account);
		return accountRepository.save(account);
	}

	@Override	
	@Transactional
	public int getCountAccountByTable(String uuidTable, List<OperationStatus> status) {
		Session session = this.entityManager.unwrap(Session.class);
		
		Criteria criteria = session.createCriteria(Account.class);
		
		criteria.createAlias("dinningTable", "table", JoinType.LEFT_OUTER_JOIN);
		criteria.add( Restrictions.eq("table.uuid", UUID.fromString(uuidTable) ) );
	
		criteria.add( Restrictions.in("status", status));
		// The rowCount projection makes the query return a single Long, which is narrowed to int.
		criteria.setProjection(Projections.rowCount());
		
		Long accounts = (Long) criteria.uniqueResult();
		
		return accounts.intValue();
	}

	@Override	
	@Transactional
	public PagePos<AccountButtonDTO> getAccountByTableForButton(String uuidTable, List<OperationStatus> status, int pageSize, int pageNumber) {
		Session session = this.entityManager.unwrap(Session.class);
		
		ProjectionList list = Projections.projectionList();
		list.add( Projections.property("uuid").as("uuid")	 )
        .add( Projections.property("status").as("status")	 )
     .add( Projections.property("varCar32").as("name")	 )
        ;
		Criteria criteria = session.createCriteria(Account.class);
		
		criteria.createAlias("dinningTable", "table", JoinType.LEFT_OUTER_JOIN);
		criteria.add( Restrictions.eq("table.uuid", UUID.fromString(uuidTable) ) );
	
		criteria.add( Restrictions.in("status", status));
		
		// First pass: the same criteria with a rowCount projection gives the total. Pages are
		// rounded up, e.g. 25 accounts with pageSize 10 give 25 / 10 + 1 = 3 pages. A pageSize of
		// zero throws ArithmeticException.
		Long count = (Long) criteria.setProjection(Projections.rowCount())
		        .uniqueResult();
		Long numPages = count % pageSize == 0 ? (count/pageSize) : (count / pageSize) + 1; 
		
		// Clearing the projection and resetting the transformer to ROOT_ENTITY undoes the count
		// pass before the same criteria is reused.
		criteria.setProjection(null);
 
		criteria.setResultTransformer(Criteria.ROOT_ENTITY);
		
		criteria.addOrder(Order.desc( "audit.createdOn" ));
		
		// Second pass: newest first, with only uuid, status and varCar32 mapped into
		// AccountButtonDTO, where varCar32 becomes name.
		criteria
        .setProjection( list )
        .setResultTransformer(new AliasToBeanResultTransformer(AccountButtonDTO.class));
		
		// pageNumber is used as the zero-based row offset and pageSize as the row limit.
		criteria.setFirstResult(pageNumber);
		criteria.setMaxResults(pageSize);
 
		// With no matching rows the list query is skipped, and an empty page with zero totals is
		// returned.
		if ( count != 0 ) {
		
		PagePos<AccountButtonDTO> page = new PagePos<AccountButtonDTO>();
		
		List<AccountButtonDTO> results = criteria.list();
		page.setRequest(results);
		page.setTotalItems(count);
		page.setTotalPages(numPages);
		return page;
		} else {
			PagePos<AccountButtonDTO> page = new PagePos<AccountButtonDTO>();
			page.setRequest(new ArrayList<>(0));
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class )
	public Account divideAccount(Account accountOrigin, DivideAccountDTO newAccount, int sequence) throws Exception {
		
		// The destination is a copy of the source with a new folio, a new UUID and no items. A
		// non-empty name from the DTO replaces the copied varCar32.
		Account operationDesctiny = createAccount(accountOrigin);		
		
		if(!StringUtils.isEmpty(newAccount.getNameAccount())) {
			operationDesctiny.setVarCar32(newAccount.getNameAccount());
		}
		
		// Returns the saved source account, not the new one; rollbackFor Exception also undoes the
		// work on checked exceptions such as those from BeanUtils.
		accountOrigin = moveItems (accountOrigin, newAccount.getItems(), sequence, operationDesctiny);
		
		return accountOrigin;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class )
	public Account moveItems (Account accountOrigin, List<OperationItem> items, int sequence, Account operationDesctiny ) throws IllegalAccessException, InvocationTargetException {
		
		// sequence is incremented before each transfer, so with a starting value of 3 two items
		// use 4 and 5.
		for(OperationItem accountItem : items) {
			sequence++;
			transferItemProcess( accountOrigin, operationDesctiny, accountItem, sequence );
		}
		
		// After all copies exist, each destination item that isCopyOfMyParentAccountItem matches
		// gets the copy as its parent. Parent links then point inside the new account instead of
		// at items left in the source.
		for ( OperationItem operationItem : operationDesctiny.getItems() ) {
			operationDesctiny.getItems().stream()
				.filter(OperationItem.isCopyOfMyParentAccountItem(operationItem) )
				.forEach( item -> item.setParentAccountItem(operationItem) );
		}
		
		// The destination is saved and announced with MAKE_ACCOUNT before discounts are reflected.
		// The source is saved and announced with UPADATE_ACCOUNT last.
		operationDesctiny = accountRepository.save(operationDesctiny);
		createBackendMessage( operationDesctiny, MessageAction.MAKE_ACCOUNT );
		
		discountItemService.reflectDiscount(items, operationDesctiny.getItems(), accountOrigin);
		
		accountOrigin = accountRepository.save(accountOrigin);
		createBackendMessage( accountOrigin, MessageAction.UPADATE_ACCOUNT );
		
		
		return accountOrigin;
	}
	
	
	/**
	 * Builds the destination from getCopy and again clears its items, UUID and audit.
	 */
	private Account createAccount(Account param) {

		Account newAccount = this.getCopy(param);
		newAccount.setItems(new ArrayList<>());  
		newAccount.setUuid(UUID.randomUUID());
		newAccount.setAudit(null);
		
		return newAccount;
	}
	
	/**
	 * Copies one item into the destination with its full quantity and books the same quantity as a
	 * negative on the source. For example, quantity 2 is added to the destination and reflected as
	 * -2 on the source at the given sequence.
	 */
	private void transferItemProcess(Account operationOrigin, Account operationDesctiny, OperationItem accountItem, int sequence )
			throws IllegalAccessException, InvocationTargetException {
		OperationItem transferedItem = new OperationItem();
		
		BigDecimal quantityTransfered = accountItem.getQuantity();

		// BeanUtils.copyProperties takes the destination first; afterwards the UUID, copyOf link,
		// quantity, request time and owning operation are overwritten.
		BeanUtils.copyProperties(transferedItem, accountItem);

		transferedItem.setUuid(UUID.randomUUID());
		// copyOf keeps the source item's UUID, which the parent relinking in moveItems relies on.
		transferedItem.setCopyOf(accountItem.getUuid());

		transferedItem.setQuantity(quantityTransfered);

		transferedItem.setRequestedTime(LocalDateTime.now());
		transferedItem.setOperation(operationDesctiny);
		
		logger.debug("transferedItem -> {}", transferedItem.getUuid());
		if( transferedItem.getParentAccountItem() != null ) {
			logger.debug("ParentAccountItem -> {}", transferedItem.getParentAccountItem().getUuid());

		} 

		// The source item is given to both reflectItem and the batch service before the copy joins
		// the destination, and totals are then recalculated.
		operationOrigin.reflectItem(accountItem, quantityTransfered.negate(), sequence);
		
		//desreferenciamos los items con inventario de los items que queremos separar
		batchService.replaceOperationItemThatAffectStock(accountItem, transferedItem);
		
		operationDesctiny.getItems().add(transferedItem);
		operationDesctiny.calculateTotales();
	}
	
	/**
	 * The account is reloaded through getAccountHidrated so that the message is built from the
	 * account with its associations and items loaded, not from the caller's instance.
	 */
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void createBackendMessage(Account account, MessageAction action) {
		account = getAccountHidrated(account);
		messageCreatorService.createBackendMessage(account, action);
	}

}
