/*
 * Tracks one service's class, atomic reference count, active flag and volatile state; isIdle means
 * the state is ProcessState.IdleState.
 */
package app.process.bridge

import java.util.concurrent.atomic.AtomicInteger

class ServiceSlot(
    val serviceId: Int,
    val serviceClazz: Class<*>
) {
    val refCount = AtomicInteger(0)
    var active = true

    @Volatile
    var state: ProcessState = ProcessState.IdleState

    val isIdle: Boolean
        get() = state == ProcessState.IdleState
}
