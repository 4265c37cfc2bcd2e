/*
 * Holds the shared constants for the launcher: function ids, the statistics event id, HTTP method
 * codes with a name-to-code lookup, error codes and reasons, and configuration key names. Many
 * codes are built by adding to earlier constants, so changing a base value moves every code
 * derived from it. toHttpMethodCode maps a name onto the HTTP codes and falls back to
 * GAME_EXIT_UNKNOWN.
 */
package com.garvitor.unity3d

import androidx.annotation.Keep

@Keep
object GameConstants {
    const val FUNCTION_ID = "function_id"
    const val FUNCTION_SP_RESTART = "sp_restart"
    const val FUNCTION_PERF_STAT = "perf_stat"

    /**
     * FpsStatistics.postReport passes this id as the first argument of its result callback, with
     * the JSON report as the second.
     */
    const val STAT_PREF_EVENT_ID = "20027425"

    /**
     * The codes are chained: GET 0, POST 1, PUT 2, DELETE 3, PATCH 4.
     */
    const val HTTP_METHOD_GET = 0
    const val HTTP_METHOD_POST = HTTP_METHOD_GET + 1
    const val HTTP_METHOD_PUT = HTTP_METHOD_POST + 1
    const val HTTP_METHOD_DELETE = HTTP_METHOD_PUT + 1
    const val HTTP_METHOD_PATCH = HTTP_METHOD_DELETE + 1

    /**
     * Any name outside the five returns GAME_EXIT_UNKNOWN, which is -1. Matching ignores case.
     */
    fun toHttpMethodCode(method: String): Int = method
        .uppercase()
        .let {
            // For example, "patch" becomes "PATCH" and gives 4, while "HEAD" reaches else and
            // gives -1.
            when (it) {
                "GET" -> HTTP_METHOD_GET
                "POST" -> HTTP_METHOD_POST
                "PUT" -> HTTP_METHOD_PUT
                "DELETE" -> HTTP_METHOD_DELETE
                "PATCH" -> HTTP_METHOD_PATCH
                else -> GAME_EXIT_UNKNOWN
            }
        }


    /**
     * ERROR_ACTIVITY_NULL and ERROR_VIEW_DETACH both have the value 1.
     */
    const val ERROR_ACTIVITY_NULL = 1
    const val GAME_EXIT_UNKNOWN = -1
    const val ERROR_VIEW_DETACH = 1
    const val ERROR_NOT_INITIALIZED = 3
    const val ERROR_GAME_PROCESS_CRASH = 101
    const val ERROR_GAME_PROCESS_DISCONNECT = 102
    /**
     * ERROR_CREATE_APPLICATION is derived from this value, so changing it also moves the
     * first-package codes.
     */
    const val ERROR_GAME_PROCESS_TRANSFER = 103

    /**
     * Gives AOT_INIT 6, AOT_MISS 14 and AOT_LOAD 15.
     */
    const val ERROR_AOT_INIT = ERROR_NOT_INITIALIZED + 3
    const val ERROR_AOT_MISS = ERROR_AOT_INIT + 8
    const val ERROR_AOT_LOAD = ERROR_AOT_INIT + 9

    /**
     * Gives CREATE_APPLICATION 1004, FIRST_PACKAGE_ERROR 1007 and FIRST_PACKAGE_MISS 1008.
     */
    const val ERROR_CREATE_APPLICATION = ERROR_GAME_PROCESS_TRANSFER + 901
    const val ERROR_FIRST_PACKAGE_ERROR = ERROR_CREATE_APPLICATION + 3
    const val ERROR_FIRST_PACKAGE_MISS = ERROR_FIRST_PACKAGE_ERROR + 1
    /**
     * This is the base of the license codes, which fill 997 to 999.
     */
    const val ERROR_LICENSE_NULL = 997
    /**
     * Gives LICENSE_FAIL 999 and LICENSE_NET 998.
     */
    const val ERROR_LICENSE_FAIL = ERROR_LICENSE_NULL + 2
    const val ERROR_LICENSE_NET = ERROR_LICENSE_FAIL - 1

    const val ERROR_NOT_INIT_REASON = "game not init"
    const val ERROR_VIEW_DETACH_REASON = "game view detach"
    const val ERROR_LICENSE_NULL_REASON = "鉴权信息为空，请检查是否有初始化配置"
    const val ERROR_GAME_SERVICE_CRASH_REASON = "Game Service Crash"
    const val ERROR_GAME_PROCESS_TRANSFER_REASON = "Game Process transfer error"

    /**
     * These values are the literal key strings, so changing one changes the key that is looked up.
     */
    const val CONF_KEY_NAME = "gameName"
    const val CONF_KEY_USE_TEXTURE = "useTextureView"
    internal const val CONF_KEY_TRANSPARENT = "transparentGLSurfaceView"
    /**
     * These two keys are internal, so only this module can refer to them.
     */
    internal const val CONF_KEY_PREF_STATISTIC = "prefStatisticEnable"
    const val CONF_KEY_SV_ORDERZ_TOP = "svZOrderOnTop"
    const val CONF_KEY_SV_ORDERZ_OVERLAY = "svZOrderOverlay"
    const val CONF_KEY_PATH = "gamePath"
    const val CONF_KEY_URL = "gameUrl"
    const val CONF_KEY_LANGUAGE = "language"
    const val CONF_KEY_PKGLIST = "pkgList"
    const val CONF_KEY_MIN_LOG_LEVEL = "logLevel"
    const val CONF_KEY_SHARED_WRITE_PATH = "sharedWritableDir"
    const val CONF_KEY_GAME_CACHE_DIR = "gameCacheDir"
    const val CONF_KEY_GAME_WRITABLE_PATH = "gameWritablePath"
    const val CONF_KEY_LICENSE_APP = "licenseAppId"
    const val CONF_KEY_LICENSE_TOKEN = "licenseToken"
    /**
     * Unlike the other keys, this one is in snake_case, and lookups must use that exact form.
     */
    const val CONF_KEY_AUTO_RESTART_SERVICE_WHEN_DISCONNECT = "auto_restart"
}
