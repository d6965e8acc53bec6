/*
 * Checks that one bag on an enterprise channel is unpacked and each message persisted in the
 * tenant schema, type by type. `setUp` creates the default and tenant schemas, a CLOUD origin, a
 * channel and the place, user, register and client rows that the messages refer to. Each test
 * builds domain objects and DTOs with the helpers and hands them to `receive`. `receive` starts
 * the daemon, sends them as one bag, waits until every message is stored, and checks the envelope
 * row, the message rows and the empty queue. The test then compares column values, relying on bag
 * order wherever later messages refer to earlier ones.
 */
package io.tellevan.UltimatePOS;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import io.tellevan.UltimatePOS.domain.Account;
import io.tellevan.UltimatePOS.domain.BuyOrder;
import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.CashoutStatus;
import io.tellevan.UltimatePOS.domain.CashoutType;
import io.tellevan.UltimatePOS.domain.ClientPaymentBalance;
import io.tellevan.UltimatePOS.domain.CloseCashOut;
import io.tellevan.UltimatePOS.domain.Cotization;
import io.tellevan.UltimatePOS.domain.Credit;
import io.tellevan.UltimatePOS.domain.CreditAccount;
import io.tellevan.UltimatePOS.domain.CreditSalePayment;
import io.tellevan.UltimatePOS.domain.Deposit;
import io.tellevan.UltimatePOS.domain.Invoice;
import io.tellevan.UltimatePOS.domain.InvoiceKind;
import io.tellevan.UltimatePOS.domain.InvoiceRecord;
import io.tellevan.UltimatePOS.domain.OpenCashOut;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationChangelog;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.Payment;
import io.tellevan.UltimatePOS.domain.PaymentMethodsDescription;
import io.tellevan.UltimatePOS.domain.PaymentStatus;
import io.tellevan.UltimatePOS.domain.PaymentsDetails;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.ProductionOrder;
import io.tellevan.UltimatePOS.domain.Sale;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.domain.WaySaleItem;
import io.tellevan.UltimatePOS.domain.Withdrawal;
import io.tellevan.UltimatePOS.domain.dto.CashOut.AssignGlobalCashOutDTO;
import io.tellevan.UltimatePOS.domain.dto.CashOut.CloseCashOutDTO;
import io.tellevan.UltimatePOS.domain.dto.operationReferences.OperationReferencesDTO;
import io.tellevan.UltimatePOS.domain.dto.operationReferences.ReferencesFromDTO;
import io.tellevan.UltimatePOS.domain.enumeration.OperationRequestType;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.messages.domain.BackendMessage;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethod;
import io.tellevan.UltimatePOS.sat.jaxb.CTipoDeComprobante;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Register;
import io.tellevan.UltimatePOS.user.domain.User;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The retrieve job, as Quartz runs it, takes a bag from the channel's queue, keeps its envelope,
 * and persists each operation, cash-out, credit, payment or invoice in it in the tenant's schema.
 */
class RetrieveOperationMessagesTest {

	/**
	 * `DEFAULT` is the daemon's default schema, holding origin and tenant; `T` is the tenant
	 * schema where every persisted row is checked.
	 */
	private static final String DEFAULT = "it9_retrieve";
	private static final String T = "it9_retrieve_tenant";

	/**
	 * Fresh UUIDs for each test instance; they tie the fixture rows in `setUp` to the references
	 * inside the messages and to the expected column values.
	 */
	private final UUID enterprise = UUID.randomUUID(), place = UUID.randomUUID(), user = UUID.randomUUID(),
			register = UUID.randomUUID(), client = UUID.randomUUID();
	private final JdbcTemplate jdbc = DaemonTestSupport.jdbc();
	/**
	 * Set in `setUp` and read by `receive` to send the bag and check the queue afterwards.
	 */
	private String queueUrl;

	@BeforeEach
	void setUp() throws Exception {
		DaemonTestSupport.createSchemas(DEFAULT, T);
		DaemonTestSupport.insertOriginAndTenant(DEFAULT, "CLOUD", T);
		DaemonTestSupport.insertChannel(T, enterprise, "it9-retrieve.fifo");
		// The register hangs off the place, and the client is a third party of the enterprise;
		// messages refer to both only by UUID.
		jdbc.update("insert into " + T + ".usr_place (uuid, name, enterprise_uuid) values (?, 'P', ?)", place, enterprise);
		jdbc.update("insert into " + T + ".usr_user (uuid, name) values (?, 'U')", user);
		jdbc.update("insert into " + T + ".usr_register (uuid, name, place_uuid) values (?, 'R', ?)", register, place);
		jdbc.update("insert into " + T + ".pos_third_partie (dtype, uuid, name, enterprise_uuid) values ('Client', ?, 'C', ?)",
				client, enterprise);
		queueUrl = DaemonTestSupport.createQueue("it9-retrieve.fifo");
	}

