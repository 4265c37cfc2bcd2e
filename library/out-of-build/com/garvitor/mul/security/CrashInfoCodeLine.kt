package com.garvitor.mul.security

import androidx.annotation.Keep

/**
 * 崩溃栈信息
 */
@Keep
data class CrashInfoCodeLine(
    var declaringClass: String, var methodName: String, var fileName: String
)
