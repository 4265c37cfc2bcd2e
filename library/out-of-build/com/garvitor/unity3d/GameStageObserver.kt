package com.garvitor.unity3d

/**
 * Observer for game stage changes.
 */
interface GameStageObserver {
    /**
     * Called with the new stage as an Int, such as BaseGameLauncher.GameStage.DESTROY.
     */
    fun onStageChange(stage: Int)
}
