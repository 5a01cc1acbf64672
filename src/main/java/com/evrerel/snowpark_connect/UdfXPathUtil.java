package com.evrerel.snowpark_connect;

import java.io.StringReader;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Evaluates an XPath expression on an XML string. A null xml or path gives null, as SQL's xpath
 * functions do; a document that is not well-formed XML throws XPathExpressionException.
 */
public class UdfXPathUtil {
  public String evalString(String xml, String path) throws XPathExpressionException {
    return (String) eval(xml, path, XPathConstants.STRING);
  }

  public Boolean evalBoolean(String xml, String path) throws XPathExpressionException {
    return (Boolean) eval(xml, path, XPathConstants.BOOLEAN);
  }

  /** Gives NaN where the text is not a number. */
  public Double evalNumber(String xml, String path) throws XPathExpressionException {
    return (Double) eval(xml, path, XPathConstants.NUMBER);
  }

  /** Gives the node value of each node of the node-set, in document order. */
  public String[] evalList(String xml, String path) throws XPathExpressionException {
    NodeList nodes = (NodeList) eval(xml, path, XPathConstants.NODESET);
    if (nodes == null) {
      return null;
    }
    String[] values = new String[nodes.getLength()];
    for (int i = 0; i < values.length; i++) {
      values[i] = nodes.item(i).getNodeValue();
    }
    return values;
  }

  private Object eval(String xml, String path, QName returnType) throws XPathExpressionException {
    if (xml == null || path == null) {
      return null;
    }
    // XPath objects are not thread-safe, so each call takes its own.
    return XPathFactory.newInstance()
        .newXPath()
        .evaluate(path, new InputSource(new StringReader(xml)), returnType);
  }
}