	@Test
	void operations() throws Exception {
		// Item, presentation and payment method are inserted directly because the sale refers to
		// them only by UUID.
		UUID item = UUID.randomUUID(), presentation = UUID.randomUUID(), paymentMethod = UUID.randomUUID();
		jdbc.update("insert into " + T + ".pos_item (uuid, description) values (?, 'I')", item);
		jdbc.update("insert into " + T + ".pos_presentation (uuid, quantity, item_uuid) values (?, 1, ?)", presentation, item);
		jdbc.update("insert into " + T + ".sat_payment_method (uuid, name) values (?, 'Cash')", paymentMethod);
		// Folio "1" also makes the total 1 through `operation`.
		Sale sale = operation(new Sale(), "1");
		// Only the sale gets an audit, so only its row expects `created_by` = user.
		sale.setAudit(audit());
		OperationItem saleItem = new OperationItem(UUID.randomUUID());
		// Stored with six decimals, so it is compared as 2.000000.
		saleItem.setQuantity(new BigDecimal("2"));
		saleItem.setWaySale(WaySaleItem.UNIT);
		saleItem.setPresentation(new Presentation(presentation));
		sale.simpleAddItem(saleItem);
		PaymentMethodsDescription payment = new PaymentMethodsDescription(UUID.randomUUID());
		payment.setPaymentMethod(new PaymentMethod(paymentMethod));
		payment.setAmount(BigDecimal.ONE);
		payment.setAudit(audit());
		sale.addPaymentMethodsDescription(payment);
		OperationChangelog log = new OperationChangelog();
		log.setUuid(UUID.randomUUID());
		log.setDate(LocalDateTime.of(2024, 5, 1, 9, 0));
		sale.addLog(log);
		Cotization cotization = operation(new Cotization(), "2");
		Account account = operation(new Account(), "4");
		account.setWaiter(new User(user));
		BuyOrder buyOrder = operation(new BuyOrder(), "5");
		// The request type and message are expected in the `enum_type` and `error` columns of the
		// BuyOrder row.
		buyOrder.setRequestType(OperationRequestType.CANCEL);
		buyOrder.setRequestMessage("why");
		Deposit deposit = operation(new Deposit(), "6");
		deposit.setSupervisor(new User(user));
		Withdrawal withdrawal = operation(new Withdrawal(), "7");
		withdrawal.setSupervisor(new User(user));
		// Links the sale (to) with the cotization (from) as valid; both must be stored by the time
		// this last message is processed.
		OperationReferencesDTO references = new OperationReferencesDTO();
		references.setReferencesTo(sale.getUuid().toString());
		ReferencesFromDTO from = new ReferencesFromDTO();
		from.setReferencesFrom(cotization.getUuid().toString());
		from.setValid(true);
		references.setReferencesFrom(Arrays.asList(from));

		// Bag order differs from folio order, since the production order is folio 3 but third in
		// the bag; the query orders by folio, so the check does not depend on arrival order.
		receive(context -> Arrays.asList(DaemonTestSupport.message(context, sale, MessageAction.MAKE_SALE),
				DaemonTestSupport.message(context, cotization, MessageAction.MAKE_COTIZATION),
				DaemonTestSupport.message(context, operation(new ProductionOrder(), "3"), MessageAction.CREATE_PRODUCTION_ORDER),
				DaemonTestSupport.message(context, account, MessageAction.MAKE_ACCOUNT),
				DaemonTestSupport.message(context, buyOrder, MessageAction.CREATE_BUY_ORDER),
				DaemonTestSupport.message(context, deposit, MessageAction.MAKE_DEPOSIT),
				DaemonTestSupport.message(context, withdrawal, MessageAction.MAKE_WITHDRAWAL),
				DaemonTestSupport.message(context, references, MessageAction.CREATE_REFERENCES)));

		// Each row's total is its folio with six decimals; only the account has a waiter and only
		// the deposit and withdrawal have a supervisor.
		assertThat(jdbc.queryForList("select folio, dtype, total, owner_uuid, place_uuid, enterprise_uuid, waiter_uuid, "
				+ "supervisor_uuid, error, enum_type, created_by from " + T + ".pos_operation order by folio")).containsExactly(
				operationRow("1", "Sale", null, null, null, null, user),
				operationRow("2", "Cotization", null, null, null, null, null),
				operationRow("3", "ProductionOrder", null, null, null, null, null),
				operationRow("4", "Account", user, null, null, null, null),
				operationRow("5", "BuyOrder", null, null, "why", "CANCEL", null),
				operationRow("6", "Deposit", null, user, null, null, null),
				operationRow("7", "Withdrawal", null, user, null, null, null));
		// `queryForMap` also checks there is exactly one item row; more or none would throw.
		assertThat(jdbc.queryForMap("select operation_uuid, presentation_uuid, quantity, way_sale from " + T
				+ ".pos_operation_item")).containsExactly(entry("operation_uuid", sale.getUuid()),
						entry("presentation_uuid", presentation), entry("quantity", new BigDecimal("2.000000")), entry("way_sale", "UNIT"));
		// The amount column keeps two decimals, so ONE comes back as 1.00, and `BigDecimal.equals`
		// would reject 1.
		assertThat(jdbc.queryForMap("select operation_uuid, payment_method_uuid, amount from " + T
				+ ".pos_payment_methods_description")).containsExactly(entry("operation_uuid", sale.getUuid()),
						entry("payment_method_uuid", paymentMethod), entry("amount", new BigDecimal("1.00")));
		assertThat(jdbc.queryForObject("select pos_operation_uuid_operation from " + T + ".pos_operation_changelog", UUID.class))
				.isEqualTo(sale.getUuid());
		// `select *` with `containsExactly` depends on the table having exactly these three
		// columns in this order.
		assertThat(jdbc.queryForMap("select * from " + T + ".pos_operation_references_to")).containsExactly(
				entry("pos_operation_references_is_valid", true), entry("references_to_uuid", sale.getUuid()),
				entry("references_from_uuid", cotization.getUuid()));
	}

