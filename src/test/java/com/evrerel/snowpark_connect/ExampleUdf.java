package com.evrerel.snowpark_connect;

import org.apache.spark.sql.api.java.UDF2;

/** A user UDF class of the example's own: the text's length times a count. */
public class ExampleUdf implements UDF2<Integer, String, Long> {
  @Override
  public Long call(Integer count, String text) {
    return (long) count * text.length();
  }
}
