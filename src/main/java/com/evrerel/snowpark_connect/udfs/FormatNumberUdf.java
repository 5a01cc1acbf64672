/*
 * Formats a decimal given as text using DecimalFormat with US symbols. It applies a grouped,
 * whole-number pattern unless the caller supplies a non-empty pattern of their own.
 */
package com.evrerel.snowpark_connect.udfs;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FormatNumberUdf {
    /**
     * Groups digits in threes, always shows at least one integer digit and has no fraction digits.
     * With the default HALF_EVEN rounding, "1234567.89" becomes "1,234,568".
     */
    private static final String defaultPattern = "#,###,###,###,###,###,##0";

    public static String format_number(String x, String pattern) {
        if (x == null || pattern == null) {
            return null;
        }
        // Text that is not a valid decimal makes BigDecimal throw NumberFormatException instead of
        // returning null.
        BigDecimal decimalToFormat = new BigDecimal(x);
        DecimalFormat formatter = new DecimalFormat(defaultPattern, new DecimalFormatSymbols(Locale.US));
        if (!pattern.isEmpty()) {
            // Replaces the default pattern entirely and reads it using the US symbols set above.
            formatter.applyLocalizedPattern(pattern);
        }
        return formatter.format(decimalToFormat);
    }
}
