/*
 * Collects begin and end marks for the engine, game and cleanup stages, together with frame-rate
 * figures for a run, and turns them into a JSON string. It adds bind times when a SubprocessStat
 * is attached.
 */
package com.garvitor.unity3d.pref

import androidx.annotation.Keep
import org.json.JSONObject

@Keep
data class GamePrefStatisticEntity(
        var engineBegin: Long = 0,
        var engineEnd: Long = 0,
        var gameBegin: Long = 0,
        var gameEnd: Long = 0,
        var cleanupBegin: Long = 0,
        var cleanupEnd: Long = 0,
        var averageFps: Int = 0,
        var minFps: Int = 0,
        var caton: Int = 0,
        var lowFpsDuration: Long = 0) {

    /**
     * Declared in the class body, so it is left out of equals, hashCode, toString and copy. Every
     * getJsonString call writes into this one object.
     */
    val mJsonObject = JSONObject()

    /**
     * Set only for a game run in a game service.
     */
    var subProcessStat: SubprocessStat? = null

    /**
     * Puts each field under its key, renaming lowFpsDuration to "caton_time" and averageFps to
     * "frame_rate". It adds bindBegin and bindEnd only while subProcessStat is non-null. Any
     * exception makes it return null instead of a string.
     */
    fun getJsonString(): String? {
        return try {
            mJsonObject.put("engineBegin", engineBegin)
            mJsonObject.put("engineEnd", engineEnd)
            mJsonObject.put("gameBegin", gameBegin)
            mJsonObject.put("gameEnd", gameEnd)
            mJsonObject.put("cleanupBegin", cleanupBegin)
            mJsonObject.put("cleanupEnd", cleanupEnd)
            mJsonObject.put("minFps", minFps)
            mJsonObject.put("caton", caton)
            mJsonObject.put("caton_time", lowFpsDuration)
            mJsonObject.put("frame_rate", averageFps)
            subProcessStat?.let {
                mJsonObject.put("bindBegin", it.bindBegin)
                mJsonObject.put("bindEnd", it.bindEnd)
            }
            mJsonObject.toString()
        } catch (e: Exception) {
            null
        }
    }
}
