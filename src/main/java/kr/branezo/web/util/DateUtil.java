package kr.branezo.web.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * Turns a java.util.Date into the java.time types in the system zone. It goes through getTime(),
 * so java.sql.Date, whose toInstant() throws, works too.
 */
public class DateUtil {

	public static ZonedDateTime asZonedDateTime(Date date) {
		return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault());
	}

	public static LocalDate asLocalDate(Date date) {
		return asZonedDateTime(date).toLocalDate();
	}

	public static LocalDateTime asLocalDateTime(Date date) {
		return asZonedDateTime(date).toLocalDateTime();
	}

	public static OffsetDateTime asOffsetDateTime(Date date) {
		return asZonedDateTime(date).toOffsetDateTime();
	}
}
