/*
 * Integration tests that start the daemon against schemas made for each test, put one bag of
 * serialised domain objects on an SQS FIFO queue, and wait until the tenant's msg_messages table
 * holds the unpacked messages. The context is closed before the tenant tables are read back with
 * JdbcTemplate and compared column by column. Each test uses its own default and tenant schema
 * names and its own queue name, so no test reads another's rows. Each test builds its schemas,
 * tenant rows, channel and queue before starting the context, and sends the bag only after start
 * returns, because message() serialises through that context.
 */
package io.tellevan.UltimatePOS;

import static org.assertj.core.api.Assertions.assertThat;

import io.tellevan.UltimatePOS.domain.Contact;
import io.tellevan.UltimatePOS.domain.ContactType;
import io.tellevan.UltimatePOS.domain.DinnigTableStatus;
import io.tellevan.UltimatePOS.domain.DinningTable;
import io.tellevan.UltimatePOS.domain.DinningTableArea;
import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.domain.dto.BatchAverageCostUpdateDTO;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessed;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessedDay;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessedItem;
import io.tellevan.UltimatePOS.stock.domain.AdjustmentBatch;
import io.tellevan.UltimatePOS.stock.domain.Batch;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementDetail;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementType;
import io.tellevan.UltimatePOS.stock.domain.ProcessedOperation;
import io.tellevan.UltimatePOS.stock.domain.ProcessedOperationStatus;
import io.tellevan.UltimatePOS.stock.domain.ReservedItem;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.user.domain.AssignedRole;
import io.tellevan.UltimatePOS.user.domain.Direction;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Role;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.domain.UserType;
import io.tellevan.UltimatePOS.user.domain.Zone;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The retrieve job, as Quartz runs it, takes one bag from each channel the install reads and
 * persists every message in it in the tenant's schema: stock, organisation and users, special
 * cancellations.
 */
@ExtendWith(OutputCaptureExtension.class)
class RetrieveStockOrganisationCancellationTest {

	/**
	 * Shared by every test and helper. The tenant schema name is concatenated into each SQL string
	 * because JDBC cannot bind an identifier as a parameter.
	 */
	private static final JdbcTemplate JDBC = DaemonTestSupport.jdbc();

