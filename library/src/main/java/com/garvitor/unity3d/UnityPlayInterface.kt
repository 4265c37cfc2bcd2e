/*
 * Each script message arrives whole, as one string, through CallScript.
 */
package com.garvitor.unity3d

import androidx.annotation.Keep

/**
 * Receives the script messages in place of UnitySendMessage once set through
 * UnityPlayBridge.setInterface.
 */
@Keep
interface UnityPlayInterface {
    fun CallScript(message: String)
}