	@Test
	void cashOuts() throws Exception {
		// Both cash outs share start 08:00, initial amount 100, cashier and register; only the
		// type differs.
		CashOut global = cashOut(CashoutType.GLOBAL);
		CashOut partial = cashOut(CashoutType.PARTIAL);
		OpenCashOut open = operation(new OpenCashOut(), "1");
		// The open and close operations both point at the partial cash out, so it must come
		// earlier in the bag.
		open.setCashOut(partial);
		CloseCashOut close = operation(new CloseCashOut(), "2");
		close.setCashOut(partial);
		// The closing DTO updates the partial cash out by UUID: end 20:00, final 150, sales 50,
		// CLOSED and the closing supervisor.
		CloseCashOutDTO closing = new CloseCashOutDTO();
		closing.setUuid(partial.getUuid());
		closing.setEndDate(LocalDateTime.of(2024, 5, 1, 20, 0));
		closing.setFinalAmount(new BigDecimal("150"));
		closing.setTotalSales(new BigDecimal("50"));
		closing.setStatus(CashoutStatus.CLOSED);
		closing.setSupervisorCloseUUID(user);
		// Sets the partial cash out's general cash out column to the global one.
		AssignGlobalCashOutDTO assign = new AssignGlobalCashOutDTO();
		assign.setPartial(partial.getUuid());
		assign.setGlobal(global.getUuid());

		// Cash outs come first in the bag, followed by the operations and DTOs that refer to or
		// update them.
		receive(context -> Arrays.asList(DaemonTestSupport.message(context, global, MessageAction.CREATE_CASHOUT),
				DaemonTestSupport.message(context, partial, MessageAction.CREATE_CASHOUT),
				DaemonTestSupport.message(context, open, MessageAction.CREATE_OPEN_CASHOUT),
				DaemonTestSupport.message(context, close, MessageAction.CREATE_CLOSE_CASHOUT),
				DaemonTestSupport.message(context, closing, MessageAction.CLOSE_CASHOUT),
				DaemonTestSupport.message(context, assign, MessageAction.ASSIGN_GLOBAL_CASHOUT)));

		// One column list for both cash outs; `values()` of each row map is compared in this
		// select order.
		String columns = "pos_cash_out_enum_type, pos_cash_out_enum_status, pos_cash_out_tmt_start_date, pos_cash_out_tmt_end_date, "
				+ "pos_cash_out_numeric_initial_amount, pos_cash_out_numeric_final_amount, pos_cash_out_numeric_total_sales, "
				+ "usr_user_uuid_cashier, usr_register_uuid_register, usr_user_uuid_supervisor_close, pos_cash_out_uuid_general_cash_out";
		// The global cash out stays OPEN with null end, final amount and sales, because no closing
		// message targets it.
		assertThat(jdbc.queryForList("select " + columns + " from " + T + ".pos_cash_out where uuid = ?", global.getUuid()).get(0).values())
				.containsExactly("GLOBAL", "OPEN", Timestamp.valueOf("2024-05-01 08:00:00"), null, new BigDecimal("100.000000"), null, null,
						user, register, null, null);
		// The partial row combines its create values with the closing fields and the link to the
		// global cash out.
		assertThat(jdbc.queryForList("select " + columns + " from " + T + ".pos_cash_out where uuid = ?", partial.getUuid()).get(0).values())
				.containsExactly("PARTIAL", "CLOSED", Timestamp.valueOf("2024-05-01 08:00:00"), Timestamp.valueOf("2024-05-01 20:00:00"),
						new BigDecimal("100.000000"), new BigDecimal("150.000000"), new BigDecimal("50.000000"), user, register, user,
						global.getUuid());
		assertThat(jdbc.queryForList("select dtype, cash_out_uuid from " + T + ".pos_operation order by folio")).containsExactly(
				row("dtype", "OpenCashOut", "cash_out_uuid", partial.getUuid()),
				row("dtype", "CloseCashOut", "cash_out_uuid", partial.getUuid()));
	}

