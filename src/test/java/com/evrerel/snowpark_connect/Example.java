/*
 * Runs each UDF handler once on fixed inputs and prints its result. The order is date formatting
 * and parsing, number formatting, the window table function, java_method and XPath, and last the
 * registration of ExampleUdf through JavaUDFCreator with a plain Session. Nothing is asserted; the
 * printed lines are for reading by eye.
 */
package com.evrerel.snowpark_connect;

import com.evrerel.snowpark_connect.procedures.JavaUDFCreator;
import com.evrerel.snowpark_connect.udfs.DatetimeFormatUdfs;
import com.evrerel.snowpark_connect.udfs.FormatNumberUdf;
import com.evrerel.snowpark_connect.udfs.JavaMethodUdf;
import com.evrerel.snowpark_connect.udfs.XPathUdfs;
import com.evrerel.snowpark_connect.udtf.WindowUdtf;
import com.evrerel.snowpark_java.Session;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;

/** Does the warehouse's part: calls each handler as the warehouse would and prints the results. */
public class Example {
  public static void main(String[] args) throws Exception {
    Date date = new Date(Instant.parse("2024-03-15T00:00:00Z").toEpochMilli());
    // The half-second part shows up as .500 under the SSS field of the pattern below.
    Timestamp ts = Timestamp.from(Instant.parse("2024-03-15T10:12:30.500Z"));
    // The quoted 'T' is a literal letter, not a pattern field.
    String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    System.out.println("format_date: " + DatetimeFormatUdfs.format_date(date, "EEEE d MMMM yyyy"));
    System.out.println("format_timestamp_ntz: " + DatetimeFormatUdfs.format_timestamp_ntz(ts, pattern));
    System.out.println("format_timestamp_ltz: " + DatetimeFormatUdfs.format_timestamp_ltz(ts, pattern));
    System.out.println("parse_datetime: " + DatetimeFormatUdfs.parse_datetime(
        "2024-03-15 10:20:30", "yyyy-MM-dd HH:mm:ss", false, "timestamp_ntz"));
    System.out.println("parse_datetime_legacy: " + DatetimeFormatUdfs.parse_datetime_legacy(
        "2024-03-15 10:20:30", "yyyy-MM-dd HH:mm:ss", false, "timestamp_ntz"));

    System.out.println("format_number: " + FormatNumberUdf.format_number("1234567.891", "#,##0.00"));
    // An empty pattern falls back to the default format, which FormatNumberUdfTest expects to give
    // 1,234,568 for this input.
    System.out.println("format_number, default pattern: " + FormatNumberUdf.format_number("1234567.891", ""));

    System.out.println("WindowUdtf output class: " + WindowUdtf.getOutputClass().getName());
    // With 10-minute windows sliding by 5 minutes, any instant lies in exactly two windows, so two
    // rows are expected here, as in WindowUdtfTest.
    WindowUdtf.process(ts, "10 minutes", "5 minutes", "")
        .forEach(row -> System.out.println("WindowUdtf row: " + row.window));

    // The type names pick Math.max(int, int) from its overloads, and "3" and "7" are converted to
    // ints before the call.
    System.out.println("java_method Math.max(3, 7): " + JavaMethodUdf.java_method(
        "java.lang.Math", "max", new String[] {"3", "7"}, new String[] {"int", "int"}));
    // The single String parameter takes the argument as given, and UUID.fromString reads the hex
    // digits in either case.
    System.out.println("java_method UUID.fromString: " + JavaMethodUdf.java_method(
        "java.util.UUID", "fromString",
        new String[] {"123E4567-E89B-12D3-A456-426614174000"}, new String[] {"java.lang.String"}));

    String xml = "<a><b>1</b><b>2</b></a>";
    System.out.println("xpath_string a/b: " + XPathUdfs.xpath_string(xml, "a/b"));
    System.out.println("xpath_boolean a/b = 2: " + XPathUdfs.xpath_boolean(xml, "a/b = 2"));
    System.out.println("xpath_number sum(a/b): " + XPathUdfs.xpath_number(xml, "sum(a/b)"));
    // text() selects the text nodes, so each entry is a node's own value: [1, 2].
    System.out.println("xpath_list a/b/text(): " + Arrays.toString(XPathUdfs.xpath_list(xml, "a/b/text()")));

    System.out.println("JavaUDFCreator.process, with the stand-in session printing the statement:");
    // Registers ExampleUdf under the name text_weight with the jar path as its import. The
    // returned string lists its argument and result types joined by semicolons, as
    // JavaUDFCreatorTest expects for its own class.
    String types = JavaUDFCreator.process(
        new Session(), "text_weight", ExampleUdf.class.getName(), new String[] {"@udfs/example.jar"});
    System.out.println("JavaUDFCreator.process returned: " + types);
  }
}
