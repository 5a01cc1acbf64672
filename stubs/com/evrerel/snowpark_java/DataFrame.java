// Stand-in for the warehouse client's DataFrame, which can't be had here. collect() would run the
// statement in the warehouse; with no warehouse, it prints the statement to standard output.
package com.evrerel.snowpark_java;

public class DataFrame {
  private final String query;

  DataFrame(String query) {
    this.query = query;
  }

  public void collect() {
    System.out.println(query);
  }
}
