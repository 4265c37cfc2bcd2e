/*
 * Stores wall-clock milliseconds at bind start and at bind result; each stays 0 until its own
 * method runs.
 */
package com.garvitor.unity3d.pref

/**
 * Bind timing of the game service that runs launcher instanceId, reported with the perf
 * statistics.
 */
class SubprocessStat(val instanceId: Int) {
    var bindBegin: Long = 0
        private set
    var bindEnd: Long = 0
        private set

    fun onBindStart() {
        bindBegin = System.currentTimeMillis()
    }

    fun onRecBindResult() {
        bindEnd = System.currentTimeMillis()
    }
}
