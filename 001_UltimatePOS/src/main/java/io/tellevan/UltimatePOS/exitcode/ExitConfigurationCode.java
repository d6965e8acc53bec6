/*
 * Reports -1 as the exit code whenever Spring Boot asks its ExitCodeGenerator beans during exit.
 */
package io.tellevan.UltimatePOS.exitcode;

import org.springframework.boot.ExitCodeGenerator;
import org.springframework.stereotype.Component;

@Component
public class ExitConfigurationCode implements ExitCodeGenerator{

	@Override
	public int getExitCode() {
		return -1;
	}

}
