/*
 * Invokes a method named by class, method, argument strings and type names through
 * DynamicMethodExecutor, and returns the result as text.
 */
package com.evrerel.snowpark_connect.udfs;

import com.evrerel.snowpark_connect.DynamicMethodExecutor;

import java.lang.reflect.InvocationTargetException;

public class JavaMethodUdf {
    public static String java_method(String className, String methodName, String[] arguments, String[] types)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        Object result = DynamicMethodExecutor.invokeMethod(className, methodName, arguments, types);
        // A null result becomes the string "null", not a SQL null.
        return result != null ? result.toString() : "null";
    }
}
