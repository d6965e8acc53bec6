/*
 * Each test rebuilds it_post and the tenant schema, listing first a tenant whose schema does not
 * exist. It writes OUTGOING rows straight into msg_messages and starts the daemon with an
 * enterprise setting. It then polls pendingCount until the post job has done its part. Once the
 * context is closed, the test reads the queues and the rows. One test checks how a bag too large
 * for all rows is split, and a channel without a queue. The other checks per-channel bags,
 * ordering by creation time, the sendmessages switch, and the ids written back.
 */
package io.tellevan.UltimatePOS;

import static org.assertj.core.api.Assertions.assertThat;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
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
 * The post job, as Quartz runs it, sends each channel's pending outgoing messages to its FIFO queue
 * as one bag, oldest first, and marks them SENDED with the queue's ids.
 */
@ExtendWith(OutputCaptureExtension.class)
class PostBackendMessagesJobTest {

	/**
	 * All message rows live in this tenant schema; it_post is only the default schema holding the
	 * tenant list.
	 */
	private static final String TENANT = "it_post_tenant";

	@Test
	void aFullBagLeavesTheRestForTheNextRunAndAMissingQueueKeepsItsMessagesPending() throws Exception {
		UUID enterprise = prepareTenantWithEnterprise();
		String queueBig = DaemonTestSupport.createQueue("it-post-big.fifo");
		// Each body is a JSON string of 100,000 characters. The assertions expect two of them to
		// fit one bag and the third to go out in a later run.
		String large = "\"" + "x".repeat(100_000) + "\"";
		LocalDateTime now = LocalDateTime.now();
		// i runs 3, 2, 1, so the rows are created 3, 2 and 1 minutes ago, oldest inserted first.
		for (int i = 3; i > 0; i--) {
			insertMessage("it-post-big.fifo", large, now.minusMinutes(i), "CREATED");
		}
		// No queue of this name is created, so this row is expected to stay CREATED while the
		// other channel's rows go out.
		insertMessage("it-post-missing.fifo", "{\"n\":1}", now, "CREATED");

		try (ConfigurableApplicationContext context = DaemonTestSupport.start("it_post", "io.tellevan.pos.enterpriseuuid=" + enterprise)) {
			// Waits until only the missing-queue row is pending. If that never happens, waitFor
			// gives up after 30 s and the assertions fail.
			DaemonTestSupport.waitFor(() -> pendingCount() == 1);
		}

		AmazonSQS sqs = DaemonTestSupport.sqs();
		// 10 is the most messages one SQS receive returns.
		List<Message> bags = sqs.receiveMessage(new ReceiveMessageRequest(queueBig).withMaxNumberOfMessages(10)).getMessages();
		assertThat(bags).hasSize(2);
		// FIFO order puts the first bag sent first, so the bag of two comes before the bag of one.
		assertThat(new ObjectMapper().readValue(bags.get(0).getBody(), List.class)).hasSize(2);
		assertThat(new ObjectMapper().readValue(bags.get(1).getBody(), List.class)).hasSize(1);
		// The column is spelled chanel in the schema.
		assertThat(DaemonTestSupport.jdbc().queryForList("select chanel from " + TENANT + ".msg_messages where status = 'CREATED'",
				String.class)).containsExactly("it-post-missing.fifo");
	}

