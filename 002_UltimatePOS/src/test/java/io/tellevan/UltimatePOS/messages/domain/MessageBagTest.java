package io.tellevan.UltimatePOS.messages.domain;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/**
 * How the retrieve job reads a received body into messages.
 */
class MessageBagTest {

	@Test
	void aBodyThatIsNoJsonArrayIsReadAsOneMessage() {
		MessageBag bag = new MessageBag("{\"type\":\"io.tellevan.UltimatePOS.domain.Sale\"}");

		assertThat(bag.getMessages()).extracting(BackendMessage::getMessage)
				.containsExactly("{\"type\":\"io.tellevan.UltimatePOS.domain.Sale\"}");
	}
}
