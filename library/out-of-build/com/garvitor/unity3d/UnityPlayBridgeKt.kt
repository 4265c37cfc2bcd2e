/*
 * Converts between JSON text, JSONObject and maps for messages passed to and from Unity. No helper
 * throws: each logs the error under the bridge's tag and returns an empty or partly filled result.
 * Nested objects and arrays become their JSON text, and numbers are widened to Long or Double. The
 * file-level JvmName fixes the class name that Java callers use.
 */
@file:JvmName("UnityPlayBridgeKt")

package com.garvitor.unity3d

import gamekit.core.log.Logger

import androidx.annotation.Keep

import org.json.JSONArray
import org.json.JSONObject

@Keep
internal fun String?.toUnityJson(): JSONObject {
    // Null or empty input yields an empty object; malformed text is logged and also yields an
    // empty object.
    if (this == null || this.isEmpty()) return JSONObject()
    try {
        return JSONObject(this@toUnityJson)
    } catch (e: Exception) {
        Logger.log(UnityPlayBridge.TAG, "string to json error: ", e, this)
    }
    return JSONObject()
}

@Keep
internal fun JSONObject?.toUnityMap(): Map<String, Any> {
    if (this != null) {
        try {
            val result = mutableMapOf<String, Any>()
            keys().forEach {
                // opt gives null only for a missing key; a JSON null is a sentinel object, so it
                // falls to the else branch and is kept.
                val value = opt(it)
                if (null != value) {
                    // Widening means callers see Long for any integer, e.g. 5 becomes 5L, and
                    // Double for any Float.
                    when (value) {
                        is JSONObject, is JSONArray -> {
                            // The nested value is stored as text, e.g. {"a":{"b":1}} maps "a" to
                            // "{\"b\":1}".
                            result[it] = value.toString()
                        }
                        is Int -> result[it] = value.toLong()
                        is Byte -> result[it] = value.toLong()
                        is Short -> result[it] = value.toLong()
                        is Float -> result[it] = value.toDouble()
                        else -> result[it] = value
                    }
                }
            }
            return result
        } catch (e: Exception) {
            Logger.log(UnityPlayBridge.TAG, "toMap error: ", e, this)
        }
    }
    return mapOf<String, Any>()
}

@Keep
internal fun Map<String, Any?>?.toUnityJson(sourceObj: JSONObject?): JSONObject {
    // A supplied sourceObj is written into and returned, so the caller's object is changed in
    // place.
    val result = sourceObj ?: JSONObject()
    if (this != null) {
        try {
            for ((key, value) in this) {
                when (value) {
                    is JSONObject, is JSONArray -> {
                        result.put(key, value.toString())
                    }
                    is List<*> -> {
                        val array = JSONArray().apply {
                            value.forEach { put(it) }
                        }
                        result.put(key, array)
                    }
                    is Array<*> -> {
                        val array = JSONArray().apply {
                            value.forEach { put(it) }
                        }
                        result.put(key, array)
                    }
                    else -> {
                        // On Android, putting a null value removes the key instead of storing it.
                        result.put(key, value)
                    }
                }
            }
            return result
        } catch (e: Exception) {
            Logger.log(UnityPlayBridge.TAG, "map to json error: ", e, this)
        }
    }
    // After an exception, the entries put before the failure remain in the returned object.
    return result
}

@Keep
internal fun Map<String, Any?>?.toUnityJsonString(sourceObj: JSONObject?): String {
    // A null receiver yields "{}" even if sourceObj already has content.
    if (this != null) {
        try {
            return toUnityJson(sourceObj).toString()
        } catch (e: Exception) {
            Logger.log(UnityPlayBridge.TAG, "toJSON error: ", e, this)
        }
    }
    return JSONObject().toString()
}

@Keep
internal fun String?.toUnityMap(): Map<String, Any> {
    // Parsing goes through toUnityJson, so malformed text also ends in an empty map.
    if (this == null || this.isEmpty()) return mapOf()
    try {
        return toUnityJson().toUnityMap()
    } catch (e: Exception) {
        Logger.log(UnityPlayBridge.TAG, "toMap error", e, this)
    }
    return mapOf<String, Any>()
}
