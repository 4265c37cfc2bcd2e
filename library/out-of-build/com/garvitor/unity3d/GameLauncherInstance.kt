/*
 * Builds launcher instances and passes a logger through to UnityLauncherManager.
 */
package com.garvitor.unity3d

import androidx.annotation.Keep

@Keep
object GameLauncherInstance {

    /**
     * 创建单个实例
     */
    fun create(useGameProcess: Boolean): IGameLauncher {
        // Calls a constructor each time, so every call returns a new launcher.
        return if (useGameProcess) UnityMainProcessLauncher() else UnityGameLauncher()
    }

    /**
     * set the log print util
     */
    fun setLogger(logger: UnityLauncherManager.ILogger) {
        UnityLauncherManager.setLogger(logger)
    }
}
