package com.garvitor.mul.security

import androidx.annotation.Keep

/**
 * 崩溃防护项
 * @param stackIndex 崩溃栈信息的索引
 * @param codeLine 崩溃栈信息
 * @param errorMessage 崩溃信息
 */
@Keep
data class GameCrashProtectItem(
    val stackIndex: Int, val codeLine: CrashInfoCodeLine, val errorMessage: String? = null
)
