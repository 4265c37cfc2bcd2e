/*
 * Adapts GameStageObserver stage callbacks to an ILauncherStageListener, and every stage value
 * other than BaseGameLauncher.GameStage.DESTROY is dropped without effect.
 */
package com.garvitor.unity3d.launcher

import com.garvitor.sepservice.service.ILauncherStageListener
import com.garvitor.unity3d.GameStageObserver

/** Launcher 进入 DESTROY 阶段时回调 ILauncherStageListener.onDestroy */
class LauncherStageObserver(private val listener: ILauncherStageListener) : GameStageObserver {
    override fun onStageChange(stage: Int) {
        if (stage == BaseGameLauncher.GameStage.DESTROY) {
            listener.onDestroy()
        }
    }
}
