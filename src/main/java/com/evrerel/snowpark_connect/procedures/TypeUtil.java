/*
 * Maps Java reflection types to Snowflake SQL types and writes Java source that rebuilds typed
 * values from Snowpark Variants. parseInputTypeToSnowflake builds a SnowflakeTypeNode tree in
 * which collections, arrays and maps keep their element types as children. A node gives a full
 * nested descriptor such as MAP<VARCHAR,ARRAY<INTEGER>>, and a simplified form in which every
 * ARRAY, MAP or OBJECT becomes VARIANT in both SQL and Java. parseFromVariant walks the same tree
 * to emit conversion expressions for arguments that arrive as VARIANT.
 */
package com.evrerel.snowpark_connect.procedures;

import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TypeUtil {
  private TypeUtil() {}

  /**
   * A tree node in which ARRAY has one child for its element type, MAP has two for its key and
   * value, and scalar and VARIANT nodes have none.
   */
  public record SnowflakeTypeNode(
      Type javaType, String snowflakeType, List<SnowflakeTypeNode> children) {

    public static SnowflakeTypeNode fromSimpleSnowflakeType(Type type, String snowflakeType) {
      return new SnowflakeTypeNode(type, snowflakeType, new ArrayList<>());
    }

    /**
     * Recurses through the children, so a map of String to Integer[] gives
     * MAP<VARCHAR,ARRAY<INTEGER>>.
     */
    public String createComplexSnowflakeType() {
      if (children.isEmpty()) {
        return snowflakeType;
      }

      String joinedChildren =
          children.stream()
              .map(SnowflakeTypeNode::createComplexSnowflakeType)
              .collect(Collectors.joining(","));

      return "%s<%s>".formatted(snowflakeType, joinedChildren);
    }

    private boolean isComplexType() {
      return Objects.equals(snowflakeType, "MAP")
          || Objects.equals(snowflakeType, "ARRAY")
          || Objects.equals(snowflakeType, "OBJECT");
    }

    /**
     * SQL signatures carry nested types only as VARIANT, and simplifiedJavaType gives the matching
     * Java handler parameter type for the same node.
     */
    public String simplifiedSnowflakeType() {
      if (isComplexType()) {
        return "VARIANT";
      }
      return snowflakeType;
    }

    public String simplifiedJavaType() {
      if (isComplexType()) {
        return "com.evrerel.snowpark_java.types.Variant";
      }
      return javaType.getTypeName();
    }
  }

  public static SnowflakeTypeNode parseInputTypeToSnowflake(Type type) {
    if (Stream.of("a")
        .anyMatch(
            o -> Collection.class.isAssignableFrom(o.getClass()) || Map.class.isAssignableFrom(o.getClass()) || o.getClass().isArray())) {
      throw new RuntimeException("Arrays, Collections and Maps are not supported input types.");
    }
    // Only a Collection with one type argument or a Map with two is accepted; any other generic
    // type, such as Optional<String>, throws.
    if (type instanceof ParameterizedType parametrizedType) {
      Type[] argTypes = parametrizedType.getActualTypeArguments();
      if (argTypes.length == 1
          && Collection.class.isAssignableFrom((Class<?>) parametrizedType.getRawType())) {
        return new SnowflakeTypeNode(
            type, "ARRAY", List.of(parseInputTypeToSnowflake(argTypes[0])));
      } else if (argTypes.length == 2
          && Map.class.isAssignableFrom((Class<?>) parametrizedType.getRawType())) {
        return new SnowflakeTypeNode(
            type,
            "MAP",
            List.of(
                parseInputTypeToSnowflake(argTypes[0]), parseInputTypeToSnowflake(argTypes[1])));
      } else {
        throw new IllegalArgumentException("Registered Java UDF can not process custom classes");
      }
    } else if (type instanceof Class<?> classType) {
      if (String.class.isAssignableFrom(classType) || Character.class.isAssignableFrom(classType)) {
        return SnowflakeTypeNode.fromSimpleSnowflakeType(type, "VARCHAR");
      }
      if (Integer.class.isAssignableFrom(classType)) {
        return SnowflakeTypeNode.fromSimpleSnowflakeType(type, "INTEGER");
      }
      if (Long.class.isAssignableFrom(classType) || BigInteger.class.isAssignableFrom(classType)) {
        return SnowflakeTypeNode.fromSimpleSnowflakeType(type, "BIGINT");
      }
      if (Float.class.isAssignableFrom(classType)) {
        return SnowflakeTypeNode.fromSimpleSnowflakeType(type, "FLOAT");
      }
      if (Double.class.isAssignableFrom(classType)) {
        return SnowflakeTypeNode.fromSimpleSnowflakeType(type, "DOUBLE");
      }
      if (BigDecimal.class.isAssignableFrom(classType)) {
        return SnowflakeTypeNode.fromSimpleSnowflakeType(type, "DECIMAL");
      }
      if (Byte.class.isAssignableFrom(classType)) {
        return SnowflakeTypeNode.fromSimpleSnowflakeType(type, "BYTEINT");
      }
      if (Boolean.class.isAssignableFrom(classType)) {
        return SnowflakeTypeNode.fromSimpleSnowflakeType(type, "BOOLEAN");
      }
      // Timestamp and Time both extend java.util.Date, so they must be tested before Date, or they
      // would map to DATE.
      if (Timestamp.class.isAssignableFrom(classType)) {
        return SnowflakeTypeNode.fromSimpleSnowflakeType(type, "TIMESTAMP");
      }
      if (Time.class.isAssignableFrom(classType)) {
        return SnowflakeTypeNode.fromSimpleSnowflakeType(type, "TIME");
      }
      if (Date.class.isAssignableFrom(classType)) {
        return SnowflakeTypeNode.fromSimpleSnowflakeType(type, "DATE");
      }
      if (InputStream.class.isAssignableFrom(classType)) {
        return SnowflakeTypeNode.fromSimpleSnowflakeType(type, "BINARY");
      }
      if (Short.class.isAssignableFrom(classType)) {
        return SnowflakeTypeNode.fromSimpleSnowflakeType(type, "TINYINT");
      }
      // Array classes become ARRAY nodes too, so String[] gives ARRAY<VARCHAR>, the same as
      // List<String>.
      if (classType.isArray()) {
        return new SnowflakeTypeNode(
            type, "ARRAY", List.of(parseInputTypeToSnowflake(classType.getComponentType())));
      }
    }
    // Wildcards, type variables, primitives and any class not listed above all fall back to
    // VARIANT with no children.
    return new SnowflakeTypeNode(type, "VARIANT", Collections.emptyList());
  }

  // Builds Java source that converts a Variant expression into the node's Java type.
  public static String parseFromVariant(
      SnowflakeTypeNode snowflakeTypeNode, String argName, int nesting) {
    return switch (snowflakeTypeNode.snowflakeType) {
      case "TINYINT" -> "%s.asShort()".formatted(argName);
      case "INTEGER" -> "%s.asInt()".formatted(argName);
      // The cast relies on BIGINT nodes only ever being built from a plain class, Long or
      // BigInteger, which then chooses between asBigInteger and asLong.
      case "BIGINT" ->
          BigInteger.class.isAssignableFrom((Class<?>) snowflakeTypeNode.javaType)
              ? "%s.asBigInteger()".formatted(argName)
              : "%s.asLong()".formatted(argName);
      case "FLOAT" -> "%s.asFloat()".formatted(argName);
      case "DOUBLE" -> "%s.asDouble()".formatted(argName);
      case "DECIMAL" -> "%s.asBigDecimal()".formatted(argName);
      case "BYTEINT" -> "%s.asBinary()[0]".formatted(argName);
      case "VARCHAR" -> "%s.asString()".formatted(argName);
      case "BOOLEAN" -> "%s.asBoolean()".formatted(argName);
      case "TIMESTAMP" -> "%s.asTimestamp()".formatted(argName);
      case "TIME" -> "%s.asTime()".formatted(argName);
      case "DATE" -> "%s.asDate()".formatted(argName);
      // nesting gives each lambda parameter a distinct name, because Java forbids a nested lambda
      // from reusing an outer one's name; ARRAY<ARRAY<INTEGER>> on arg1 gives
      // arg1.asList().stream().map(e0 -> e0.asList().stream().map(e1 -> e1.asInt())...).
      case "ARRAY" ->
          ("%s.asList().stream().map(e%d -> %s).collect(java.util.stream.Collectors.toList())\n")
              .formatted(
                  argName,
                  nesting,
                  parseFromVariant(snowflakeTypeNode.children.get(0), "e" + nesting, nesting + 1));
      // Each key and value is wrapped in a new Variant first, so the recursive call can emit the
      // same as* accessor code it uses for a top-level argument.
      case "MAP" ->
          ("""
              %s.asMap().entrySet().stream()
              .collect(java.util.stream.Collectors.toMap(
                  entry%d -> %s,
                  entry%d -> %s
              ))
              """)
              .formatted(
                  argName,
                  nesting,
                  parseFromVariant(
                      snowflakeTypeNode.children.get(0),
                      "new com.evrerel.snowpark_java.types.Variant(entry%d.getKey())"
                          .formatted(nesting),
                      nesting + 1),
                  nesting,
                  parseFromVariant(
                      snowflakeTypeNode.children.get(1),
                      "new com.evrerel.snowpark_java.types.Variant(entry%d.getValue())"
                          .formatted(nesting),
                      nesting + 1));
      // VARIANT nodes, and any other type without a case, pass the expression through unchanged.
      default -> argName;
    };
  }
}