	/**
	 * Sends six stock messages in one bag and checks the warehouse, batch, detail and
	 * reserved-item tables.
	 */
	@Test
	void persistsABagOfStockMessages() throws Exception {
		String t = "it11_stock_tenant";
		String queue = cloudTenant("it11_stock", t, UUID.randomUUID(), "it11-stock.fifo");
		UUID item = UUID.randomUUID();
		// No message in the bag creates the item, so it is inserted straight into the tenant
		// schema before the job reads the bag that points at its uuid.
		JDBC.update("insert into " + t + ".pos_item (uuid, description) values (?, 'Coffee')", item);
		Warehouse warehouse = new Warehouse(UUID.randomUUID());
		warehouse.setName("Main");
		warehouse.setPlace(UUID.randomUUID().toString());
		warehouse.setDefaultWarehouse(true);
		Batch batch = new Batch(UUID.randomUUID());
		batch.setItem(item.toString());
		batch.setWarehouse(warehouse);
		batch.setBatchSize(BigDecimal.TEN);
		batch.setReceptionDate(LocalDateTime.of(2024, 5, 1, 10, 0));
		// Sent with the same MAKE_BATCH action as the plain batch. It lands in the same stck_batch
		// table and is told apart only by the dtype column checked below.
		AdjustmentBatch adjustment = new AdjustmentBatch();
		adjustment.setUuid(UUID.randomUUID());
		adjustment.setItem(item.toString());
		adjustment.setWarehouse(warehouse);
		adjustment.setBatchSize(new BigDecimal("3"));
		BatchMovementDetail detail = new BatchMovementDetail();
		detail.setUuid(UUID.randomUUID());
		detail.setBatch(batch);
		detail.setDebit(new BigDecimal("2"));
		detail.setMovementType(BatchMovementType.SALE);
		ReservedItem reserved = new ReservedItem();
		reserved.setUuid(UUID.randomUUID());
		reserved.setItem(new Item(item));
		reserved.setWarehouse(warehouse);
		reserved.setReserved(new BigDecimal("4"));
		// Names both batch uuids, so both rows should carry the same cost. The 12.5 sent here is
		// read back as 12.500000, while the batch size of 10 comes back as 10.00.
		BatchAverageCostUpdateDTO averageCost = new BatchAverageCostUpdateDTO();
		averageCost.setBatches(Arrays.asList(batch.getUuid(), adjustment.getUuid()));
		averageCost.setAverageCost(new BigDecimal("12.5"));

		try (ConfigurableApplicationContext context = DaemonTestSupport.start("it11_stock")) {
			// The warehouse goes first, and the update that names both batches comes after the
			// messages that create them.
			DaemonTestSupport.sendBag(queue, DaemonTestSupport.message(context, warehouse, MessageAction.CREATE_WAREHOUSE),
					DaemonTestSupport.message(context, batch, MessageAction.MAKE_BATCH),
					DaemonTestSupport.message(context, adjustment, MessageAction.MAKE_BATCH),
					DaemonTestSupport.message(context, detail, MessageAction.MAKE_DETAIL_BATCH),
					DaemonTestSupport.message(context, reserved, MessageAction.CREATE_RESERVED_ITEM),
					DaemonTestSupport.message(context, averageCost, MessageAction.UPDATE_BATCHES_AVERAGE_COST));
			// Counts only the six unpacked messages, because the bag envelope is also stored as a
			// row and the helper filters it out. This waits for the rows to exist; their statuses
			// are checked after the context closes.
			waitForProcessed(t, 6);
		}

		// containsOnly fails on any other status and also on an empty result, so every unpacked
		// row must have been handled.
		assertThat(statuses(t)).containsOnly("PROCESED");
		assertThat(JDBC.queryForMap("select name, place, default_warehouse from " + t + ".stck_warehouse"))
				.containsEntry("name", "Main").containsEntry("place", warehouse.getPlace()).containsEntry("default_warehouse", true);
		// Descending dtype puts "Batch" before "AdjustmentBatch" ('B' sorts after 'A'), which
		// gives containsExactly a fixed order.
		assertThat(JDBC.queryForList("select dtype, batch_size, average_cost, warehouse_uuid from " + t
				+ ".stck_batch order by dtype desc")).containsExactly(
						row("dtype", "Batch", "batch_size", new BigDecimal("10.00"), "average_cost", new BigDecimal("12.500000"),
								"warehouse_uuid", warehouse.getUuid()),
						row("dtype", "AdjustmentBatch", "batch_size", new BigDecimal("3.00"), "average_cost",
								new BigDecimal("12.500000"), "warehouse_uuid", warehouse.getUuid()));
		// The debit of 2 comes back as 2.00, and the enum is stored by its name.
		assertThat(JDBC.queryForMap("select batch_uuid, debit, movement_type from " + t + ".stck_batch_detail"))
				.isEqualTo(row("batch_uuid", batch.getUuid(), "debit", new BigDecimal("2.00"), "movement_type", "SALE"));
		// The message carried only an Item holding the uuid, and the row points at the item
		// inserted at the start of the test.
		assertThat(JDBC.queryForMap("select item_uuid, warehouse_uuid, reserved from " + t + ".stck_reserved_item"))
				.isEqualTo(row("item_uuid", item, "warehouse_uuid", warehouse.getUuid(), "reserved", new BigDecimal("4.000000")));
	}

