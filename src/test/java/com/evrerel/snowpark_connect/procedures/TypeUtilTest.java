/*
 * Checks how TypeUtil maps Java types, including generic ones read from the fields below, to
 * warehouse type names.
 */
package com.evrerel.snowpark_connect.procedures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class TypeUtilTest {
  /**
   * These fields exist only to supply generic types through reflection, since a class literal
   * carries no type arguments.
   */
  Map<String, List<Integer>> mapOfLists;
  Optional<String> optional;

  @Test
  void mapsTimestampBeforeDateAndRendersNestedTypes() throws Exception {
    // java.sql.Timestamp is a subclass of java.util.Date, so it must come out as TIMESTAMP rather
    // than a date type.
    assertEquals(
        "TIMESTAMP", TypeUtil.parseInputTypeToSnowflake(Timestamp.class).createComplexSnowflakeType());
    assertEquals(
        "MAP<VARCHAR,ARRAY<INTEGER>>",
        TypeUtil.parseInputTypeToSnowflake(TypeUtilTest.class.getDeclaredField("mapOfLists").getGenericType())
            .createComplexSnowflakeType());
  }

  @Test
  void rejectsParameterizedTypeThatIsNoCollectionOrMap() throws Exception {
    var optionalType = TypeUtilTest.class.getDeclaredField("optional").getGenericType();
    // Optional<String> is parameterized but is neither a collection nor a map, so mapping it must
    // fail.
    assertThrows(IllegalArgumentException.class, () -> TypeUtil.parseInputTypeToSnowflake(optionalType));
  }
}
