/*
 * Pairs a string tag and a replaceable flag with a runnable action.
 */
package app.gameprocess.pool

/**
 * Only action can be reassigned or set to null; data-class equality and hashCode compare all three
 * fields, including action.
 */
data class ServiceWaitingTask(val tag: String, val replaceable: Boolean, var action: Runnable?)
