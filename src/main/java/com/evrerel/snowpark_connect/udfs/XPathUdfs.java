/*
 * Exposes four XPath evaluations over an XML string, which return a string, a boolean, a number or
 * a string array. Each one delegates to a single shared UdfXPathUtil.
 */
package com.evrerel.snowpark_connect.udfs;

import com.evrerel.snowpark_connect.UdfXPathUtil;

import javax.xml.xpath.XPathExpressionException;

public class XPathUdfs {
    /**
     * Created once when the class loads and reused by every call below.
     */
    private static final UdfXPathUtil xpathUtil = new UdfXPathUtil();
    /**
     * XPathExpressionException from evaluation is not caught here; it passes straight to the
     * caller.
     */
    public static String xpath_string(String xml, String path) throws XPathExpressionException {
        return xpathUtil.evalString(xml, path);
    }
    public static Boolean xpath_boolean(String xml, String path) throws XPathExpressionException {
        return xpathUtil.evalBoolean(xml, path);
    }
    public static Double xpath_number(String xml, String path) throws XPathExpressionException {
        return xpathUtil.evalNumber(xml, path);
    }
    public static String[] xpath_list(String xml, String path) throws XPathExpressionException {
        return xpathUtil.evalList(xml, path);
    }
}
