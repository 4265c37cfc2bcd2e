/*
 * Holds the declaring class, method and file name of one stack frame.
 */
package com.garvitor.unity3d.mul.security

import androidx.annotation.Keep

@Keep
data class CrashInfoCodeLine(
    var declaringClass: String,
    var methodName: String,
    var fileName: String,
)
