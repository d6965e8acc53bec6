/*
 * Checks a single string input and reports the outcome, with Spanish user messages and English log
 * lines. Both methods apply the same checks in the same order: null, then blank after trimming,
 * then containing undefined, then, when isUuid is set, a UuidUtils.validateUuid check. The first
 * failure ends the checks. One method reports through a map, the other through a ProcessResponse.
 */
package io.tellevan.UltimatePOS.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringsUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(StringsUtils.class.getName());
	private static final String IS_VALID = "isValid";
	private static final String MESSAGE = "message";

	private StringsUtils() {
	}

	/**
	 * Returns a map whose isValid key holds the outcome. The message key is present only on
	 * failure. For example, "  " with name zone fails the blank check and returns the message
	 * "zone es requerido, no puede ser vacio".
	 */
	public static Map<String, Object> validateVariables(String variable, boolean isUuid, String name) {
		Map<String, Object> response = new HashMap<>();
		if (variable == null) {
			response.put(IS_VALID, Boolean.FALSE);
			response.put(MESSAGE, String.format("%s es requerido, no puede ser nulo", name));
			LOGGER.error("{} is null", name);
			return response;
		}
		if (StringUtils.isEmpty(variable.trim())) {
			response.put(IS_VALID, Boolean.FALSE);
			response.put(MESSAGE, String.format("%s es requerido, no puede ser vacio", name));
			LOGGER.error("{} is empty", name);
			return response;
		}
		// This is a substring check, so a value such as abcundefinedxyz is rejected too.
		if (variable.contains("undefined")) {
			response.put(IS_VALID, Boolean.FALSE);
			response.put(MESSAGE, String.format("%s es requerido, no puede ser indefinido", name));
			LOGGER.error("{} is undefined", name);
			return response;
		}
		if (isUuid && !UuidUtils.validateUuid(variable)) {
			response.put(IS_VALID, Boolean.FALSE);
			response.put(MESSAGE, String.format("%s no es un UUID valido", name));
			LOGGER.error("{} is not a valid UUID", name);
			return response;
		}
		response.put(IS_VALID, Boolean.TRUE);
		return response;
	}

	/**
	 * The same checks as validateVariables, reported through a ProcessResponse marked failed with
	 * a message, or marked as a success with no message set.
	 */
	public static ProcessResponse validatePathVariable(String variable, boolean isUuid, String name) {
		ProcessResponse response = new ProcessResponse();
		if (variable == null) {
			response.markAsFailed();
			response.setMessage(String.format("%s es requerido, no puede ser nulo", name));
			LOGGER.error("{} is null", name);
			return response;
		}
		if (StringUtils.isEmpty(variable.trim())) {
			response.markAsFailed();
			response.setMessage(String.format("%s es requerido, no puede ser vacio", name));
			LOGGER.error("{} is empty", name);
			return response;
		}
		if (variable.contains("undefined")) {
			response.markAsFailed();
			response.setMessage(String.format("%s es requerido, no puede ser indefinido", name));
			LOGGER.error("{} is undefined", name);
			return response;
		}
		if (isUuid && !UuidUtils.validateUuid(variable)) {
			response.markAsFailed();
			response.setMessage(String.format("%s no es un UUID valido", name));
			LOGGER.error("{} is not a valid UUID", name);
			return response;
		}
		response.markAsSuccess();
		return response;
	}
}
