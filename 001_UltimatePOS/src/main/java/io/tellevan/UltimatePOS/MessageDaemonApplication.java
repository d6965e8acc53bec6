/*
 * Boots the Spring context; component scanning from this package finds the Quartz and security
 * configuration below.
 */
package io.tellevan.UltimatePOS;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MessageDaemonApplication {

	public static void main(String[] args) {
        SpringApplication.run(MessageDaemonApplication.class);
    }
}
