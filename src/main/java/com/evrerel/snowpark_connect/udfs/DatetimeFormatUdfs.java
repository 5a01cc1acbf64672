package com.evrerel.snowpark_connect.udfs;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date or timestamp formatting and parsing for java (Spark) datetime patterns.
 *
 * <p>Legacy parsing uses SimpleDateFormat; everything else uses the Java 8 date/time API.
 */
public class DatetimeFormatUdfs {

  private static final DateTimeFormatter PARSE_OUTPUT_FORMATTER =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS", Locale.US);

  private static final Pattern SECOND_FRACTION_EXTRACTOR =
      Pattern.compile("([^S]*)(S*)(.*)", Pattern.DOTALL);

  private static final ConcurrentHashMap<String, DateTimeFormatter> FORMATTER_CACHE =
      new ConcurrentHashMap<>();

  private static final ThreadLocal<Map<String, SimpleDateFormat>> LEGACY_SDF_CACHE =
      ThreadLocal.withInitial(HashMap::new);

  public static String format_date(Date d, String javaPattern) {
    if (d == null || javaPattern == null) {
      return null;
    }
    LocalDate ld = Instant.ofEpochMilli(d.getTime()).atZone(ZoneOffset.UTC).toLocalDate();
    ZonedDateTime zdt = ld.atStartOfDay(sessionZone());
    return cachedFormatter(javaPattern, false).format(zdt);
  }

  public static String format_timestamp_ntz(Timestamp ts, String javaPattern) {
    if (ts == null || javaPattern == null) {
      return null;
    }
    LocalDateTime ldt = LocalDateTime.ofInstant(ts.toInstant(), ZoneOffset.UTC);
    ZonedDateTime zdt = ZonedDateTime.of(ldt, sessionZone());
    return cachedFormatter(javaPattern, false).format(zdt);
  }

  public static String format_timestamp_ltz(Timestamp ts, String javaPattern) {
    if (ts == null || javaPattern == null) {
      return null;
    }
    ZonedDateTime zdt = ZonedDateTime.ofInstant(ts.toInstant(), sessionZone());
    return cachedFormatter(javaPattern, false).format(zdt);
  }

  public static String parse_datetime(
      String valueStr, String javaPattern, boolean ansiEnabled, String targetKind) {
    if (valueStr == null || javaPattern == null) {
      return null;
    }
    try {
      ZoneId zone = sessionZone();
      TemporalAccessor parsed = cachedFormatter(javaPattern, true).parse(valueStr);
      if ("timestamp_ntz".equals(targetKind)) {
        return PARSE_OUTPUT_FORMATTER.format(LocalDateTime.of(toLocalDate(parsed), toLocalTime(parsed)));
      } else {
        ZoneId parsedZone = parsed.query(TemporalQueries.zone());
        ZoneId tz = parsedZone == null ? zone : parsedZone;
        ZonedDateTime zdt = ZonedDateTime.of(toLocalDate(parsed), toLocalTime(parsed), tz);
        return PARSE_OUTPUT_FORMATTER.format(zdt.withZoneSameInstant(zone));
      }
    } catch (Exception e) {
      if (ansiEnabled) {
        throw new RuntimeException("[snowpark_connect::cannot_parse_timestamp]" + e.getMessage());
      } else {
        return null;
      }
    }
  }

  public static String parse_datetime_legacy(
      String valueStr, String javaPattern, boolean ansiEnabled, String targetKind) {
    if (valueStr == null || javaPattern == null) {
      return null;
    }
    try {
      ZoneId zone = sessionZone();
      SimpleDateFormat sdf = legacySdf(javaPattern, zone);
      java.util.Date parsed = sdf.parse(valueStr);
      Instant instant = parsed.toInstant();
      if ("timestamp_ntz".equals(targetKind)) {
        return PARSE_OUTPUT_FORMATTER.format(LocalDateTime.ofInstant(instant, zone));
      }
      return PARSE_OUTPUT_FORMATTER.format(ZonedDateTime.ofInstant(instant, zone));
    } catch (Exception e) {
      if (ansiEnabled) {
        throw new RuntimeException("[snowpark_connect::cannot_parse_timestamp]" + e.getMessage());
      }
      return null;
    }
  }

  // ----- pattern translation -----