	/**
	 * Sends zone, place, user, dining area and table messages in one bag and checks the tables for
	 * each, including the join tables for the user.
	 */
	@Test
	void persistsABagOfOrganisationAndUserMessages() throws Exception {
		String t = "it11_org_tenant";
		// The enterprise uuid is used for the tenant's channel and again as the place's and the
		// user's enterprise.
		UUID enterprise = UUID.randomUUID(), role = UUID.randomUUID(), admin = UUID.randomUUID(), supplier = UUID.randomUUID();
		String queue = cloudTenant("it11_org", t, enterprise, "it11-org.fifo");
		// The role, the supplier third party and the admin user are seeded directly. The messages
		// refer to them only by uuid.
		JDBC.update("insert into " + t + ".usr_role (uuid, name) values (?, 'Cashier')", role);
		JDBC.update("insert into " + t + ".pos_third_partie (dtype, uuid, name) values ('ThirdPartie', ?, 'Supplier')", supplier);
		JDBC.update("insert into " + t + ".usr_user (uuid, name) values (?, 'Admin')", admin);
		// One audit is shared by the zone, area and table. Its creator is the seeded admin, which
		// is why created_by equals admin in the zone check.
		Audit audit = new Audit();
		audit.setCreatedBy(new User(admin));
		audit.setCreatedOn(LocalDateTime.of(2024, 6, 1, 12, 0));
		Zone zone = new Zone(UUID.randomUUID());
		zone.setName("North");
		zone.setOwner(new User(admin));
		zone.setAudit(audit);
		Place place = new Place(UUID.randomUUID());
		place.setName("Downtown");
		place.setDirection(new Direction());
		place.getDirection().setCity("Leon");
		place.setEnterprise(new Enterprise(enterprise));
		place.setZone(zone);
		// The first contact has a type and no third party. The second has no type and points at
		// the seeded supplier, so the contact check expects a null in a different column for each.
		Contact contact = new Contact();
		contact.setType(ContactType.EMAIL);
		contact.setValue("shop@example.com");
		place.addContact(contact);
		Contact untypedContact = new Contact();
		untypedContact.setValue("555");
		untypedContact.setThirdPartie(new ThirdPartie(supplier));
		place.addContact(untypedContact);
		User user = new User(UUID.randomUUID());
		user.setName("Ana");
		user.setType(UserType.WAITER);
		AssignedRole assigned = new AssignedRole();
		assigned.setUuid(UUID.randomUUID());
		assigned.setUser(user);
		assigned.setRole(new Role(role));
		assigned.setReadPermission(true);
		// The single assigned role points back at this user and at the seeded role. Its read flag
		// is read back from usr_assigned_role.
		user.setRoles(Collections.singleton(assigned));
		user.addEnterprise(new Enterprise(enterprise));
		user.addPlace(place);
		DinningTableArea area = new DinningTableArea();
		area.setUuid(UUID.randomUUID());
		area.setName("Terrace");
		area.setNumOfRows(3);
		area.setPlace(place);
		area.setAudit(audit);
		DinningTable table = new DinningTable(UUID.randomUUID());
		table.setName("T1");
		table.setCoordinateX(1.5);
		table.setNumOfChairs(4);
		table.setDinnigTableStatus(DinnigTableStatus.FREE);
		table.setDinningTableArea(area);
		table.setAudit(audit);

		try (ConfigurableApplicationContext context = DaemonTestSupport.start("it11_org")) {
			// Each object refers to one sent before it: the place to the zone, the user to the
			// place, the area to the place and the table to the area. The place goes out as
			// UPDATE_PLACE, yet a usr_place row is expected afterwards.
			DaemonTestSupport.sendBag(queue, DaemonTestSupport.message(context, zone, MessageAction.CREATE_ZONE),
					DaemonTestSupport.message(context, place, MessageAction.UPDATE_PLACE),
					DaemonTestSupport.message(context, user, MessageAction.CREATE_USER),
					DaemonTestSupport.message(context, area, MessageAction.CREATE_DINNING_TABLE_AREA),
					DaemonTestSupport.message(context, table, MessageAction.CREATE_DINNING_TABLE));
			waitForProcessed(t, 5);
		}

		assertThat(statuses(t)).containsOnly("PROCESED");
		assertThat(JDBC.queryForMap("select name, owner_uuid, created_by from " + t + ".usr_zone"))
				.isEqualTo(row("name", "North", "owner_uuid", admin, "created_by", admin));
		assertThat(JDBC.queryForMap("select name, city, enterprise_uuid, zone_uuid from " + t + ".usr_place"))
				.isEqualTo(row("name", "Downtown", "city", "Leon", "enterprise_uuid", enterprise, "zone_uuid", zone.getUuid()));
		assertThat(JDBC.queryForList("select value, type, place_uuid, third_partie_uuid from " + t + ".pos_contact"))
				.containsExactlyInAnyOrder(
						row("value", "shop@example.com", "type", "EMAIL", "place_uuid", place.getUuid(), "third_partie_uuid", null),
						row("value", "555", "type", null, "place_uuid", place.getUuid(), "third_partie_uuid", supplier));
		assertThat(JDBC.queryForMap("select name, type from " + t + ".usr_user where uuid = ?", user.getUuid()))
				.isEqualTo(row("name", "Ana", "type", "WAITER"));
		assertThat(JDBC.queryForMap("select role_uuid, read_permission from " + t + ".usr_assigned_role where user_uuid = ?",
				user.getUuid())).isEqualTo(row("role_uuid", role, "read_permission", true));
		assertThat(JDBC.queryForObject("select enterprise_uuid from " + t + ".tbl_user_enterprise where user_uuid = ?",
				UUID.class, user.getUuid())).isEqualTo(enterprise);
		assertThat(JDBC.queryForObject("select place_uuid from " + t + ".tbl_user_place where user_uuid = ?", UUID.class,
				user.getUuid())).isEqualTo(place.getUuid());
		// This table uses a different column naming scheme; the row count of 3 set on the area
		// comes back as an integer.
		assertThat(JDBC.queryForMap("select dinning_table_area_str_name, dinning_table_area_int_num_of_rows, "
				+ "usr_place_uuid_place from " + t + ".cmd_dinning_table_area")).isEqualTo(row("dinning_table_area_str_name",
						"Terrace", "dinning_table_area_int_num_of_rows", 3, "usr_place_uuid_place", place.getUuid()));
		// The coordinate of 1.5 comes back as a double, and the table status is stored by its enum
		// name.
		assertThat(JDBC.queryForMap("select name, coordinatex, num_of_chairs, dinnig_table_status, dinning_table_area_uuid "
				+ "from " + t + ".cmd_dinning_table")).isEqualTo(row("name", "T1", "coordinatex", 1.5, "num_of_chairs", 4,
						"dinnig_table_status", "FREE", "dinning_table_area_uuid", area.getUuid()));
	}

