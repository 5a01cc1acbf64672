/*
 * Checks WindowUdtf, which lists the time windows holding a timestamp given a window length and a
 * slide written as text. It also checks the duration parser.
 */
package com.evrerel.snowpark_connect.udtf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.Duration;
import java.util.List;
import org.junit.jupiter.api.Test;

class WindowUdtfTest {
  /**
   * Gives each window's text form, for windows of 10 minutes that start every 5 minutes.
   */
  private static List<String> windowsOfTenMinutesSlidingByFive(String timestamp) {
    return WindowUdtf.process(Timestamp.valueOf(timestamp), "10 minutes", "5 minutes", "")
        .map(row -> row.window.get("window"))
        .toList();
  }

  @Test
  void listsSlidingWindowsThatHoldTheTimestamp() {
    List<String> windows = windowsOfTenMinutesSlidingByFive("2024-03-15 10:12:00");

    // Windows start at multiples of 5 minutes: 10:12 lies in 10:05–10:15 and 10:10–10:20, while
    // 10:00–10:10 ends before it.
    assertEquals(2, windows.size());
    assertTrue(windows.get(0).contains("start=2024-03-15 10:05:00.0"));
    assertTrue(windows.get(0).contains("end=2024-03-15 10:15:00.0"));
    assertTrue(windows.get(1).contains("start=2024-03-15 10:10:00.0"));
    assertTrue(windows.get(1).contains("end=2024-03-15 10:20:00.0"));
  }

  @Test
  void listsWindowsBeforeTheOriginAndNoneForNullTimestamp() {
    List<String> windows = windowsOfTenMinutesSlidingByFive("1969-12-31 23:58:00");

    // Before 1970 the starts stay on the same 5-minute grid, so 23:58 lies in 23:50–00:00 and
    // 23:55–00:05.
    assertEquals(2, windows.size());
    assertTrue(windows.get(0).contains("start=1969-12-31 23:50:00.0"));
    assertTrue(windows.get(1).contains("start=1969-12-31 23:55:00.0"));
    // A null timestamp yields no rows rather than an error.
    assertEquals(0, WindowUdtf.process(null, "10 minutes", "5 minutes", "").count());
  }

  @Test
  void parsesDurationsAndRejectsBadOnes() {
    // The units add up: 60 + 30 = 90 minutes.
    assertEquals(Duration.ofMinutes(90), WindowUdtf.parseDuration("1 hour 30 minutes"));
    assertThrows(IllegalArgumentException.class, () -> WindowUdtf.parseDuration("3 fortnights"));
    assertThrows(IllegalArgumentException.class, () -> WindowUdtf.parseDuration(""));
  }

  @Test
  void timestampInGapBetweenWindowsThrows() {
    // With a 5-minute window every 10 minutes, the windows 10:00–10:05 and 10:10–10:15 leave 10:07
    // in a gap, which is expected to throw.
    assertThrows(IllegalStateException.class,
        () -> WindowUdtf.process(Timestamp.valueOf("2024-03-15 10:07:00"), "5 minutes", "10 minutes", null));
  }
}
