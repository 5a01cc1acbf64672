/*
 * Checks that JavaUDFCreator turns a UDF2 class into one temporary-function statement and a type
 * list. It also checks that a bad function name, or a class without a UDF interface, gives an
 * empty string with no statement run. A session subclass records every SQL string it is handed.
 */
package com.evrerel.snowpark_connect.procedures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrerel.snowpark_java.DataFrame;
import com.evrerel.snowpark_java.Session;
import java.util.ArrayList;
import java.util.List;
import org.apache.spark.sql.api.java.UDF2;
import org.junit.jupiter.api.Test;

class JavaUDFCreatorTest {
  public static class ListUdf implements UDF2<Integer, List<String>, Long> {
    @Override
    public Long call(Integer count, List<String> values) {
      return (long) count * values.size();
    }
  }

  /** Records each statement, as the warehouse's own session would run it. */
  static class RecordingSession extends Session {
    final List<String> statements = new ArrayList<>();

    /**
     * Records the query before delegating, so the caller still gets the DataFrame the base session
     * makes.
     */
    @Override
    public DataFrame sql(String query) {
      statements.add(query);
      return super.sql(query);
    }
  }

  /**
   * JUnit Jupiter makes a new test instance for each test method by default, so each test starts
   * with an empty statement list.
   */
  private final RecordingSession session = new RecordingSession();

  @Test
  void registersTheUdfClassAndReturnsItsTypes() {
    String types =
        JavaUDFCreator.process(session, "db.sch.my_udf", ListUdf.class.getName(), new String[] {"a'b"});

    // Parameter types come first, then the return type, joined by ';'; the List<String> argument
    // maps to ARRAY<VARCHAR> here.
    assertEquals("INTEGER;ARRAY<VARCHAR>;BIGINT", types);
    assertEquals(1, session.statements.size());
    String statement = session.statements.get(0);
    // In the statement, though, the List argument is declared as VARIANT while the Integer keeps
    // INTEGER.
    assertTrue(statement.contains("TEMPORARY FUNCTION db.sch.my_udf(arg0 INTEGER, arg1 VARIANT)"));
    // The single quote in the import path is doubled inside the SQL string literal.
    assertTrue(statement.contains("IMPORTS = ('a''b')"));
  }

  @Test
  void rejectsAnInvalidNameOrAClassWithoutUdfInterface() {
    assertEquals("", JavaUDFCreator.process(session, "bad name;", ListUdf.class.getName(), new String[0]));
    assertEquals("", JavaUDFCreator.process(session, "my_udf", String.class.getName(), new String[0]));
    assertEquals(List.of(), session.statements);
  }
}
