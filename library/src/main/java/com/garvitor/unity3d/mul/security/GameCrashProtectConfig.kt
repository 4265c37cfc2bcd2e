/*
 * Bundles crash-protection items, null by default, with a main-thread-only protection flag.
 */
package com.garvitor.unity3d.mul.security

import androidx.annotation.Keep

@Keep
data class GameCrashProtectConfig(
    val items: List<GameCrashProtectItem>? = null,
    val onlyProtectMainThread: Boolean = false,
)
