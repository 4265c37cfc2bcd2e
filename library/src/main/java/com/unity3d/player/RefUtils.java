package com.unity3d.player;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class RefUtils {
    /**
     * Searches only the given class, not its superclasses; returns null when absent.
     */
    public static Method getMethod(Class clazz, String methodName, Class[] parameterTypes) {
        try {
            return clazz.getDeclaredMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Every failure, including a method that is not found, reaches the caller as a
     * RuntimeException.
     */
    public static Object invoke(Object target, String methodName, Class[] parameterTypes, Object[] args) {
        try {
            Method method = getMethod(target.getClass(), methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Field getFiled(Class<?> clazz, String filedName) {
        if (clazz == null) {
            return null;
        }
        try {
            return clazz.getDeclaredField(filedName);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /**
     * Null means missing, unreadable or a null value; only the target's own class is searched.
     */
    public static Object getFieldValue(Object target, String filedName) {
        Class<?> clazz = target.getClass();
        try {
            Field filed = clazz.getDeclaredField(filedName);
            filed.setAccessible(true);
            return filed.get(target);
        } catch (NoSuchFieldException e) {
            Log.e("RefUtils", "Empty Catch on getFieldValue", e);
        } catch (Exception e) {
            Log.e("RefUtils", "Empty Catch on getFieldValue", e);
        }
        return null;
    }
}
