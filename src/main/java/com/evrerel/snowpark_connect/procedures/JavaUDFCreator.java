/*
 * Turns a compiled Spark Java UDF class into a temporary Snowflake Java function and reports its
 * type signature. process loads the class, finds the one generic interface whose name starts with
 * the Spark UDF prefix, and maps each generic argument to a SnowflakeTypeNode through TypeUtil.
 * From those nodes buildJavaUDFBody writes a Java handler that unpacks VARIANT arguments and calls
 * the UDF, and buildSnowflakeUDF wraps that handler in CREATE FUNCTION DDL with matching SQL
 * argument types. The DDL runs on the given session, and the node descriptors are joined into the
 * returned string.
 */
package com.evrerel.snowpark_connect.procedures;

import com.evrerel.snowpark_java.Session;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class JavaUDFCreator {
  private static final String UDF_PREFIX = "org.apache.spark.sql.api.java.UDF";
  /**
   * One identifier part is either an unquoted name starting with a letter or underscore, or a
   * double-quoted name in which a literal quote is written as two quotes.
   */
  private static final String IDENTIFIER_PART =
      "(?:[A-Za-z_][A-Za-z0-9_$]*|\"(?:[^\"]|\"\")+\")";
  /**
   * Allows one to three dot-separated parts, so both my_udf and db.schema."My Udf" match, while a
   * name containing spaces, semicolons or a fourth part is rejected.
   */
  private static final Pattern QUALIFIED_IDENTIFIER =
      Pattern.compile(IDENTIFIER_PART + "(?:\\." + IDENTIFIER_PART + "){0,2}");
  /**
   * Handler source with placeholders that buildJavaUDFBody fills by plain text replacement; the
   * generated method rejects any mapped argument that is a Collection, Map or array before it
   * calls the UDF.
   */
  private static final String JAVA_UDF_TEMPLATE =
      """
        public class SASCustomerUDF {
            public static com.evrerel.snowpark_java.types.Variant evaluate(__input_argument_names__) throws Exception {
                __map_input_arguments__
                if(java.util.stream.Stream.of(__fail_on_unsupported_spark_types__).anyMatch(o -> java.util.Collection.class.isAssignableFrom(o.getClass()) || java.util.Map.class.isAssignableFrom(o.getClass()) || o.getClass().isArray())){
                    throw new RuntimeException("Arrays, Collections and Maps are not supported input types.");
                }             
                var udf = new __udf_class_name__();
                var udfResult = udf.call(__input_variables__);
                return new com.evrerel.snowpark_java.types.Variant(udfResult);
            }
        }""";

  private static final String SNOWFLAKE_UDF_TEMPLATE =
      """
      CREATE OR REPLACE TEMPORARY FUNCTION __snowflake_udf_name__(__snowflake_udf_args__)
      RETURNS VARIANT
      LANGUAGE JAVA
      RETURNS NULL ON NULL INPUT
      RUNTIME_VERSION = 17
      PACKAGES = ('com.evrerel:snowpark:latest')
      __snowflake_udf_imports__
      HANDLER = 'SASCustomerUDF.evaluate'
      AS
      $$
      __snowflake_udf_body__
      $$;
      """;

  /**
   * Returns the actual type arguments of a parameterized interface, for example UDF2<Integer,
   * String, Long> gives [Integer, String, Long]; a raw, non-generic interface makes it throw.
   */
  public static List<Type> genericTypesFromType(Type type) {
    if (type instanceof ParameterizedType parameterizedType) {
      Type rawType = parameterizedType.getRawType();
      if (rawType instanceof Class<?>) {
        Type[] typeArguments = parameterizedType.getActualTypeArguments();
        return Arrays.asList(typeArguments);
      }
    }
    throw new IllegalArgumentException("Unsupported type " + type);
  }

  /**
   * Parameters are named arg0, arg1, and so on, and buildSnowflakeUDF uses the same names, so the
   * SQL arguments line up with the handler parameters by position.
   */
  private static String buildJavaUDFBody(
      String udfClass, List<TypeUtil.SnowflakeTypeNode> interfaceTypes) {
    // The last generic argument of the UDF interface is the return type.
    List<TypeUtil.SnowflakeTypeNode> inputInterfaceTypes =
        interfaceTypes.subList(0, Math.max(0, interfaceTypes.size() - 1));
    ArrayList<String> inputArguments = new ArrayList<>();
    ArrayList<String> mappedArguments = new ArrayList<>();
    ArrayList<String> inputVariables = new ArrayList<>();

    // For inputs [Integer, List<String>] this yields the parameters "java.lang.Integer arg0,
    // com.evrerel.snowpark_java.types.Variant arg1", each with a matching argN_mapped local that
    // is passed on to udf.call.
    for (int i = 0; i < inputInterfaceTypes.size(); i++) {
      String argName = "arg" + i;
      String mappedArg = argName + "_mapped";
      inputArguments.add(inputInterfaceTypes.get(i).simplifiedJavaType() + " " + argName);
      mappedArguments.add(getFieldMapping(inputInterfaceTypes.get(i), mappedArg, argName));
      inputVariables.add(mappedArg);
    }

    return JAVA_UDF_TEMPLATE
        .replace("__input_argument_names__", String.join(", ", inputArguments))
        .replace("__map_input_arguments__", String.join("\n", mappedArguments))
        .replace("__fail_on_unsupported_spark_types__", String.join(",", inputVariables))
        .replace("__udf_class_name__", udfClass)
        .replace("__input_variables__", String.join(", ", inputVariables));
  }

  /**
   * Only arguments that arrive as Variant need conversion code; any other argument is copied to
   * its mapped variable unchanged.
   */
  private static String getFieldMapping(
      TypeUtil.SnowflakeTypeNode snowflakeTypeNode, String mappedArg, String argName) {
    if (Objects.equals(
        snowflakeTypeNode.simplifiedJavaType(), "com.evrerel.snowpark_java.types.Variant")) {
      return "var %s = %s;"
          .formatted(mappedArg, TypeUtil.parseFromVariant(snowflakeTypeNode, argName, 0));
    }
    return "var %s = %s;".formatted(mappedArg, argName);
  }

  private static String buildSnowflakeUDF(
      String udfName,
      String[] imports,
      String body,
      List<TypeUtil.SnowflakeTypeNode> interfaceTypes) {
    // Drops the last node, which is the return type, because the SQL function always returns
    // VARIANT; Math.max keeps an empty list from giving a negative index.
    List<TypeUtil.SnowflakeTypeNode> inputTypes =
        interfaceTypes.subList(0, Math.max(0, interfaceTypes.size() - 1));
    ArrayList<String> snowflakeArguments = new ArrayList<>();
    for (int i = 0; i < inputTypes.size(); i++) {
      String argName = "arg" + i;
      snowflakeArguments.add(argName + " " + inputTypes.get(i).simplifiedSnowflakeType());
    }

    // The name is put into the DDL verbatim, so it must match the identifier pattern before any
    // text is built.
    if (udfName == null || !QUALIFIED_IDENTIFIER.matcher(udfName).matches()) {
      throw new IllegalArgumentException("Invalid UDF name " + udfName);
    }

    // Each import becomes its own quoted literal, as in 'a.jar', 'b.jar'; an empty array gives
    // IMPORTS = ().
    String snowflakeImports =
        Arrays.stream(imports)
            .map(importName -> "'%s'".formatted(escapeStringLiteral(importName)))
            .collect(Collectors.joining(", "));

    return SNOWFLAKE_UDF_TEMPLATE
        .replace("__snowflake_udf_name__", udfName)
        .replace("__snowflake_udf_args__", String.join(", ", snowflakeArguments))
        .replace("__snowflake_udf_imports__", "IMPORTS = (%s)".formatted(snowflakeImports))
        .replace("__snowflake_udf_body__", body);
  }

  /**
   * Backslashes are doubled first and single quotes then become two quotes, so a value such as
   * it's turns into it''s and cannot end the literal early.
   */
  private static String escapeStringLiteral(String value) {
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  /**
   * getGenericInterfaces lists only interfaces the class declares itself, so a UDF interface
   * inherited from a superclass is not found, and process then reports that the class does not
   * extend one.
   */
  private static Type[] extractGenericInterfaces(String udfClass) throws ClassNotFoundException {
    Class<?> loadedClass = JavaUDFCreator.class.getClassLoader().loadClass(udfClass);
    return loadedClass.getGenericInterfaces();
  }

  public static String process(Session session, String udfName, String udfClass, String[] imports) {
    try {
      // Matches by type-name prefix, so UDF1 through UDFn all qualify, and their type arguments
      // are part of the name that is checked.
      List<Type> udfInterfaces =
          Arrays.stream(extractGenericInterfaces(udfClass))
              .filter(udfInterface -> udfInterface.getTypeName().startsWith(UDF_PREFIX))
              .toList();

      if (udfInterfaces.size() > 1) {
        throw new RuntimeException("Class %s implements multiple UDF interfaces".formatted(udfClass));
      }

      // Maps every generic argument, including the trailing return type, so the list has one more
      // node than the function has inputs.
      List<TypeUtil.SnowflakeTypeNode> snowflakeTypeNodes =
          udfInterfaces.stream()
              .findFirst()
              .map(JavaUDFCreator::genericTypesFromType)
              .map(
                  typeList ->
                      typeList.stream()
                          .map(TypeUtil::parseInputTypeToSnowflake)
                          .toList())
              .orElseThrow(() -> new RuntimeException("Class do not extend UDF interface"));

      String javaUDF = buildJavaUDFBody(udfClass, snowflakeTypeNodes);
      String snowflakeUDF = buildSnowflakeUDF(udfName, imports, javaUDF, snowflakeTypeNodes);

      // collect() forces the DDL to run now, so the function exists before the signature string is
      // returned.
      session.sql(snowflakeUDF).collect();
      // For UDF2<Integer, List<String>, Long> this returns "INTEGER;ARRAY<VARCHAR>;BIGINT", with
      // the return type last.
      return snowflakeTypeNodes.stream()
          .map(TypeUtil.SnowflakeTypeNode::createComplexSnowflakeType)
          .collect(Collectors.joining(";"));
    } catch (Exception e) {
      // Any failure, whether loading the class, finding the interface, mapping a type, validating
      // the name or running the DDL, yields an empty string instead of an exception.
      return "";
    }
  }
}