	@Test
	void creditsAndPayments() throws Exception {
		// The credit account is not an `Operation`, so it is built by hand and owned by the same
		// user.
		CreditAccount account = new CreditAccount(UUID.randomUUID());
		account.setEnterprise(new Enterprise(enterprise));
		account.setThirdPartie(new ThirdPartie(client));
		account.setAmount(new BigDecimal("1000"));
		account.setOwner(new User(user));
		Credit credit = operation(new Credit(), "1");
		credit.setCreditAccount(account);
		CreditSalePayment creditPayment = operation(new CreditSalePayment(), "2");
		// The credit payment names its credit by UUID string. The expected reference row goes from
		// credit to payment, while its own `fk_credit_account` stays null.
		creditPayment.setCredit(credit.getUuid().toString());
		Payment payment = new Payment();
		payment.setUuid(UUID.randomUUID());
		payment.setTotal(new BigDecimal("40"));
		payment.setStatus(PaymentStatus.OPEN);
		payment.setClient(new ThirdPartie(client));
		// The payment names the credit account by UUID, expected in
		// `credit_account_uuid_account_uuid`.
		payment.setAccount(account.getUuid());
		ClientPaymentBalance balance = new ClientPaymentBalance();
		balance.setUuid(UUID.randomUUID());
		balance.setTotalIncome(new BigDecimal("40"));
		balance.setCreated_on(new Date());
		balance.setClient(new ThirdPartie(client));
		// The details row links payment, credit payment and balance, all sent earlier in the same
		// bag.
		PaymentsDetails details = new PaymentsDetails();
		details.setUuid(UUID.randomUUID());
		details.setIncome(new BigDecimal("40"));
		details.setCreated_on(new Date());
		details.setPayment(payment);
		details.setCreditPayment(creditPayment);
		details.setBalance(balance);

		receive(context -> Arrays.asList(DaemonTestSupport.message(context, account, MessageAction.CREATE_CREDIT_ACCOUNT),
				DaemonTestSupport.message(context, credit, MessageAction.MAKE_CREDIT),
				DaemonTestSupport.message(context, creditPayment, MessageAction.CREATE_CREDIT_SALE_PAYMENT),
				DaemonTestSupport.message(context, payment, MessageAction.CREATE_PAYMENT),
				DaemonTestSupport.message(context, balance, MessageAction.CREATE_BALANCE),
				DaemonTestSupport.message(context, details, MessageAction.CREATE_DETAILS_PAYMENT)));

		// Monetary columns here keep two decimals, for example 1000 → 1000.00.
		assertThat(jdbc.queryForMap("select uuid, amount, fk_enterpise, fk_third_partie, owner_uuid from " + T
				+ ".tbl_credit_account")).containsExactly(entry("uuid", account.getUuid()), entry("amount", new BigDecimal("1000.00")),
						entry("fk_enterpise", enterprise), entry("fk_third_partie", client), entry("owner_uuid", user));
		// Credit totals follow the folio, as in all operations built by `operation`: 1.000000 and
		// 2.000000.
		assertThat(jdbc.queryForList("select dtype, total, fk_credit_account from " + T + ".pos_operation order by folio")).containsExactly(
				row("dtype", "Credit", "total", new BigDecimal("1.000000"), "fk_credit_account", account.getUuid()),
				row("dtype", "CreditSalePayment", "total", new BigDecimal("2.000000"), "fk_credit_account", null));
		assertThat(jdbc.queryForMap("select * from " + T + ".pos_operation_references_to")).containsExactly(
				entry("pos_operation_references_is_valid", true), entry("references_to_uuid", creditPayment.getUuid()),
				entry("references_from_uuid", credit.getUuid()));
		assertThat(jdbc.queryForMap("select payment_uuid_uuid, payment_numeric_total, payment_varchar_status, "
				+ "pos_third_partie_uuid_client, credit_account_uuid_account_uuid from " + T + ".tbl_payment")).containsExactly(
						entry("payment_uuid_uuid", payment.getUuid()), entry("payment_numeric_total", new BigDecimal("40.00")),
						entry("payment_varchar_status", "OPEN"), entry("pos_third_partie_uuid_client", client),
						entry("credit_account_uuid_account_uuid", account.getUuid()));
		assertThat(jdbc.queryForMap("select client_payments_balance_uuid_uuid, client_payments_balance_numeric_total_income, "
				+ "pos_third_partie_uuid_client from " + T + ".client_payments_balance")).containsExactly(
						entry("client_payments_balance_uuid_uuid", balance.getUuid()),
						entry("client_payments_balance_numeric_total_income", new BigDecimal("40.00")),
						entry("pos_third_partie_uuid_client", client));
		assertThat(jdbc.queryForMap("select details_payments_balance_uuid_uuid, details_payments_balance_numeric_income, "
				+ "payment_uuid_payment_uuid, pos_operation_uuid_credit_sale_payment_uuid, client_payments_balance_uuid_balance_uuid from "
				+ T + ".details_payments_balance")).containsExactly(entry("details_payments_balance_uuid_uuid", details.getUuid()),
						entry("details_payments_balance_numeric_income", new BigDecimal("40.00")),
						entry("payment_uuid_payment_uuid", payment.getUuid()),
						entry("pos_operation_uuid_credit_sale_payment_uuid", creditPayment.getUuid()),
						entry("client_payments_balance_uuid_balance_uuid", balance.getUuid()));
	}

