/*
 * Checks java_method: a static call whose string arguments are converted by type name, and the
 * exceptions for an unknown class or for a signature that no method has.
 */
package com.evrerel.snowpark_connect.udfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class JavaMethodUdfTest {
  private static final String[] TWO_INTS = {"int", "int"};

  @Test
  void callsStaticMethodWithConvertedArguments() throws Exception {
    // The result comes back as the string "7".
    assertEquals("7", JavaMethodUdf.java_method("java.lang.Math", "max", new String[] {"3", "7"}, TWO_INTS));
  }

  @Test
  void unknownClassOrSignatureThrows() {
    String[] args = {"3", "7"};
    assertThrows(ClassNotFoundException.class,
        () -> JavaMethodUdf.java_method("java.lang.NoSuchClass", "max", args, TWO_INTS));
    assertThrows(NoSuchMethodException.class,
        () -> JavaMethodUdf.java_method("java.lang.Math", "max", args, new String[] {"int", "java.lang.String"}));
  }
}
