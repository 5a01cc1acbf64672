/*
 * Checks each XPath result type on one small document, and that a document which is not
 * well-formed throws.
 */
package com.evrerel.snowpark_connect.udfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.xml.xpath.XPathExpressionException;
import org.junit.jupiter.api.Test;

class XPathUdfsTest {
  private static final String XML = "<a><b>1</b><b>2</b><c>x</c></a>";

  @Test
  void evaluatesEachResultType() throws Exception {
    // The string value of a node-set is that of its first node, here "1".
    assertEquals("1", XPathUdfs.xpath_string(XML, "a/b"));
    // A comparison with a node-set is true if any node matches, and the second b is 2.
    assertTrue(XPathUdfs.xpath_boolean(XML, "a/b = 2"));
    assertEquals(3.0, XPathUdfs.xpath_number(XML, "sum(a/b)"));
    // The text x is not a number, so the result is NaN.
    assertEquals(Double.NaN, XPathUdfs.xpath_number(XML, "a/c"));
    assertArrayEquals(new String[] {"1", "2"}, XPathUdfs.xpath_list(XML, "a/b/text()"));
  }

  @Test
  void malformedDocumentThrows() {
    // The b element is never closed, so parsing fails.
    assertThrows(XPathExpressionException.class, () -> XPathUdfs.xpath_string("<a><b></a>", "a"));
  }
}