	@Test
	void invoices() throws Exception {
		CashOut global = cashOut(CashoutType.GLOBAL);
		// No CREATE_CASHOUT is sent here, so a bare cash out row with only its UUID is inserted
		// for the invoice to refer to.
		jdbc.update("insert into " + T + ".pos_cash_out (uuid) values (?)", global.getUuid());
		Invoice invoice = operation(new Invoice(), "1");
		invoice.setCode("C1");
		invoice.setWayToPay("PUE");
		invoice.setInvoiceKind(InvoiceKind.GLOBAL);
		invoice.setReceiptType(CTipoDeComprobante.I);
		invoice.setGlobalCashout(global);
		InvoiceRecord record = operation(new InvoiceRecord(), "2");
		// The record is expected to store the invoice's UUID as parent and to leave the
		// invoice-only columns null.
		record.setParentOperation(invoice);
		record.setCode("C2");

		receive(context -> Arrays.asList(DaemonTestSupport.message(context, invoice, MessageAction.MAKE_INVOICE),
				DaemonTestSupport.message(context, record, MessageAction.MAKE_INVOICE_RECORD)));

		// Row values are copied to lists so the columns are compared by position rather than as
		// map entries.
		assertThat(jdbc.queryForList("select dtype, total, pos_operation_str_code, pos_operation_str_way_to_pay, "
				+ "pos_operation_enum_invoice_kind, pos_operation_enum_receipt_type, global_cashout_uuid, parent_operation_uuid, owner_uuid "
				+ "from " + T + ".pos_operation order by folio")).extracting(r -> (List<Object>) new ArrayList<Object>(r.values())).containsExactly(
						Arrays.<Object>asList("Invoice", new BigDecimal("1.000000"), "C1", "PUE", "GLOBAL", "I", global.getUuid(), null, user),
						Arrays.<Object>asList("InvoiceRecord", new BigDecimal("2.000000"), "C2", null, null, null, null, invoice.getUuid(), user));
	}

