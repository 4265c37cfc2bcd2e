/*
 * Pairs a stack index and code line with an optional error message, null by default.
 */
package com.garvitor.unity3d.mul.security

import androidx.annotation.Keep

@Keep
data class GameCrashProtectItem(
    val stackIndex: Int,
    val codeLine: CrashInfoCodeLine,
    val errorMessage: String? = null,
)
