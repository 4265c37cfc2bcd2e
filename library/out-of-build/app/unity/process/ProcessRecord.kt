/*
 * Holds one instance's id and service class, an atomic reference count, an active flag and a
 * volatile ProcessState.
 */
package app.unity.process

import java.util.concurrent.atomic.AtomicInteger

class ProcessRecord(val instanceId: Int, val serviceClazz: Class<*>) {

    val refCount: AtomicInteger = AtomicInteger(0)
    var active: Boolean = true

    @Volatile
    var state: ProcessState = ProcessState.InitialState
}