	/**
	 * Sends two special cancellations, one with dates, cost, an item line and a day, and one with
	 * only an id, place and user, then checks the header, line and day tables.
	 */
	@Test
	void persistsABagOfSpecialCancellations() throws Exception {
		String t = "it11_spec_tenant";
		UUID enterprise = UUID.randomUUID(), place = UUID.randomUUID(), user = UUID.randomUUID(), item = UUID.randomUUID();
		String queue = cloudTenant("it11_spec", t, enterprise, "it11-spec.fifo");
		// The place, user and item rows are seeded because the cancellation messages refer to them
		// only by uuid.
		JDBC.update("insert into " + t + ".usr_place (uuid, name, enterprise_uuid) values (?, 'P', ?)", place, enterprise);
		JDBC.update("insert into " + t + ".usr_user (uuid, name) values (?, 'U')", user);
		JDBC.update("insert into " + t + ".pos_item (uuid, description) values (?, 'Coffee')", item);
		TransSpecCancellationProcessed full = cancellation(place, user);
		full.setCreatedOn(LocalDateTime.of(2024, 7, 1, 9, 0));
		full.setInitialDate(LocalDate.of(2024, 6, 1));
		full.setEndDate(LocalDate.of(2024, 6, 2));
		full.setCost(new BigDecimal("30.5"));
		TransSpecCancellationProcessedItem line = new TransSpecCancellationProcessedItem();
		line.setId(UUID.randomUUID());
		line.setItem(new Item(item));
		line.setItemQty(new BigDecimal("2"));
		line.setAvgCost(new BigDecimal("15.25"));
		// The line and the day are added to collections the cancellation already holds, so they
		// travel inside the same message.
		full.getItemsProcessed().add(line);
		TransSpecCancellationProcessedDay day = new TransSpecCancellationProcessedDay();
		day.setId(UUID.randomUUID());
		day.setDay(LocalDate.of(2024, 6, 2));
		full.getDaysProcessed().add(day);
		// Carries only what the helper sets. The header check below expects null dates and a cost
		// of 0.000000 for it.
		TransSpecCancellationProcessed bare = cancellation(place, user);

		try (ConfigurableApplicationContext context = DaemonTestSupport.start("it11_spec")) {
			DaemonTestSupport.sendBag(queue, DaemonTestSupport.message(context, full, MessageAction.SPEC_CANCELLATION),
					DaemonTestSupport.message(context, bare, MessageAction.SPEC_CANCELLATION));
			waitForProcessed(t, 2);
		}

		assertThat(statuses(t)).containsOnly("PROCESED");
		// Sorting by descending cost puts 30.5 ahead of 0, fixing the order for containsExactly.
		// Timestamp.valueOf and Date.valueOf are used because the driver returns java.sql types
		// for these columns.
		assertThat(JDBC.queryForList("select trans_scp_uuid_id, trans_scp_tmt_created_on, trans_scp_dtm_initial_date, "
				+ "trans_scp_dtm_end_date, trans_scp_num_cost, usr_place_uuid_place, usr_user_uuid_user from " + t + ".tbl_trans_scp "
				+ "order by trans_scp_num_cost desc")).containsExactly(
						row("trans_scp_uuid_id", full.getId(), "trans_scp_tmt_created_on",
								Timestamp.valueOf(full.getCreatedOn()), "trans_scp_dtm_initial_date",
								Date.valueOf(full.getInitialDate()), "trans_scp_dtm_end_date",
								Date.valueOf(full.getEndDate()), "trans_scp_num_cost", new BigDecimal("30.500000"),
								"usr_place_uuid_place", place, "usr_user_uuid_user", user),
						row("trans_scp_uuid_id", bare.getId(), "trans_scp_tmt_created_on", null, "trans_scp_dtm_initial_date", null,
								"trans_scp_dtm_end_date", null, "trans_scp_num_cost", new BigDecimal("0.000000"),
								"usr_place_uuid_place", place, "usr_user_uuid_user", user));
		// queryForMap throws unless exactly one row matches, so the bare cancellation must have
		// added no item line. The quantity 2 and cost 15.25 come back at scale six.
		assertThat(JDBC.queryForMap("select trans_scp_uuid_id, pos_item_uuid_id, trans_scpi_num_item_qty, trans_scpi_num_avg_cost from "
				+ t + ".tbl_trans_scpi")).isEqualTo(row("trans_scp_uuid_id", full.getId(), "pos_item_uuid_id", item,
						"trans_scpi_num_item_qty", new BigDecimal("2.000000"), "trans_scpi_num_avg_cost", new BigDecimal("15.250000")));
		// The same single-row rule applies here: only the full cancellation's one day is stored.
		assertThat(JDBC.queryForMap("select trans_scp_uuid_id, trans_scpd_dtm_day from " + t + ".tbl_trans_scpd"))
				.isEqualTo(row("trans_scp_uuid_id", full.getId(), "trans_scpd_dtm_day", Date.valueOf(day.getDay())));
	}

