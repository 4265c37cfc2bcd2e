/*
 * Entry point kept by @Keep. create returns UnityMainProcessLauncher when useGameProcess is true
 * and UnityGameLauncher otherwise, and setLogger passes the logger to UnityLauncherManager.
 */
package com.garvitor.unity3d

import androidx.annotation.Keep
import com.garvitor.unity3d.launcher.AbsUnityGameLauncher
import com.garvitor.unity3d.launcher.UnityGameLauncher
import com.garvitor.unity3d.launcher.UnityMainProcessLauncher

@Keep
object GameLauncherInstance {
    fun create(useGameProcess: Boolean): IGameLauncher = if (useGameProcess) {
        UnityMainProcessLauncher()
    } else {
        UnityGameLauncher()
    }

    fun setLogger(logger: UnityLauncherManager.ILogger) {
        UnityLauncherManager.setLogger(logger)
    }

}
