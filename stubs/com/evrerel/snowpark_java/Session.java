// Stand-in for the warehouse client's session, which can't be had here. It has no warehouse:
// sql(...) only hands the statement to a DataFrame, whose collect() prints it.
package com.evrerel.snowpark_java;

public class Session {
  public DataFrame sql(String query) {
    return new DataFrame(query);
  }
}
