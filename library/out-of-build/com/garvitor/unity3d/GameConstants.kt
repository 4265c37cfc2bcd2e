/*
 * Holds the integer HTTP method codes with a case-insensitive lookup from method names, integer
 * error codes, a few fixed reason strings and the string keys of the outside configuration items.
 * All members are compile-time constants except the lookup function.
 */
package com.garvitor.unity3d

import androidx.annotation.Keep

@Keep
object GameConstants {
    /**
     * The five method codes run without gaps from 0 to 4, so any value outside that range, such as
     * the -1 that toHttpMethodCode returns, marks an unknown method.
     */
    const val HTTP_METHOD_GET = 0
    const val HTTP_METHOD_POST = 1
    const val HTTP_METHOD_PUT = 2
    const val HTTP_METHOD_DELETE = 3
    const val HTTP_METHOD_PATCH = 4

    /**
     * Upper-cases the name before matching, so "post" and "Post" both give 1, while a name such as
     * "HEAD" falls to the else branch and gives -1.
     */
    fun toHttpMethodCode(method: String): Int {
        return when (method.toUpperCase()) {
            "GET" -> HTTP_METHOD_GET
            "POST" -> HTTP_METHOD_POST
            "PUT" -> HTTP_METHOD_PUT
            "DELETE" -> HTTP_METHOD_DELETE
            "PATCH" -> HTTP_METHOD_PATCH
            else -> -1
        }
    }

    // 错误码
    const val ERROR_ACTIVITY_NULL = 1

    const val GAME_EXIT_UNKNOWN = -1

    const val ERROR_VIEW_DETACH = 1

    const val ERROR_NOT_INITIALIZED = 3

    const val ERROR_GAME_PROCESS_CRASH = 4

    const val ERROR_AOT_INIT = 6

    const val ERROR_AOT_MISS = 14

    // AOT加载过程中的失败
    const val ERROR_AOT_LOAD = 15

    const val ERROR_CREATE_APPLICATION = 1004

    const val ERROR_FIRST_PACKAGE_ERROR = 1007

    const val ERROR_FIRST_PACKAGE_MISS = 1008

    const val ERROR_LICENSE_NULL = 997

    const val ERROR_LICENSE_FAIL = 999

    const val ERROR_LICENSE_NET = 998
    // end 错误码

    const val ERROR_NOT_INIT_REASON = "game not init"

    /**
     * Fixed reason text that can go with ERROR_VIEW_DETACH in the failure callbacks that take a
     * reason string.
     */
    const val ERROR_VIEW_DETACH_REASON = "game view detach"

    const val ERROR_LICENSE_NULL_REASON = "鉴权信息为空，请检查是否有初始化配置"

    // 下面是可由外界传入的配置项
    const val CONF_KEY_NAME = "gameName"

    const val CONF_KEY_USE_TEXTURE = "useTextureView"

    const val CONF_KEY_TRANSPARENT = "transparentGLSurfaceView"

    const val CONF_KEY_PREF_STATISTIC = "prefStatisticEnable"

    // game path
    const val CONF_KEY_PATH = "gamePath"

    // game url
    const val CONF_KEY_URL = "gameUrl"

    const val CONF_KEY_LANGUAGE = "language"

    const val CONF_KEY_PKGLIST = "pkgList"

    const val CONF_KEY_MIN_LOG_LEVEL = "logLevel"

    // 可写的共享路径
    const val CONF_KEY_SHARED_WRITE_PATH = "sharedWritableDir"

    const val CONF_KEY_GAME_CACHE_DIR = "gameCacheDir"

    // 游戏的可写文件路径
    const val CONF_KEY_GAME_WRITABLE_PATH = "gameWritablePath"

    const val CONF_KEY_LICENSE_APP = "licenseAppId"

    const val CONF_KEY_LICENSE_TOKEN = "licenseToken"
}
