/*
 * Checks that, with origin CLOUD, messages read from an enterprise's channel queue are stored,
 * spread to the channel queues of places and delivered there. Each test builds its schemas,
 * channel rows and SQS FIFO queues first. It then starts the daemon, sends one bag and polls
 * message rows in `msg_messages` until they reach the expected status. Only after the context
 * closes does it check table rows and drain the place queues. The private helpers share one
 * `JdbcTemplate` and one `ObjectMapper`. `received` turns each queue's bags into "ACTION uuid
 * [enterprises]" strings, and `sorted` builds the same suffix for the expected values.
 */
package io.tellevan.UltimatePOS;

import static org.assertj.core.api.Assertions.assertThat;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.tellevan.UltimatePOS.domain.Client;
import io.tellevan.UltimatePOS.domain.Sale;
import io.tellevan.UltimatePOS.domain.TaxPayerCode;
import io.tellevan.UltimatePOS.domain.TransferOrder;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * With origin CLOUD the retrieve job fans received messages out to the channels of places, which the
 * post job then delivers, and a message that fails is set aside without stopping the rest of its bag.
 */
class RetrieveFanOutTest {

	/**
	 * Parses each bag body, which is a JSON array of strings, and then each string in it as one
	 * message map.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	@Test
	void taxPayerCodesAndClientsGetCatalogRowsAndReachThePlacesOfTheirEnterprises() throws Exception {
		// The first schema is the default one that names the origin and its tenants; the two
		// tenants differ only in `shared_catalogs`.
		DaemonTestSupport.createSchemas("it12_cat", "it12_cat_shared", "it12_cat_own");
		DaemonTestSupport.insertOriginAndTenant("it12_cat", "CLOUD", "it12_cat_shared");
		DaemonTestSupport.insertTenant("it12_cat", "it12_cat_own");
		// e1 is the enterprise passed to the daemon and owns the bag channel; e2 only owns places,
		// so it can be reached only through shared catalogs.
		UUID e1 = UUID.randomUUID(), e2 = UUID.randomUUID();
		Map<String, String> bags = new HashMap<>();
		for (String tenant : new String[] { "it12_cat_shared", "it12_cat_own" }) {
			// The prefix keeps queue names distinct per tenant, giving names such as
			// "it12-cat-s-p1.fifo" and "it12-cat-o-p1.fifo".
			String q = tenant.equals("it12_cat_shared") ? "it12-cat-s" : "it12-cat-o";
			DaemonTestSupport.insertChannel(tenant, e1, q + "-e1.fifo");
			// The deleted "Gone" enterprise is expected in no catalog row, since the catalog
			// assertions list only e1 and e2.
			jdbc().update("insert into " + tenant + ".usr_enterprise (uuid, name, deleted) values (?, 'E2', false), (?, 'Gone', true)",
					e2, UUID.randomUUID());
			insertPlace(tenant, e1, q + "-p1.fifo");
			insertPlace(tenant, e2, q + "-p2.fifo");
			// "true" for the shared tenant and "false" for the own tenant; this alone decides
			// whether catalogs and place fan-out span e2 as well as e1.
			jdbc().update("insert into " + tenant + ".pos_config (dtype, uuid, code, value) values ('Config', ?, 'shared_catalogs', ?)",
					UUID.randomUUID(), String.valueOf(tenant.equals("it12_cat_shared")));
			// Maps each tenant to the URL of its e1 channel queue, which is the queue its bag is
			// sent to.
			bags.put(tenant, DaemonTestSupport.createQueue(q + "-e1.fifo"));
		}
		// The place queues must exist before the daemon starts, because their names were stored in
		// the channel rows above.
		String sharedP1 = DaemonTestSupport.createQueue("it12-cat-s-p1.fifo"), sharedP2 = DaemonTestSupport.createQueue("it12-cat-s-p2.fifo");
		String ownP1 = DaemonTestSupport.createQueue("it12-cat-o-p1.fifo"), ownP2 = DaemonTestSupport.createQueue("it12-cat-o-p2.fifo");
		TaxPayerCode code = new TaxPayerCode(UUID.randomUUID());
		code.setCode("XAXX010101000");
		code.setBusinessName("Public");
		Client client = new Client();
		client.setUuid(UUID.randomUUID());
		client.setName("Client");
		client.setTaxPayerCode(code);

		try (ConfigurableApplicationContext context = DaemonTestSupport.start("it12_cat", "io.tellevan.pos.enterpriseuuid=" + e1)) {
			// Each tenant gets the same three messages, so any difference in results comes from
			// `shared_catalogs`.
			for (String bag : bags.values()) {
				DaemonTestSupport.sendBag(bag, DaemonTestSupport.message(context, code, MessageAction.CREATE_TAX_PAYER_CODE),
						DaemonTestSupport.message(context, client, MessageAction.CREATE_CLIENT),
						DaemonTestSupport.message(context, code, MessageAction.UPDATE_TAX_PAYER_CODE));
			}
			// Shared tenant: 3 messages × 2 places (p1 and p2) = 6 sent rows. Own tenant: 3
			// messages × 1 place (p1 only) = 3.
			DaemonTestSupport.waitFor(() -> count("it12_cat_shared", "origin = 'OUTGOING' and status = 'SENDED'") == 6
					&& count("it12_cat_own", "origin = 'OUTGOING' and status = 'SENDED'") == 3);
		}

		for (String tenant : bags.keySet()) {
			// Every incoming message is stored once per tenant and processed, including the
			// update.
			assertThat(count(tenant, "origin = 'INCOMING' and status = 'PROCESED'")).isEqualTo(3);
			// Create and update of the same code leave one tax payer code row, and the client row
			// points at it.
			assertThat(jdbc().queryForObject("select count(*) from " + tenant + ".tbl_tax_payer_code", Integer.class)).isEqualTo(1);
			assertThat(jdbc().queryForObject("select count(*) from " + tenant + ".pos_third_partie where fk_tax_payer_code = ?",
					Integer.class, code.getUuid())).isEqualTo(1);
		}
		// 2 entities × 2 live enterprises = 4 catalog rows in the shared tenant.
		assertThat(catalog("it12_cat_shared")).containsExactlyInAnyOrder("ClientsCatalog " + client.getUuid() + " " + e1,
				"ClientsCatalog " + client.getUuid() + " " + e2, "TaxpayerCodeCatalog " + code.getUuid() + " " + e1,
				"TaxpayerCodeCatalog " + code.getUuid() + " " + e2);
		assertThat(catalog("it12_cat_own")).containsExactlyInAnyOrder("ClientsCatalog " + client.getUuid() + " " + e1,
				"TaxpayerCodeCatalog " + code.getUuid() + " " + e1);

		// Only the create messages carry a catalog. `sorted` adds the same " [e1, e2]" suffix that
		// `received` builds, while the update carries none.
		List<String> shared = List.of("CREATE_TAX_PAYER_CODE " + code.getUuid() + sorted(e1, e2),
				"CREATE_CLIENT " + client.getUuid() + sorted(e1, e2), "UPDATE_TAX_PAYER_CODE " + code.getUuid());
		assertThat(received(sharedP1)).isEqualTo(shared);
		assertThat(received(sharedP2)).isEqualTo(shared);
		assertThat(received(ownP1)).containsExactly("CREATE_TAX_PAYER_CODE " + code.getUuid() + " [" + e1 + "]",
				"CREATE_CLIENT " + client.getUuid() + " [" + e1 + "]", "UPDATE_TAX_PAYER_CODE " + code.getUuid());
		// p2 belongs to e2, which is outside the own tenant's catalog, so its queue stays empty.
		assertThat(received(ownP2)).isEmpty();
	}

	@Test
	void transferOrdersReachTheChannelOfTheirAuxPlaceWhenSentOrCancelledAndOfTheirPlaceWhenReceived() throws Exception {
		String tenant = "it12_tr_tenant";
		DaemonTestSupport.createSchemas("it12_tr", tenant);
		DaemonTestSupport.insertOriginAndTenant("it12_tr", "CLOUD", tenant);
		UUID enterprise = UUID.randomUUID(), user = UUID.randomUUID();
		DaemonTestSupport.insertChannel(tenant, enterprise, "it12-tr-e.fifo");
		jdbc().update("insert into " + tenant + ".usr_user (uuid, name) values (?, 'U')", user);
		// Two places of one enterprise, each with its own channel queue, so the queue that
		// receives a transfer order shows how it was routed.
		UUID a = insertPlace(tenant, enterprise, "it12-tr-a.fifo"), b = insertPlace(tenant, enterprise, "it12-tr-b.fifo");
		String bag = DaemonTestSupport.createQueue("it12-tr-e.fifo");
		String queueA = DaemonTestSupport.createQueue("it12-tr-a.fifo"), queueB = DaemonTestSupport.createQueue("it12-tr-b.fifo");
		// Arguments are (place, auxPlace). Sent goes a→b and lands on queueB, its aux place.
		// Received is a→b and lands on queueA, its place. Cancelled is b→a and lands on queueA,
		// its aux place.
		TransferOrder sent = transferOrder(user, enterprise, a, b), received = transferOrder(user, enterprise, a, b),
				cancelled = transferOrder(user, enterprise, b, a);

		try (ConfigurableApplicationContext context = DaemonTestSupport.start("it12_tr", "io.tellevan.pos.enterpriseuuid=" + enterprise)) {
			DaemonTestSupport.sendBag(bag, DaemonTestSupport.message(context, sent, MessageAction.SENT_TRANSFER_ORDER),
					DaemonTestSupport.message(context, received, MessageAction.RECEIVED_TRANSFER_ORDER),
					DaemonTestSupport.message(context, cancelled, MessageAction.CANCEL_TRANSFER_ORDER));
			// Three outgoing rows means one delivery per transfer order.
			DaemonTestSupport.waitFor(() -> count(tenant, "origin = 'OUTGOING' and status = 'SENDED'") == 3);
		}

		assertThat(count(tenant, "origin = 'INCOMING' and status = 'PROCESED'")).isEqualTo(3);
		// All three are persisted as operations of type TransferOrder, whatever the action.
		assertThat(jdbc().queryForList("select uuid from " + tenant + ".pos_operation where dtype = 'TransferOrder'", UUID.class))
				.containsExactlyInAnyOrder(sent.getUuid(), received.getUuid(), cancelled.getUuid());
		assertThat(received(queueB)).containsExactly("SENT_TRANSFER_ORDER " + sent.getUuid());
		assertThat(received(queueA)).containsExactlyInAnyOrder("RECEIVED_TRANSFER_ORDER " + received.getUuid(),
				"CANCEL_TRANSFER_ORDER " + cancelled.getUuid());
	}

	@Test
	void aMessageThatFailsIsSetAsideAndTheRestOfItsBagGoesThrough() throws Exception {
		String tenant = "it12_err_tenant";
		DaemonTestSupport.createSchemas("it12_err", tenant);
		DaemonTestSupport.insertOriginAndTenant("it12_err", "CLOUD", tenant);
		// `place` gets a row below. The bad sale uses a fresh random place UUID with no row, which
		// is expected to fail with a ConstraintViolationException.
		UUID enterprise = UUID.randomUUID(), user = UUID.randomUUID(), place = UUID.randomUUID();
		DaemonTestSupport.insertChannel(tenant, enterprise, "it12-err.fifo");
		jdbc().update("insert into " + tenant + ".usr_user (uuid, name) values (?, 'U')", user);
		// Unlike `insertPlace`, this adds no channel row for the place, and the wait below counts
		// incoming rows, not outgoing ones.
		jdbc().update("insert into " + tenant + ".usr_place (uuid, name, deleted, enterprise_uuid) values (?, 'P', false, ?)", place,
				enterprise);
		String queue = DaemonTestSupport.createQueue("it12-err.fifo");
		// The bag's error file is expected under this directory once the bad message fails.
		Files.createDirectories(Paths.get("target/messages"));
		Sale first = sale(user, enterprise, place), bad = sale(user, enterprise, UUID.randomUUID()), last = sale(user, enterprise, place);

		String bagId;
		// Unlike the other tests, no enterprise UUID property is passed here.
		try (ConfigurableApplicationContext context = DaemonTestSupport.start("it12_err")) {
			bagId = DaemonTestSupport.sendBag(queue, DaemonTestSupport.message(context, first, MessageAction.MAKE_SALE),
					DaemonTestSupport.message(context, bad, MessageAction.MAKE_SALE),
					DaemonTestSupport.message(context, last, MessageAction.MAKE_SALE));
			// Waits until all three incoming rows reach a final state, either processed or
			// erroneous.
			DaemonTestSupport.waitFor(() -> count(tenant, "origin = 'INCOMING' and status in ('PROCESED', 'ERRONEUS')") == 3);
		}

		// Pairs each stored status with the uuid read from the stored JSON, so one query shows
		// which sale failed.
		assertThat(jdbc().queryForList("select status || ' ' || (message::jsonb ->> 'uuid') from " + tenant
				+ ".msg_messages where message_action = 'MAKE_SALE'", String.class)).containsExactlyInAnyOrder("PROCESED " + first.getUuid(),
						"ERRONEUS " + bad.getUuid(), "PROCESED " + last.getUuid());
		// `queryForObject` also requires exactly one erroneous row; zero or several would throw.
		assertThat(jdbc().queryForObject("select message_description from " + tenant + ".msg_messages where status = 'ERRONEUS'",
				String.class)).contains("ConstraintViolationException");
		// The last sale comes after the bad one in the bag and is still persisted, so processing
		// continued past the failure.
		assertThat(jdbc().queryForList("select uuid from " + tenant + ".pos_operation", UUID.class))
				.containsExactlyInAnyOrder(first.getUuid(), last.getUuid());
		// The error file is named after the bag id and holds the whole bag: all three uuids, not
		// only the failing one.
		Path err = Paths.get("target/messages", bagId + ".err.msg");
		assertThat(err).exists();
		assertThat(Files.readString(err)).contains(first.getUuid().toString(), bad.getUuid().toString(), last.getUuid().toString());
	}

	private static JdbcTemplate jdbc() {
		return DaemonTestSupport.jdbc();
	}

	/**
	 * Adds a live place and an available channel naming its queue, and returns the place UUID for
	 * use in orders.
	 */
	private static UUID insertPlace(String tenant, UUID enterprise, String queueName) {
		UUID place = UUID.randomUUID();
		jdbc().update("insert into " + tenant + ".usr_place (uuid, name, deleted, enterprise_uuid) values (?, 'P', false, ?)", place,
				enterprise);
		jdbc().update("insert into " + tenant + ".usr_channel (channel_uuid_id, channel_str_is_available, channel_str_queue_name, "
				+ "place_uuid_id) values (?, true, ?, ?)", UUID.randomUUID(), queueName, place);
		return place;
	}

