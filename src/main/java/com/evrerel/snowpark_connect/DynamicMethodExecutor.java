package com.evrerel.snowpark_connect;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/** Calls a public static method by reflection, as SQL's java_method and reflect do. */
public class DynamicMethodExecutor {
  private DynamicMethodExecutor() {}

  /**
   * Finds the public static method of className whose parameter types are named by types, such as
   * "int" or "java.lang.String", converts each argument string to its parameter's type and invokes
   * the method.
   */
  public static Object invokeMethod(
      String className, String methodName, String[] arguments, String[] types)
      throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
          InvocationTargetException {
    Class<?> loadedClass = Class.forName(className);
    Method method =
        Arrays.stream(loadedClass.getMethods())
            .filter(
                candidate ->
                    candidate.getName().equals(methodName)
                        && Modifier.isStatic(candidate.getModifiers())
                        && Arrays.equals(
                            Arrays.stream(candidate.getParameterTypes())
                                .map(Class::getTypeName)
                                .toArray(),
                            types))
            .findFirst()
            .orElseThrow(
                () ->
                    new NoSuchMethodException(
                        "%s.%s(%s)".formatted(className, methodName, String.join(", ", types))));

    Class<?>[] parameterTypes = method.getParameterTypes();
    Object[] convertedArguments = new Object[arguments.length];
    for (int i = 0; i < arguments.length; i++) {
      if (parameterTypes[i] == String.class) {
        convertedArguments[i] = arguments[i];
      } else {
        // A primitive is converted through its boxed class, e.g. int through Integer.valueOf.
        Class<?> boxedType = MethodType.methodType(parameterTypes[i]).wrap().returnType();
        convertedArguments[i] =
            boxedType.getMethod("valueOf", String.class).invoke(null, arguments[i]);
      }
    }
    return method.invoke(null, convertedArguments);
  }
}
