/*
 * BeanUtil.copyProperties is checked here as a converter between properties of the same name, with
 * the target first and the source second. Texts offers ISO-8601 strings, Dates offers one
 * java.util.Date under four names, and Times receives them through setters only. Times has no
 * getters, so the tests read its private fields directly, which nesting in this class allows.
 * Refusing shows how an exception thrown by a setter comes out of the copy.
 */
package kr.branezo.web.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import kr.branezo.web.exception.ParameterException;

import org.junit.jupiter.api.Test;

class BeanUtilTest {

	/**
	 * Every getter here matches a setter of Times by name, so one copy exercises all seven
	 * string-to-java.time conversions at once.
	 */
	public static class Texts {
		private final String localDate = "2024-03-01";
		private final String localDateTime = "2024-03-01T10:15:30";
		private final String offsetDateTime = "2024-03-01T10:15:30+09:00";
		private final String zonedDateTime = "2024-03-01T10:15:30+09:00[Asia/Seoul]";
		private final String year = "2024";
		private final String yearMonth = "2024-03";
		private final String zoneId = "Asia/Seoul";

		public String getLocalDate() { return localDate; }
		public String getLocalDateTime() { return localDateTime; }
		public String getOffsetDateTime() { return offsetDateTime; }
		public String getZonedDateTime() { return zonedDateTime; }
		public String getYear() { return year; }
		public String getYearMonth() { return yearMonth; }
		public String getZoneId() { return zoneId; }
	}

	/**
	 * Only the four date-time properties exist here, so no Date-to-Year, YearMonth or ZoneId
	 * conversion is asked for.
	 */
	public static class Dates {
		private final Date when;

		Dates(Date when) { this.when = when; }

		public Date getLocalDate() { return when; }
		public Date getLocalDateTime() { return when; }
		public Date getOffsetDateTime() { return when; }
		public Date getZonedDateTime() { return when; }
	}

	public static class Times {
		private LocalDate localDate;
		private LocalDateTime localDateTime;
		private OffsetDateTime offsetDateTime;
		private ZonedDateTime zonedDateTime;
		private Year year;
		private YearMonth yearMonth;
		private ZoneId zoneId;

		public void setLocalDate(LocalDate v) { localDate = v; }
		public void setLocalDateTime(LocalDateTime v) { localDateTime = v; }
		public void setOffsetDateTime(OffsetDateTime v) { offsetDateTime = v; }
		public void setZonedDateTime(ZonedDateTime v) { zonedDateTime = v; }
		public void setYear(Year v) { year = v; }
		public void setYearMonth(YearMonth v) { yearMonth = v; }
		public void setZoneId(ZoneId v) { zoneId = v; }
	}

	/**
	 * Only localDate has a setter, so the copy from Texts reaches this throw as soon as that
	 * property is written.
	 */
	public static class Refusing {
		public void setLocalDate(LocalDate v) {
			throw new IllegalStateException("refused");
		}
	}

	@Test
	void isoTextCopiesIntoEveryJavaTimeType() {
		Times times = new Times();
		BeanUtil.copyProperties(times, new Texts());
		assertEquals(LocalDate.of(2024, 3, 1), times.localDate);
		assertEquals(LocalDateTime.of(2024, 3, 1, 10, 15, 30), times.localDateTime);
		assertEquals(OffsetDateTime.parse("2024-03-01T10:15:30+09:00"), times.offsetDateTime);
		assertEquals(ZonedDateTime.parse("2024-03-01T10:15:30+09:00[Asia/Seoul]"), times.zonedDateTime);
		assertEquals(Year.of(2024), times.year);
		assertEquals(YearMonth.of(2024, 3), times.yearMonth);
		assertEquals(ZoneId.of("Asia/Seoul"), times.zoneId);
	}

	@Test
	void dateCopiesIntoTheDateTimeTypes() {
		// The expected value is built in the system default zone, so the assertions hold on any
		// machine only if the Date conversion also works in that zone.
		ZonedDateTime when = ZonedDateTime.of(2024, 3, 1, 10, 15, 30, 0, ZoneId.systemDefault());
		Times times = new Times();
		BeanUtil.copyProperties(times, new Dates(Date.from(when.toInstant())));
		assertEquals(when.toLocalDate(), times.localDate);
		assertEquals(when.toLocalDateTime(), times.localDateTime);
		assertEquals(when.toOffsetDateTime(), times.offsetDateTime);
		assertEquals(when, times.zonedDateTime);
	}

	@Test
	void aFailingCopyIsAParameterException() {
		// The IllegalStateException from the setter does not escape as it is; the copy reports it
		// as ParameterException.
		assertThrows(ParameterException.class, () -> BeanUtil.copyProperties(new Refusing(), new Texts()));
	}
}
