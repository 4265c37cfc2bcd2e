/*
 * Declares yes-or-no decisions for a per-game process pool: recycle given a use count, start a new
 * process, or recycle after an exception whose location, message and content may be null.
 */
package com.garvitor.unity3d.mul.service

interface GameProcessPoolStrategy {

    fun needRecycleProcess(gameId: String, useCount: Int): Boolean

    fun needStartNewProcess(gameId: String): Boolean

    fun needRecycleWhenGetException(
        type: Int,
        location: String?,
        message: String?,
        content: String?
    ): Boolean

}