	/**
	 * A LOCAL install that is given both an enterprise and a place uuid must read the place's
	 * channel and leave the enterprise channel's bag on its queue.
	 */
	@Test
	void localInstallReadsOnlyTheChannelOfItsPlace(CapturedOutput output) throws Exception {
		String t = "it11_local_tenant";
		UUID enterprise = UUID.randomUUID(), place = UUID.randomUUID();
		DaemonTestSupport.createSchemas("it11_local", t);
		DaemonTestSupport.insertOriginAndTenant("it11_local", "LOCAL", t);
		// Both channels belong to this tenant: the enterprise channel is inserted by the helper
		// and the place channel by the direct insert below, marked available.
		DaemonTestSupport.insertChannel(t, enterprise, "it11-local-enterprise.fifo");
		JDBC.update("insert into " + t + ".usr_place (uuid, name, enterprise_uuid) values (?, 'P', ?)", place, enterprise);
		JDBC.update("insert into " + t + ".usr_channel (channel_uuid_id, channel_str_is_available, channel_str_queue_name, "
				+ "place_uuid_id) values (?, true, 'it11-local-place.fifo', ?)", UUID.randomUUID(), place);
		String placeQueue = DaemonTestSupport.createQueue("it11-local-place.fifo");
		String enterpriseQueue = DaemonTestSupport.createQueue("it11-local-enterprise.fifo");
		ProcessedOperation processed = new ProcessedOperation();
		processed.setUuid(UUID.randomUUID());
		processed.setOperationUuid("op-1");
		processed.setOperationDate(LocalDateTime.of(2024, 5, 2, 9, 30));
		processed.setStatus(ProcessedOperationStatus.SUCCESS);
		Warehouse warehouse = new Warehouse(UUID.randomUUID());
		warehouse.setName("Local");
		warehouse.setPlace(place.toString());

		try (ConfigurableApplicationContext context = DaemonTestSupport.start("it11_local", "io.tellevan.pos.enterpriseuuid="
				+ enterprise, "io.tellevan.pos.placeuuid=" + place)) {
			// A bait bag on the enterprise queue; nothing in it should be stored.
			DaemonTestSupport.sendBag(enterpriseQueue, DaemonTestSupport.message(context, warehouse, MessageAction.CREATE_WAREHOUSE));
			// The place queue gets the two messages that the checks below expect to find
			// processed.
			DaemonTestSupport.sendBag(placeQueue, DaemonTestSupport.message(context, processed, MessageAction.MAKE_PROCESSED_OPERATION),
					DaemonTestSupport.message(context, warehouse, MessageAction.CREATE_WAREHOUSE));
			waitForProcessed(t, 2);
			// Splitting on the log marker gives one more piece than the number of occurrences, as
			// long as text follows the last one. For example, three runs logged so far give runs =
			// 4.
			int runs = output.getOut().split("RETRIEVE tenantId").length;
			// Waits for at least two more job runs (with runs = 4, until five occurrences), so the
			// job has had further chances to read the enterprise queue after the place bag was
			// handled.
			DaemonTestSupport.waitFor(() -> output.getOut().split("RETRIEVE tenantId").length > runs + 1);
		}

		// No run ever reached the enterprise queue.
		assertThat(output.getOut()).doesNotContain("Retrieving messages from queue it11-local-enterprise.fifo");
		// Exactly the two messages from the place bag were processed; the warehouse copy from the
		// enterprise bag is absent.
		assertThat(JDBC.queryForList("select message_action from " + t + ".msg_messages where status = 'PROCESED'", String.class))
				.containsExactlyInAnyOrder("MAKE_PROCESSED_OPERATION", "CREATE_WAREHOUSE");
		assertThat(JDBC.queryForMap("select operation_uuid, status from " + t + ".stck_processed_operation"))
				.isEqualTo(row("operation_uuid", "op-1", "status", "SUCCESS"));
		// queryForObject needs exactly one row, so the warehouse was stored once, from the place
		// queue only.
		assertThat(JDBC.queryForObject("select name from " + t + ".stck_warehouse", String.class)).isEqualTo("Local");
		// The bait bag is still on the enterprise queue, unreceived by the daemon.
		assertThat(DaemonTestSupport.sqs().receiveMessage(enterpriseQueue).getMessages()).hasSize(1);
	}

