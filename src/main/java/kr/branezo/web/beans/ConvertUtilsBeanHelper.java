/*
 * Installs java.time converters into a commons-beanutils ConvertUtilsBean so that values it
 * converts can become these types. register replaces any converter already held for a class, so
 * the later call wins. After registerAll and then registerJxls, LocalDate, LocalDateTime,
 * OffsetDateTime and ZonedDateTime use the Jxls converters. Year, YearMonth and ZoneId keep the
 * general ones, and LocalTime and OffsetTime get a converter only from registerJxls.
 */
package kr.branezo.web.beans;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import kr.branezo.web.beans.converters.LocalDateConverter;
import kr.branezo.web.beans.converters.LocalDateTimeConverter;
import kr.branezo.web.beans.converters.OffsetDateTimeConverter;
import kr.branezo.web.beans.converters.YearConverter;
import kr.branezo.web.beans.converters.YearMonthConverter;
import kr.branezo.web.beans.converters.ZoneIdConverter;
import kr.branezo.web.beans.converters.ZonedDateTimeConverter;
import kr.branezo.web.excel.converters.JxlsLocalDateConverter;
import kr.branezo.web.excel.converters.JxlsLocalDateTimeConverter;
import kr.branezo.web.excel.converters.JxlsLocalTimeConverter;
import kr.branezo.web.excel.converters.JxlsOffsetDateTimeConverter;
import kr.branezo.web.excel.converters.JxlsOffsetTimeConverter;
import kr.branezo.web.excel.converters.JxlsZonedDateTimeConverter;

import org.apache.commons.beanutils.ConvertUtilsBean;

/**
 * Registers the java.time converters on a ConvertUtilsBean.
 */
public class ConvertUtilsBeanHelper {

	/**
	 * Registrations go straight into this instance, so every user of it sees them; the helper
	 * keeps no state of its own.
	 */
	private final ConvertUtilsBean convertUtilsBean;

	public ConvertUtilsBeanHelper(ConvertUtilsBean convertUtilsBean) {
		this.convertUtilsBean = convertUtilsBean;
	}

	/**
	 * The converters of beans/converters, with null as default value, so a null converts to null
	 * as in the converters beanutils registers itself.
	 */
	public void registerAll() {
		convertUtilsBean.register(new LocalDateConverter(null), LocalDate.class);
		convertUtilsBean.register(new LocalDateTimeConverter(null), LocalDateTime.class);
		convertUtilsBean.register(new OffsetDateTimeConverter(null), OffsetDateTime.class);
		convertUtilsBean.register(new ZonedDateTimeConverter(null), ZonedDateTime.class);
		convertUtilsBean.register(new YearConverter(null), Year.class);
		convertUtilsBean.register(new YearMonthConverter(null), YearMonth.class);
		convertUtilsBean.register(new ZoneIdConverter(null), ZoneId.class);
	}

	/**
	 * The converters of excel/converters, which read Excel date cells. Called after registerAll,
	 * they replace its converters for the types both handle.
	 */
	public void registerJxls() {
		convertUtilsBean.register(new JxlsLocalDateConverter(), LocalDate.class);
		convertUtilsBean.register(new JxlsLocalDateTimeConverter(), LocalDateTime.class);
		// LocalTime is not registered by registerAll, so with registerAll alone it gets no
		// converter from this helper; the same holds for OffsetTime below.
		convertUtilsBean.register(new JxlsLocalTimeConverter(), LocalTime.class);
		convertUtilsBean.register(new JxlsOffsetDateTimeConverter(), OffsetDateTime.class);
		convertUtilsBean.register(new JxlsOffsetTimeConverter(), OffsetTime.class);
		convertUtilsBean.register(new JxlsZonedDateTimeConverter(), ZonedDateTime.class);
	}
}
