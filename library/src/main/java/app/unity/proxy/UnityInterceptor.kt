/*
 * Decides, by event name, whether the delegating callback treats a launcher event as intercepted
 * (true) or lets it pass (false). Start and init success events call startGame with the stored
 * params when a game proxy exists. Failure events record a reconnect statistic tagged with the
 * from value and report a game service crash. Each decision reads the launcher's stage value
 * afresh, so the same event can be handled differently as the stage changes.
 */
package app.unity.proxy

import android.util.Log
import app.metrics.FrameStats
import app.unity.launcher.DelegatingCallback
import com.garvitor.unity3d.launcher.UnityMainProcessLauncher

class UnityInterceptor(
    private val launcher: UnityMainProcessLauncher,
    private val params: Map<String, Any?>,
    private val from: Int
) : DelegatingCallback.EventInterceptor {

    override fun shouldIntercept(event: String): Boolean {
        launcher.log(Log.ERROR, "onInterceptor name: $event")
        return when (event) {
            "onStartSuccess" -> {
                // At stage 16 the event passes through. At any other stage it is consumed even
                // when no proxy exists, in which case startGame is simply skipped.
                if (launcher.stage.get() == 16) {
                    false
                } else {
                    val proxy = launcher.gameProxy
                    if (proxy == null) {
                        true
                    } else {
                        proxy.startGame(params)
                        true
                    }
                }
            }

            "onReady" -> {
                launcher.statIfReConnect(from, 0)
                launcher.perfStatistic?.frameStats = FrameStats()
                // Drops the process listener's reference to this interceptor once onReady arrives,
                // after the stat and frame-stats reset.
                launcher.processListener.interceptor = null
                launcher.log(Log.ERROR, "restart success")
                launcher.stage.get() != 16
            }

            "onStartFailure" -> {
                launcher.statIfReConnect(
                    from,
                    64
                )
                // The reconnect stat is recorded before this check, so it is counted even when the
                // event passes through.
                if (launcher.stage.get() == 16) {
                    false
                } else {
                    launcher.onGameServiceCrash(from)
                    true
                }
            }

            "onInitSuccess" -> {
                // Same flow as onStartSuccess, but the pass-through stage here is 2 rather than
                // 16.
                if (launcher.stage.get() == 2) {
                    false
                } else {
                    val proxy = launcher.gameProxy
                    if (proxy == null) {
                        true
                    } else {
                        proxy.startGame(params)
                        true
                    }
                }
            }

            "onInitFailure" -> {
                launcher.statIfReConnect(
                    from,
                    8
                )
                if (launcher.stage.get() == 2) {
                    false
                } else {
                    launcher.onGameServiceCrash(from)
                    true
                }
            }

            else -> {
                // Unrecognised event names are never intercepted.
                false
            }
        }
    }
}
