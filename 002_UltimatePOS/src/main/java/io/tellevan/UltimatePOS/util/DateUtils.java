package io.tellevan.UltimatePOS.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Conversions between java.util.Date and the java.time local types, all in the JVM default time
 * zone.
 */
public class DateUtils {

	private DateUtils() {
	}

	/**
	 * The start of the given day.
	 */
	public static Date asDate(LocalDate localDate) {
		return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	public static Date asDate(LocalDateTime localDateTime) {
		return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * Goes through the epoch milliseconds, so java.sql.Date and Timestamp are accepted too.
	 */
	public static LocalDateTime asLocalDateTime(Date date) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
	}
}