	/**
	 * The place and aux place are the two fields whose values decide which queue each transfer
	 * action reaches.
	 */
	private static TransferOrder transferOrder(UUID user, UUID enterprise, UUID place, UUID auxPlace) {
		TransferOrder order = new TransferOrder();
		order.setUuid(UUID.randomUUID());
		order.setOwner(new User(user));
		order.setEnterprise(new Enterprise(enterprise));
		order.setPlace(new Place(place));
		order.setAuxPlace(new Place(auxPlace));
		order.setOperationDate(LocalDate.now());
		return order;
	}

	private static Sale sale(UUID user, UUID enterprise, UUID place) {
		Sale sale = new Sale();
		sale.setUuid(UUID.randomUUID());
		sale.setOwner(new User(user));
		sale.setEnterprise(new Enterprise(enterprise));
		sale.setPlace(new Place(place));
		sale.setTotal(BigDecimal.TEN);
		return sale;
	}

	/**
	 * `where` is pasted into the SQL as is, so callers pass complete conditions with quoted
	 * literals.
	 */
	private static int count(String tenant, String where) {
		return jdbc().queryForObject("select count(*) from " + tenant + ".msg_messages where " + where, Integer.class);
	}

	/**
	 * One "dtype entity enterprise" string per catalog row, compared without regard to order.
	 */
	private static List<String> catalog(String tenant) {
		return jdbc().queryForList("select dtype || ' ' || ar_abstract_entity_uuid_uuid || ' ' || ar_enterprise_uuid_uuid from "
				+ tenant + ".tbl_abstract_relationship", String.class);
	}

