/*
 * Three states, idle, running and stopped, each a singleton object.
 */
package app.process.bridge

sealed class ProcessState {

    object IdleState : ProcessState()

    object RunningState : ProcessState()

    object StoppedState : ProcessState()
}
