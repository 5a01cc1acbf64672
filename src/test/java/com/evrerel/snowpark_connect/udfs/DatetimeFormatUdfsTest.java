/*
 * Checks the datetime handlers. It formats a date and both timestamp kinds with one pattern,
 * parses with the modern and legacy parsers to a six-digit fraction string, and expects null or an
 * exception for text the pattern does not match.
 */
package com.evrerel.snowpark_connect.udfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Date;
import java.sql.Timestamp;
import org.junit.jupiter.api.Test;

/** The pom runs the tests with TZ=UTC, the session zone here. */
class DatetimeFormatUdfsTest {
  @Test
  void formatsWithQuotedLiteralAndFraction() {
    String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    Timestamp ts = Timestamp.valueOf("2024-03-15 10:20:30.5");

    // A date has no time of day, so every time field prints as zero.
    assertEquals("2024-03-15T00:00:00.000", DatetimeFormatUdfs.format_date(Date.valueOf("2024-03-15"), pattern));
    assertEquals("2024-03-15T10:20:30.500", DatetimeFormatUdfs.format_timestamp_ntz(ts, pattern));
    // With the session zone UTC, local and zone-free timestamps format the same.
    assertEquals("2024-03-15T10:20:30.500", DatetimeFormatUdfs.format_timestamp_ltz(ts, pattern));
  }

  @Test
  void parsesModernAndLegacy() {
    String pattern = "yyyy-MM-dd HH:mm:ss";

    assertEquals("2024-03-15 10:20:30.000000",
        DatetimeFormatUdfs.parse_datetime("2024-03-15 10:20:30", pattern, false, "timestamp_ntz"));
    // The two-digit fraction .12 is expected to parse under SSS and to print as 120000
    // microseconds.
    assertEquals("2024-03-15 10:20:30.120000",
        DatetimeFormatUdfs.parse_datetime("2024-03-15 10:20:30.12", pattern + ".SSS", false, "timestamp_ltz"));
    assertEquals("2024-03-15 10:20:30.000000",
        DatetimeFormatUdfs.parse_datetime_legacy("2024-03-15 10:20:30", pattern, false, "timestamp_ntz"));
  }

  @Test
  void unmatchedTextGivesNullOrThrowsUnderAnsi() {
    // The third argument false gives null on a mismatch; true, the ANSI case in the test's name,
    // throws instead.
    assertNull(DatetimeFormatUdfs.parse_datetime("15/03/2024", "yyyy-MM-dd", false, "timestamp_ntz"));
    assertThrows(RuntimeException.class,
        () -> DatetimeFormatUdfs.parse_datetime("15/03/2024", "yyyy-MM-dd", true, "timestamp_ntz"));
  }
}
