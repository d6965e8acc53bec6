/*
 * Publishes a BCrypt-based PasswordEncoder bean, so any component that injects PasswordEncoder
 * hashes and checks passwords with BCrypt.
 */
package io.tellevan.UltimatePOS.message.daemon.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
public class SecurityConfig {

	@Bean
	public PasswordEncoder getPasswordEncoder() {
		return new BCryptPasswordEncoder();
	}

}
