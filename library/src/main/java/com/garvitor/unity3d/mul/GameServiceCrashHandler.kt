/*
 * Holds one process-wide crash-protection config provider in a singleton; setCrashProtectConfig
 * and the public var both replace it, and it starts null.
 */
package com.garvitor.unity3d.mul

import androidx.annotation.Keep

/**
 * Unity 游戏进程的崩溃保护配置持有者
 */
@Keep
object GameServiceCrashHandler {

    fun setCrashProtectConfig(provider: IGameCrashProtectConfigProvider) {
        crashProtectConfigProvider = provider
    }

    var crashProtectConfigProvider: IGameCrashProtectConfigProvider? = null

    @Keep
    interface IGameCrashProtectConfigProvider {
        fun getConfig(): String?
    }
}
