/*
 * Sealed set of three singleton states a process moves between.
 */
package app.unity.process

sealed class ProcessState {
    object InitialState : ProcessState()
    object RunningState : ProcessState()
    object FinishedState : ProcessState()
}
