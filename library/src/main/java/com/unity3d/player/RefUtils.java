/*
 * Static reflection helpers that look up members declared directly on a class and read or call
 * them with access checks disabled. The lookup helpers return null when a member is missing,
 * invoke wraps every failure in a RuntimeException, and getFieldValue logs failures and returns
 * null.
 */
package com.unity3d.player;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class RefUtils {
    /**
     * Searches only the methods declared on that exact class; an inherited method gives null.
     */
    public static Method getMethod(Class clazz, String methodName, Class[] parameterTypes) {
        try {
            return clazz.getDeclaredMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public static Object invoke(Object target, String methodName, Class[] parameterTypes, Object[] args) {
        try {
            // Uses the target's runtime class, so a method declared only on a superclass is not
            // found; the null then fails at setAccessible and is rethrown wrapped below.
            Method method = getMethod(target.getClass(), methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Field getField(Class<?> clazz, String fieldName) {
        // A null class yields null instead of an exception.
        if (clazz == null) {
            return null;
        }
        try {
            return clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    public static Object getFieldValue(Object target, String fieldName) {
        // A null target throws NullPointerException here, outside the try.
        Class<?> clazz = target.getClass();
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(target);
        } catch (NoSuchFieldException e) {
            Log.e("RefUtils", "Empty Catch on getFieldValue", e);
        } catch (Exception e) {
            Log.e("RefUtils", "Empty Catch on getFieldValue", e);
        }
        // Null is returned both on failure and when the field itself holds null.
        return null;
    }
}