  static DateTimeFormatter buildSparkFormatter(String pattern, boolean isParsing) {
    DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder().parseCaseInsensitive();

    String[] parts = pattern.split("'");
    for (int idx = 0; idx < parts.length; idx++) {
      String part = parts[idx];

      if (part.isEmpty() && idx != 0) {
        builder.appendLiteral("'");
      } else if (idx % 2 == 0) {
        String rest = part;
        while (!rest.isEmpty()) {
          Matcher m = SECOND_FRACTION_EXTRACTOR.matcher(rest);
          if (!m.matches()) {
            throw new IllegalArgumentException("Unrecognized datetime pattern: " + pattern);
          }
          String prefix = m.group(1);
          String secondFraction = m.group(2);
          if (!prefix.isEmpty()) {
            builder.appendPattern(prefix);
          }
          if (!secondFraction.isEmpty()) {
            int minWidth = isParsing ? 1 : secondFraction.length();
            builder.appendFraction(
                ChronoField.NANO_OF_SECOND, minWidth, secondFraction.length(), false);
          }
          rest = m.group(3);
        }
      } else {
        builder.appendLiteral(part);
      }
    }

    // Without an era, STRICT resolution would never turn a y (year-of-era) into YEAR.
    return builder
        .parseDefaulting(ChronoField.ERA, 1)
        .toFormatter(Locale.US)
        .withChronology(IsoChronology.INSTANCE)
        .withResolverStyle(ResolverStyle.STRICT);
  }

  private static DateTimeFormatter cachedFormatter(String pattern, boolean isParsing) {
    String key = (isParsing ? 'P' : 'F') + pattern;
    return FORMATTER_CACHE.computeIfAbsent(key, k -> buildSparkFormatter(pattern, isParsing));
  }

  // ----- legacy (SimpleDateFormat) mode -----

  private static SimpleDateFormat legacySdf(String javaPattern, ZoneId zone) {
    String key = zone.getId() + "\u0000" + javaPattern;
    Map<String, SimpleDateFormat> cache = LEGACY_SDF_CACHE.get();
    SimpleDateFormat sdf = cache.get(key);
    if (sdf == null) {
      sdf = new SimpleDateFormat(javaPattern, Locale.US);
      sdf.setLenient(false);
      sdf.setTimeZone(TimeZone.getTimeZone(zone));
      cache.put(key, sdf);
    }
    return sdf;
  }

  // ----- helpers -----

  private static ZoneId sessionZone() {
    String tz = System.getenv("TZ");
    return (tz != null && !tz.isEmpty()) ? ZoneId.of(tz) : ZoneId.systemDefault();
  }

  private static int getOrDefault(TemporalAccessor accessor, ChronoField field, int defaultValue) {
    return accessor.isSupported(field) ? accessor.get(field) : defaultValue;
  }

  private static LocalDate toLocalDate(TemporalAccessor accessor) {
    LocalDate ld = accessor.query(TemporalQueries.localDate());
    if (ld != null) {
      return ld;
    }
    int year = getOrDefault(accessor, ChronoField.YEAR, 1970);
    if (accessor.isSupported(ChronoField.DAY_OF_YEAR)) {
      LocalDate date = LocalDate.ofYearDay(year, accessor.get(ChronoField.DAY_OF_YEAR));
      verifyField(accessor, ChronoField.MONTH_OF_YEAR, date);
      verifyField(accessor, ChronoField.DAY_OF_MONTH, date);
      return date;
    }
    return LocalDate.of(
        year,
        getOrDefault(accessor, ChronoField.MONTH_OF_YEAR, 1),
        getOrDefault(accessor, ChronoField.DAY_OF_MONTH, 1));
  }

  private static void verifyField(TemporalAccessor accessor, ChronoField field, LocalDate candidate) {
    if (accessor.isSupported(field)) {
      int actual = accessor.get(field);
      int expected = candidate.get(field);
      if (actual != expected) {
        throw new DateTimeException(
            "Conflict found: Field " + field + " " + actual + " differs from "
                + field + " " + expected + " derived from " + candidate + ".");
      }
    }
  }

  private static LocalTime toLocalTime(TemporalAccessor accessor) {
    LocalTime lt = accessor.query(TemporalQueries.localTime());
    if (lt != null) {
      return lt;
    }
    int hour;
    if (accessor.isSupported(ChronoField.HOUR_OF_DAY)) {
      hour = accessor.get(ChronoField.HOUR_OF_DAY);
    } else if (accessor.isSupported(ChronoField.HOUR_OF_AMPM)) {
      hour = accessor.get(ChronoField.HOUR_OF_AMPM);
    } else if (accessor.isSupported(ChronoField.AMPM_OF_DAY)
        && accessor.get(ChronoField.AMPM_OF_DAY) == 1) {
      hour = 12;
    } else {
      hour = 0;
    }
    return LocalTime.of(
        hour,
        getOrDefault(accessor, ChronoField.MINUTE_OF_HOUR, 0),
        getOrDefault(accessor, ChronoField.SECOND_OF_MINUTE, 0),
        getOrDefault(accessor, ChronoField.NANO_OF_SECOND, 0));
  }
}
