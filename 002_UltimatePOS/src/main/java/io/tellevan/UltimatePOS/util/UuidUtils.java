/*
 * Reports whether a string parses as a UUID, logging the parse error and returning false instead
 * of throwing.
 */
package io.tellevan.UltimatePOS.util;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UuidUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(UuidUtils.class.getName());
	
	private UuidUtils() {
	}

	public static boolean validateUuid(String uuid) {
		boolean isUuid = false;
		try {
			UUID.fromString(uuid);
			isUuid = true;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return isUuid;
	}

}
