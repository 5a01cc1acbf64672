/*
 * Checks format_number with an explicit pattern, where .891 rounds to .89, and with an empty one,
 * where it rounds to the next whole unit.
 */
package com.evrerel.snowpark_connect.udfs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FormatNumberUdfTest {
  @Test
  void formatsWithGivenOrDefaultPattern() {
    assertEquals("1,234,567.89", FormatNumberUdf.format_number("1234567.891", "#,##0.00"));
    assertEquals("1,234,568", FormatNumberUdf.format_number("1234567.891", ""));
  }
}