	/**
	 * Sorted strings keep the suffix independent of argument order; for example (e2, e1) yields "
	 * [e1, e2]".
	 */
	private static String sorted(UUID... enterprises) {
		return " " + Stream.of(enterprises).map(UUID::toString).sorted().collect(Collectors.toList());
	}

	/** The action, uuid and catalogue enterprises of every message in the bags on the queue, in order. */
	@SuppressWarnings("unchecked")
	private static List<String> received(String queueUrl) throws Exception {
		AmazonSQS sqs = DaemonTestSupport.sqs();
		List<String> messages = new ArrayList<>();
		List<Message> bags;
		// Receives up to 10 bags per call and stops at the first empty response.
		while (!(bags = sqs.receiveMessage(new ReceiveMessageRequest(queueUrl).withMaxNumberOfMessages(10)).getMessages()).isEmpty()) {
			for (Message bag : bags) {
				for (String message : (List<String>) JSON.readValue(bag.getBody(), List.class)) {
					Map<String, Object> map = JSON.readValue(message, Map.class);
					String catalog = "";
					// Enterprise UUIDs are sorted so that the order of catalog entries in the
					// message does not affect comparisons.
					if (map.containsKey("catalog")) {
						catalog = " " + ((List<Map<String, Object>>) map.get("catalog")).stream()
								.map(entry -> ((Map<String, Object>) entry.get("enterprise")).get("uuid").toString()).sorted()
								.collect(Collectors.toList());
					}
					messages.add(map.get("messageAction") + " " + map.get("uuid") + catalog);
				}
				// Deleting each bag after reading it keeps it from being returned again in the
				// next receive.
				sqs.deleteMessage(queueUrl, bag.getReceiptHandle());
			}
		}
		return messages;
	}
}