	/**
	 * The folio also becomes the total through `new BigDecimal(folio)`, so it must be numeric; "3"
	 * gives total 3, read back as 3.000000.
	 */
	private <O extends Operation> O operation(O operation, String folio) {
		operation.setUuid(UUID.randomUUID());
		operation.setFolio(folio);
		operation.setOwner(new User(user));
		operation.setEnterprise(new Enterprise(enterprise));
		operation.setPlace(new Place(place));
		operation.setTotal(new BigDecimal(folio));
		return operation;
	}

	/**
	 * The start time and initial amount are expected back as 2024-05-01 08:00:00 and 100.000000.
	 */
	private CashOut cashOut(CashoutType type) {
		CashOut cashOut = new CashOut(UUID.randomUUID());
		cashOut.setStartDate(LocalDateTime.of(2024, 5, 1, 8, 0));
		cashOut.setStatus(CashoutStatus.OPEN);
		cashOut.setType(type);
		cashOut.setInitialAmount(new BigDecimal("100"));
		cashOut.setCashier(new User(user));
		Register cashRegister = new Register();
		cashRegister.setUuid(register);
		cashOut.setRegister(cashRegister);
		return cashOut;
	}

	private Audit audit() {
		Audit audit = new Audit();
		audit.setCreatedBy(new User(user));
		return audit;
	}

	/**
	 * Expected values follow the select's column order, with total = folio + ".000000", for
	 * example "4" → 4.000000. `BigDecimal.equals` compares scale, so a plain "4" would not match.
	 */
	private Map<String, Object> operationRow(String folio, String dtype, UUID waiter, UUID supervisor, String error,
			String enumType, UUID createdBy) {
		return row("folio", folio, "dtype", dtype, "total", new BigDecimal(folio + ".000000"), "owner_uuid", user, "place_uuid", place,
				"enterprise_uuid", enterprise, "waiter_uuid", waiter, "supervisor_uuid", supervisor, "error", error, "enum_type", enumType,
				"created_by", createdBy);
	}

	/**
	 * Starts the daemon, puts the messages on the queue as one bag and waits until each is stored;
	 * then checks the envelope, the stored messages and that the bag left the queue.
	 */
	private void receive(Function<ConfigurableApplicationContext, List<BackendMessage>> messages) throws Exception {
		String bagId;
		int size;
		// Assertions run after the context closes, so the daemon is stopped before rows and queue
		// are checked.
		try (ConfigurableApplicationContext context = DaemonTestSupport.start(DEFAULT)) {
			// The messages are built inside the context because `DaemonTestSupport.message` needs
			// it.
			List<BackendMessage> bag = messages.apply(context);
			size = bag.size();
			bagId = DaemonTestSupport.sendBag(queueUrl, bag.toArray(new BackendMessage[0]));
			// Waits only for content rows; the bag's own MESSAGE_BAG row is excluded from the
			// count.
			DaemonTestSupport.waitFor(() -> jdbc.queryForObject("select count(*) from " + T
					+ ".msg_messages where message_action <> 'MESSAGE_BAG'", Integer.class) == size);
		}
		// The envelope is kept as exactly one row with status CREATED, message id = bag id and no
		// message body.
		assertThat(jdbc.queryForList("select status, origin, message_id, message from " + T
				+ ".msg_messages where message_action = 'MESSAGE_BAG'")).containsExactly(
						row("status", "CREATED", "origin", "INCOMING", "message_id", bagId, "message", null));
		// Every content row shares the bag id, is processed and has no description, meaning none
		// failed.
		assertThat(jdbc.queryForList("select status, origin, message_id, message_description from " + T
				+ ".msg_messages where message_action <> 'MESSAGE_BAG'")).hasSize(size).containsOnly(
						row("status", "PROCESED", "origin", "INCOMING", "message_id", bagId, "message_description", null));
		// Both counts must be zero, so the bag was deleted from the queue rather than left
		// invisible.
		assertThat(DaemonTestSupport.sqs().getQueueAttributes(queueUrl, Arrays.asList("ApproximateNumberOfMessages",
				"ApproximateNumberOfMessagesNotVisible")).getAttributes()).containsOnly(entry("ApproximateNumberOfMessages", "0"),
						entry("ApproximateNumberOfMessagesNotVisible", "0"));
	}

	/**
	 * Keys and values alternate. `LinkedHashMap` keeps insertion order, so `containsExactly`
	 * matches the select's column order, and an odd number of arguments throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, Object> row(Object... keysAndValues) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			row.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return row;
	}
}
