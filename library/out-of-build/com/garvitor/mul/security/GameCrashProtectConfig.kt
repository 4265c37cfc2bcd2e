package com.garvitor.mul.security

import androidx.annotation.Keep

/**
 * 游戏崩溃防护配置
 */
@Keep
data class GameCrashProtectConfig(
    val items: List<GameCrashProtectItem>? = null,
    val onlyProtectMainThread: Boolean = false
)
