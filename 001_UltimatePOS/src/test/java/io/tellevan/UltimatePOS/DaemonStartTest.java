/*
 * Two ordered tests start the whole daemon through DaemonTestSupport, each on a default schema of
 * its own (it_start, it_local) rebuilt from the shipped schema file. The first prepares a CLOUD
 * install with one tenant, one channel and its FIFO queue, then reads captured stdout until both
 * jobs have logged for that tenant. The second prepares a LOCAL install and starts it four times.
 * The starts use a missing place setting, a malformed one, a valid pair, and finally the valid
 * pair again after a second tenant row has been added.
 */
package io.tellevan.UltimatePOS;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.UUID;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The daemon starts on PostgreSQL and the SQS stand-in, and VariablesApplicationRunner stops a
 * LOCAL install that is not well set.
 * The cloud start runs first: a refused LOCAL start's scheduler can still log while it winds down,
 * and that log must not fall into the cloud start's captured output.
 */
@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DaemonStartTest {

	@Test
	@Order(1)
	void cloudInstallStartsAndBothJobsFireForTheTenant(CapturedOutput output) throws Exception {
		// Both schemas are dropped and rebuilt, so rows left by an earlier run cannot change what
		// the jobs find.
		DaemonTestSupport.createSchemas("it_start", "it_start_tenant");
		DaemonTestSupport.insertOriginAndTenant("it_start", "CLOUD", "it_start_tenant");
		// The channel's queue name must equal the queue created next, or the retrieve job has
		// nothing to read.
		DaemonTestSupport.insertChannel("it_start_tenant", UUID.randomUUID(), "it-start.fifo");
		DaemonTestSupport.createQueue("it-start.fifo");

		String log;
		// Closing the context runs the listener added in start, which shuts the scheduler down and
		// waits for the running job.
		try (ConfigurableApplicationContext context = DaemonTestSupport.start("it_start")) {
			// Polls every 200 ms for up to 20 s until the post line and the empty-receive line
			// have both appeared. On timeout it simply falls through, and the assertions then name
			// what is missing.
			long until = System.currentTimeMillis() + 20_000;
			while (System.currentTimeMillis() < until && !(output.getOut().contains("POST tenantId it_start_tenant")
					&& output.getOut().contains("Incomming message NULL"))) {
				Thread.sleep(200);
			}
			// The log is read before the close, so output written while shutting down is not part
			// of what is checked.
			log = output.getOut();
		}
		assertThat(log).contains("POST tenantId it_start_tenant", "RETRIEVE tenantId it_start_tenant",
				"Retrieving messages from queue it-start.fifo", "Incomming message NULL");
		// The spaces around ERROR keep it from matching the word where it is part of longer text.
		assertThat(log).doesNotContain(" ERROR ");
	}

	@Test
	@Order(2)
	void localInstallThatIsNotWellSetStopsAtStart() throws Exception {
		DaemonTestSupport.createSchemas("it_local", "it_local_tenant");
		DaemonTestSupport.insertOriginAndTenant("it_local", "LOCAL", "it_local_tenant");
		String enterprise = "io.tellevan.pos.enterpriseuuid=" + UUID.randomUUID();
		String place = "io.tellevan.pos.placeuuid=" + UUID.randomUUID();

		// The close only runs if the start returns, so a start that does not fail also fails the
		// assertion.
		assertThatThrownBy(() -> DaemonTestSupport.start("it_local", enterprise).close())
				.hasRootCauseMessage("The file application.properties is't correct configured. Values are missing Place and Enterprise.");
		// A place value that is not a UUID is expected to fail with the same message as a missing
		// one.
		assertThatThrownBy(() -> DaemonTestSupport.start("it_local", enterprise, "io.tellevan.pos.placeuuid=place-1").close())
				.hasRootCauseMessage("The file application.properties is't correct configured. Values are missing Place and Enterprise.");

		// With two well-formed UUIDs and a single tenant, the start succeeds and is closed at
		// once.
		DaemonTestSupport.start("it_local", enterprise, place).close();

		// This adds a second mt_tenant row to the same default schema, so the next start meets two
		// tenants and is refused.
		DaemonTestSupport.insertTenant("it_local", "it_local_tenant");
		assertThatThrownBy(() -> DaemonTestSupport.start("it_local", enterprise, place).close())
				.hasRootCauseMessage("Only one schema local");
	}
}