	@Test
	void sendsOneBagPerChannelWithPendingMessages(CapturedOutput output) throws Exception {
		UUID enterprise = prepareTenantWithEnterprise();
		String queueA = DaemonTestSupport.createQueue("it-post-a.fifo");
		String queueB = DaemonTestSupport.createQueue("it-post-b.fifo");
		String queueIdle = DaemonTestSupport.createQueue("it-post-idle.fifo");
		LocalDateTime now = LocalDateTime.now();
		// Inserted out of order (n=2 at -2 min, n=1 at -3, n=3 at -1), so the bag's order 1, 2, 3
		// can only come from created_on.
		insertMessage("it-post-a.fifo", "{\"n\":2}", now.minusMinutes(2), "CREATED");
		insertMessage("it-post-a.fifo", "{\"n\":1}", now.minusMinutes(3), "CREATED");
		insertMessage("it-post-a.fifo", "{\"n\":3}", now.minusMinutes(1), "CREATED");
		insertMessage("it-post-b.fifo", "{\"n\":4}", now, "CREATED");
		insertMessage("it-post-b.fifo", "{\"n\":5}", now, "CREATED");
		// An already SENDED row must not be sent again, so the idle queue is expected to stay
		// empty.
		insertMessage("it-post-idle.fifo", "{\"n\":6}", now, "SENDED");
		String enterpriseSetting = "io.tellevan.pos.enterpriseuuid=" + enterprise;

		// With sendmessages=false the job still runs and logs, but no row may leave CREATED.
		try (ConfigurableApplicationContext context = DaemonTestSupport.start("it_post", enterpriseSetting,
				"io.tellevan.pos.sendmessages=false")) {
			// k parts need at least k-1 occurrences of the text, so more than three parts means
			// the job has logged at least three runs.
			DaemonTestSupport.waitFor(() -> output.getOut().split("Post Place Messages Job").length > 3);
		}
		// All five CREATED rows are still pending after those runs; the SENDED row is not counted.
		assertThat(pendingCount()).isEqualTo(5);

		// The second start, without the switch, lets the job send; it waits until no row is
		// pending.
		try (ConfigurableApplicationContext context = DaemonTestSupport.start("it_post", enterpriseSetting)) {
			DaemonTestSupport.waitFor(() -> pendingCount() == 0);
		}

		AmazonSQS sqs = DaemonTestSupport.sqs();
		Message bagA = receiveOne(sqs, queueA);
		Message bagB = receiveOne(sqs, queueB);
		assertThat(new ObjectMapper().readValue(bagA.getBody(), List.class)).containsExactly("{\"n\":1}", "{\"n\":2}", "{\"n\":3}");
		assertThat(new ObjectMapper().readValue(bagB.getBody(), List.class)).containsExactly("{\"n\":4}", "{\"n\":5}");
		assertThat(sqs.receiveMessage(queueIdle).getMessages()).isEmpty();

		// The idle row is left out because it was inserted as SENDED, with no ids.
		List<Map<String, Object>> rows = DaemonTestSupport.jdbc().queryForList("select chanel, status, message_id, "
				+ "sequence_number from " + TENANT + ".msg_messages where chanel <> 'it-post-idle.fifo'");
		assertThat(rows).hasSize(5).allSatisfy(row -> {
			assertThat(row.get("status")).isEqualTo("SENDED");
			// Every row of a channel carries the SQS message id of the one bag it went out in.
			assertThat(row.get("message_id")).isEqualTo(row.get("chanel").equals("it-post-a.fifo") ? bagA.getMessageId()
					: bagB.getMessageId());
			// The FIFO sequence number is compared with the attribute that receiveOne asks the
			// queue to return.
			assertThat(row.get("sequence_number")).isEqualTo(row.get("chanel").equals("it-post-a.fifo")
					? bagA.getAttributes().get("SequenceNumber") : bagB.getAttributes().get("SequenceNumber"));
		});
	}

	/**
	 * Builds the schemas and tenant list, plus one enterprise row in the tenant schema, whose UUID
	 * the daemon is then given as its enterprise setting.
	 */
	private static UUID prepareTenantWithEnterprise() throws SQLException {
		DaemonTestSupport.createSchemas("it_post", TENANT);
		// Listed first, a tenant whose schema is not there fails on its own and the job goes on.
		DaemonTestSupport.insertTenant("it_post", "it_post_missing");
		DaemonTestSupport.insertOriginAndTenant("it_post", "CLOUD", TENANT);
		UUID enterprise = UUID.randomUUID();
		DaemonTestSupport.jdbc().update("insert into " + TENANT + ".usr_enterprise (uuid, name, deleted) values (?, 'E', false)",
				enterprise);
		return enterprise;
	}

	/**
	 * Writes one OUTGOING row with retry_number 0 and no message_id; the status decides whether it
	 * counts as pending.
	 */
	private static void insertMessage(String chanel, String body, LocalDateTime createdOn, String status) {
		DaemonTestSupport.jdbc().update("insert into " + TENANT + ".msg_messages (uuid, created_on, chanel, message, origin, "
				+ "status, retry_number) values (?, ?, ?, ?, 'OUTGOING', ?, 0)", UUID.randomUUID(), Timestamp.valueOf(createdOn),
				chanel, body, status);
	}

	/**
	 * Pending means still CREATED with no queue message id, so a row with only one of these set is
	 * not counted.
	 */
	private static int pendingCount() {
		JdbcTemplate jdbc = DaemonTestSupport.jdbc();
		return jdbc.queryForObject("select count(*) from " + TENANT + ".msg_messages where status = 'CREATED' and message_id is null",
				Integer.class);
	}

	/**
	 * Asserts that the queue holds exactly one bag. SequenceNumber is named so SQS returns it with
	 * the message.
	 */
	private static Message receiveOne(AmazonSQS sqs, String queueUrl) {
		List<Message> messages = sqs.receiveMessage(new ReceiveMessageRequest(queueUrl).withMaxNumberOfMessages(10)
				.withAttributeNames("SequenceNumber")).getMessages();
		assertThat(messages).hasSize(1);
		return messages.get(0);
	}
}