	/** A CLOUD default schema with one tenant and its available enterprise channel; returns the queue's URL. */
	private static String cloudTenant(String defaultSchema, String tenant, UUID enterprise, String queueName) throws Exception {
		// Both schemas must exist before any rows are inserted into them.
		DaemonTestSupport.createSchemas(defaultSchema, tenant);
		// Listed first, a tenant whose schema is not there fails on its own and the job goes on.
		DaemonTestSupport.insertTenant(defaultSchema, tenant + "_missing");
		// The real tenant comes after the missing one, so reaching its queue shows the job carried
		// on past the failure.
		DaemonTestSupport.insertOriginAndTenant(defaultSchema, "CLOUD", tenant);
		DaemonTestSupport.insertChannel(tenant, enterprise, queueName);
		// The returned URL is what sendBag uses to reach the queue.
		return DaemonTestSupport.createQueue(queueName);
	}

	/**
	 * Builds the least a cancellation needs here: a fresh id and references, by uuid only, to a
	 * seeded place and user.
	 */
	private static TransSpecCancellationProcessed cancellation(UUID place, UUID user) {
		TransSpecCancellationProcessed cancellation = new TransSpecCancellationProcessed();
		cancellation.setId(UUID.randomUUID());
		cancellation.setPlace(new Place(place));
		cancellation.setUser(new User(user));
		return cancellation;
	}

	/**
	 * Polls until at least the given number of non-envelope rows exist. "is distinct from" also
	 * counts rows whose action is null, and >= keeps extra rows from stalling the wait.
	 */
	private static void waitForProcessed(String tenant, int messages) throws InterruptedException {
		DaemonTestSupport.waitFor(() -> JDBC.queryForObject("select count(*) from " + tenant + ".msg_messages where "
				+ "message_action is distinct from 'MESSAGE_BAG'", Integer.class) >= messages);
	}

	/** The statuses of the received messages, the bag's envelope left out. */
	private static List<String> statuses(String tenant) {
		// Uses the same filter as waitForProcessed, so statuses and counts cover the same rows.
		return JDBC.queryForList("select status from " + tenant + ".msg_messages where message_action is distinct from 'MESSAGE_BAG'",
				String.class);
	}

	/**
	 * Builds an expected row from alternating keys and values, such as row("a", 1, "b", null)
	 * giving {a=1, b=null}. Null values are allowed. An odd number of arguments throws when the
	 * loop reads i + 1.
	 */
	private static Map<String, Object> row(Object... keysAndValues) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			row.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return row;
	}
}
