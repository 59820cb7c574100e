/*
 * asZonedDateTime does the work, and the other three methods only take a part of its result. A
 * null date throws NullPointerException at getTime().
 */
package kr.branezo.web.util;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * Turns a java.util.Date into the java.time types in the system zone. It goes through getTime(),
 * so java.sql.Date, whose toInstant() throws, works too. The results keep the date and time of day
 * that the Date shows: for old dates, such as the 1899-12-31 of a time-only Excel cell, java.time
 * uses another offset than java.util.
 */
public class DateUtil {

	public static ZonedDateTime asZonedDateTime(Date date) {
		// Used only for its zone and its offset at that instant.
		ZonedDateTime zoned = Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault());
		// Timestamp.toLocalDateTime takes the fields the Date itself shows, and ofLocal keeps that
		// wall time, using zoned's offset when that offset is valid for it.
		return ZonedDateTime.ofLocal(new Timestamp(date.getTime()).toLocalDateTime(), zoned.getZone(), zoned.getOffset());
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
