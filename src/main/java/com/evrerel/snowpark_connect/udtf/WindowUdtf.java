package com.evrerel.snowpark_connect.udtf;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class WindowUdtf {
  public static class Window {
    public Timestamp start;
    public Timestamp end;

    public Window(Timestamp start, Timestamp end) {
      this.start = start;
      this.end = end;
    }
  }

  public static class OutputRow {
    public Map<String, String> window;

    public OutputRow(Window window) {
      // Map.of has no fixed iteration order, so the order of start and end in this string is not
      // fixed.
      this.window =
          Map.of("window", Map.of("start", window.start, "end", window.end).toString());
    }
  }

  /**
   * @param ts timestamp
   * @param windowDuration the duration of the window, a duration string such as "10 minutes"
   * @param slideDuration the duration of window slide, a duration string such as "5 minutes"
   * @param startTime offset of the window origin from the epoch, a duration string; may be empty
   */
  public static Stream<OutputRow> process(
      Timestamp ts,
      String windowDuration,
      String slideDuration,
      String startTime
  ) {
    Duration parsedWindowDuration = parseDuration(windowDuration);
    Duration parsedSlideDuration = parseDuration(slideDuration);
    if (ts == null) {
      return Stream.empty();
    }
    Instant instant = ts.toInstant();
    Instant baseTime = getBaseTime(startTime);
    // Windows align to the origin on both sides of it: move it back by whole slides so that every
    // window holding the timestamp, including one that starts before the origin, is found.
    Instant earliestStart = instant.minus(parsedWindowDuration);
    if (earliestStart.isBefore(baseTime)) {
      long slides = Duration.between(earliestStart, baseTime).dividedBy(parsedSlideDuration) + 1;
      baseTime = baseTime.minus(parsedSlideDuration.multipliedBy(slides));
    }

    // The result becomes the origin for listing windows, so windows are produced from the earliest
    // containing one onward; in findFirstWindowStart's example these are [5, 15) and [10, 20).
    Instant firstWindowStartTime = findFirstWindowStart(instant, parsedWindowDuration, parsedSlideDuration, baseTime);
    return findContainingWindows(
        instant,
        parsedWindowDuration,
        parsedSlideDuration,
        firstWindowStartTime).stream();
  }

  private static Instant getBaseTime(String startTime) {
    if (startTime == null || startTime.isEmpty()) {
      // With no offset, windows align to the epoch.
      return Instant.EPOCH;
    }
    Duration parsedStartTime = parseDuration(startTime);
    return Instant.EPOCH.plus(parsedStartTime);
  }

  public static Duration parseDuration(String durationString) {
    if (durationString == null || durationString.isEmpty()) {
      throw new IllegalArgumentException("Duration must be a non-empty string");
    }

    // Lookup tables for conversions
    Map<String, Long> unitToSeconds = new HashMap<>();
    unitToSeconds.put("week", 604800L);
    unitToSeconds.put("day", 86400L);
    unitToSeconds.put("hour", 3600L);
    unitToSeconds.put("minute", 60L);
    unitToSeconds.put("second", 1L);

    Map<String, Long> unitToNanos = new HashMap<>();
    unitToNanos.put("millisecond", 1000000L);
    unitToNanos.put("microsecond", 1000L);

    // Pattern for matching duration components
    Pattern pattern = Pattern.compile("(\\d+)\\s+(\\w+)");
    Matcher matcher = pattern.matcher(durationString);

    if (!matcher.find()) {
      throw new IllegalArgumentException("Invalid duration format: " + durationString);
    }

    // Rewinds after the format check above. Without it, the loop would resume after the first
    // component and drop it.
    matcher.reset();

    long seconds = 0;
    long nanos = 0;

    // Components are summed and any text between them is ignored, so "1 hour 30 minutes" gives
    // 5400 seconds. Units match case-insensitively.
    while (matcher.find()) {
      // A value too large for an int throws NumberFormatException.
      int value = Integer.parseInt(matcher.group(1));
      String unit = matcher.group(2).toLowerCase();

      // Remove trailing 's' if present (e.g., "seconds" -> "second")
      if (unit.endsWith("s")) {
        unit = unit.substring(0, unit.length() - 1);
      }

      if (unitToSeconds.containsKey(unit)) {
        seconds += value * unitToSeconds.get(unit);
      } else if (unitToNanos.containsKey(unit)) {
        // Sub-second units add up as nanoseconds, e.g. "250 milliseconds" gives 250,000,000.
        nanos += value * unitToNanos.get(unit);
      } else {
        throw new IllegalArgumentException("Unknown time unit: " + unit);
      }
    }

    Duration duration = Duration.ofSeconds(seconds);

    if (nanos > 0) {
      duration = duration.plusNanos(nanos);
    }

    return duration;
  }

  /**
   * Find the first window that contains the timestamp.
   *
   * @param timestamp the timestamp of the row
   * @param windowDuration how long the window frame is
   * @param slideDuration the sliding duration of the window
   * @param startTime the origin of the window time
   * @return The beginning time of the first window, or null if the timestamp is before
   *     startTime.
   * @throws IllegalStateException if the timestamp doesn't fall into any window
   */
  public static Instant findFirstWindowStart(
      Instant timestamp,
      Duration windowDuration,
      Duration slideDuration,
      Instant startTime) {
    if (timestamp.isBefore(startTime)) {
      return null;
    }

    Duration timeDiff = Duration.between(startTime, timestamp);
    // The difference is non-negative here, so this truncating division is a floor. A zero slide
    // makes it throw ArithmeticException.
    long k = timeDiff.dividedBy(slideDuration);

    Instant windowStart = startTime.plus(slideDuration.multipliedBy(k));
    Instant earliestWindowStart = null;

    // Walks backward from the last slide start at or before the timestamp, keeping the earliest
    // window that still contains it. Example: with a 10 minute window, a 5 minute slide and a
    // timestamp at 12 minutes, starts 10 and 5 qualify, and start 0 ends at 10, which stops the
    // walk, so 5 is returned.
    while (k >= 0 && timestamp.isBefore(windowStart.plus(windowDuration))) {
      windowStart = startTime.plus(slideDuration.multipliedBy(k));
      Instant windowEnd = windowStart.plus(windowDuration);
      k--;

      if (timestamp.isBefore(windowStart)) {
        break;
      }

      if (timestamp.isBefore(windowEnd)) {
        earliestWindowStart = windowStart;
      } else {
        break;
      }
    }

    // Reached when the window is shorter than the slide and the timestamp falls in a gap, e.g. a 5
    // minute window, a 10 minute slide and a timestamp at 7 minutes.
    if (earliestWindowStart == null) {
      throw new IllegalStateException(
          "Illegal state. Timestamp doesn't fall into any window.");
    }

    return earliestWindowStart;
  }

  /**
   * Finds all windows that contain the given timestamp and returns them in a list.
   *
   * @param timestamp the timestamp to check
   * @param windowDuration how long the window is (e.g., 2 days)
   * @param slideDuration how often to create the next window (e.g., 1 day)
   * @param startTime the time of first window
   * @return list of window definitions containing the timestamp
   */
  public static List<OutputRow> findContainingWindows(
      Instant timestamp,
      Duration windowDuration,
      Duration slideDuration,
      Instant startTime) {

    if (timestamp.isBefore(startTime)) {
      return Collections.emptyList();
    }
    var timeDiff = Duration.between(startTime, timestamp);
    // Add 1 so the window starting at the last slide not after the timestamp is included
    long k = timeDiff.dividedBy(slideDuration) + 1;
    List<OutputRow> containingWindows = new ArrayList<>();
    for (long i = 0; i < k; i++) {
      var currentStart = startTime.plus(slideDuration.multipliedBy(i));
      var currentEnd = currentStart.plus(windowDuration);

      if (!timestamp.isBefore(currentStart) && timestamp.isBefore(currentEnd)) {
        containingWindows.add(new OutputRow(
            new Window(Timestamp.from(currentStart), Timestamp.from(currentEnd))));
      }
      // Stop once a window ends at or before the timestamp.
      if (!currentEnd.isAfter(timestamp)) {
        break;
      }
    }

    return containingWindows;
  }

  public static Class<?> getOutputClass() {
    return OutputRow.class;
  }
}
