/*
 * Starts a CLOUD install, looks up the MessageQueueService bean named "noAws", and sends one
 * message to a queue given by name. After the context closes, the test checks two things. The
 * queue must hold exactly that body, and the default schema's msg_messages table must hold it
 * under the message's UUID.
 */
package io.tellevan.UltimatePOS;

import static org.assertj.core.api.Assertions.assertThat;

import io.tellevan.UltimatePOS.messages.domain.BackendMessage;
import io.tellevan.UltimatePOS.messages.service.MessageQueueService;

import com.amazonaws.services.sqs.model.Message;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The "noAws" queue service saves a message and sends it to the queue it is given.
 */
class NoAwsQueueServiceTest {

	@Test
	void sendsToTheQueueItIsGiven() throws Exception {
		DaemonTestSupport.createSchemas("it_noaws", "it_noaws_tenant");
		DaemonTestSupport.insertOriginAndTenant("it_noaws", "CLOUD", "it_noaws_tenant");
		// createQueue purges the queue, so the receive below sees only this test's send.
		String queue = DaemonTestSupport.createQueue("it-noaws.fifo");
		BackendMessage message = new BackendMessage();
		message.setMessage("{\"n\":1}");

		try (ConfigurableApplicationContext context = DaemonTestSupport.start("it_noaws")) {
			// The queue is passed by name, not by the URL that createQueue returned.
			context.getBean("noAws", MessageQueueService.class).sendMessage(message, "it-noaws.fifo");
		}

		List<Message> received = DaemonTestSupport.sqs().receiveMessage(queue).getMessages();
		assertThat(received).extracting(Message::getBody).containsExactly("{\"n\":1}");
		// The saved row is looked for in the default schema it_noaws, not in the tenant's schema.
		assertThat(DaemonTestSupport.jdbc().queryForObject("select message from it_noaws.msg_messages where uuid = ?",
				String.class, message.getUuid())).isEqualTo("{\"n\":1}");
	}
}
