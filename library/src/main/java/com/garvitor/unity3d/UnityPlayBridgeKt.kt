/*
 * Converts between JSON text, org.json JSONObject and Map for messages exchanged with Unity. Each
 * function catches exceptions, logs them through LauncherLog with UnityPlayBridge.TAG, and returns
 * an empty or partly filled result instead of throwing. Nested objects and arrays are turned into
 * their JSON text in both directions, so a map from toUnityMap carries them as strings.
 * String?.toUnityMap chains the string-to-JSONObject and JSONObject-to-map steps.
 */
@file:JvmName("UnityPlayBridgeKt")

package com.garvitor.unity3d

import androidx.annotation.Keep
import app.unity.launcher.LauncherLog
import org.json.JSONArray
import org.json.JSONObject

/**
 * 字符串转json
 */
@Keep
fun String?.toUnityJson(): JSONObject {
    // Null or empty text returns a new empty object without logging. Malformed text such as "abc"
    // is logged and also returns an empty object.
    if (this == null || this.isEmpty()) {
        return JSONObject()
    }
    try {
        return JSONObject(this)
    } catch (e: Exception) {
        LauncherLog.logErrorWithCause(UnityPlayBridge.TAG, "string to json error: ", e, this)
    }
    return JSONObject()
}


/**
 * json 转 map
 */
@Keep
fun JSONObject?.toUnityMap(): Map<String, Any> {
    if (this != null) {
        try {
            val map = LinkedHashMap<String, Any>()
            val keys = this.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // opt gives null only for a missing key. A JSON null arrives as JSONObject.NULL
                // and is stored unchanged by the last branch.
                val obj = this.opt(key) ?: continue
                if (obj is JSONObject) {
                    // Nested objects stay as text: {"o":{"x":2}} yields o = "{\"x\":2}".
                    map[key] = obj.toString()
                    continue
                }
                if (obj is JSONArray) {
                    map[key] = obj.toString()
                    continue
                }
                // Int, Byte and Short become Long, and Float becomes Double. Other values, such as
                // Long and Double, pass through unchanged.
                if (obj is Int) {
                    map[key] = obj.toLong()
                    continue
                }
                if (obj is Byte) {
                    map[key] = obj.toLong()
                    continue
                }
                if (obj is Short) {
                    map[key] = obj.toLong()
                    continue
                }
                if (obj is Float) {
                    map[key] = obj.toDouble()
                    continue
                }
                map[key] = obj
            }
            return map
        } catch (e: Exception) {
            LauncherLog.logErrorWithCause(UnityPlayBridge.TAG, "toMap error: ", e, this)
        }
    }
    // A null receiver, or an exception while building the map, gives an empty map.
    return emptyMap()
}

/**
 * map转json
 */
@Keep
fun Map<String, Any?>?.toUnityJson(sourceObj: JSONObject?): JSONObject {
    // Entries are written into sourceObj itself, which is changed and returned. Keys already
    // present there are overwritten.
    var json = sourceObj
    if (json == null) {
        json = JSONObject()
    }
    if (this == null) {
        return json
    }
    try {
        for ((key, value) in this) {
            // Nested JSON is stored as its text, the same form toUnityMap produces.
            if (value is JSONObject || value is JSONArray) {
                json.put(key, value.toString())
            } else if (value is List<*>) {
                // Lists and arrays become a JSONArray, and their items are added as they are.
                val array = JSONArray()
                for (item in value) {
                    array.put(item)
                }
                json.put(key, array)
            } else if (value is Array<*>) {
                val array = JSONArray()
                for (item in value) {
                    array.put(item)
                }
                json.put(key, array)
            } else {
                // In org.json, putting a null value removes the key rather than storing a JSON
                // null.
                json.put(key, value)
            }
        }
        return json
    } catch (e: Exception) {
        // On error, json keeps the entries put before the failure.
        LauncherLog.logErrorWithCause(UnityPlayBridge.TAG, "map to json error: ", e, this)
    }
    return json
}

/**
 * map转字符串
 */
@Keep
fun Map<String, Any?>?.toUnityJsonString(sourceObj: JSONObject?): String {
    if (this != null) {
        try {
            return this.toUnityJson(sourceObj).toString()
        } catch (e: Exception) {
            LauncherLog.logErrorWithCause(UnityPlayBridge.TAG, "toJSON error: ", e, this)
        }
    }
    // A null map returns "{}" even when sourceObj has content.
    return JSONObject().toString()
}

/**
 * 字符串 转 map
 */
@Keep
fun String?.toUnityMap(): Map<String, Any> {
    if (this == null || this.isEmpty()) {
        return emptyMap()
    }
    try {
        // Example: '{"n":1,"o":{"x":2}}' gives n = 1L and o = "{\"x\":2}".
        return this.toUnityJson().toUnityMap()
    } catch (e: Exception) {
        LauncherLog.logErrorWithCause(UnityPlayBridge.TAG, "toMap error", e, this)
    }
    return emptyMap<String, Any>()
}
