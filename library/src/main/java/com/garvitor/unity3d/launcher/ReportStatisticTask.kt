/*
 * Forwards a statistic key and value to the launcher's callback, replacing either null with an
 * empty string.
 */
package com.garvitor.unity3d.launcher

class ReportStatisticTask(
    private val launcher: UnityMainProcessLauncher,
    private val key: String?,
    private val value: String?
) : () -> Unit {

    override fun invoke() {
        val statisticKey = key ?: ""
        val statisticValue = value ?: ""
        launcher.getCallback()?.onReportStatistic(statisticKey, statisticValue)
    }
}
