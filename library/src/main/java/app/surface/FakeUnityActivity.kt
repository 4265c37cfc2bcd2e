/*
 * Builds an Activity around an existing ContextWrapper so code that needs an Activity can run
 * against that context. Construction attaches the wrapper as base context, sets an empty Intent,
 * and uses reflection to point mApplication at the wrapper's application. Component name,
 * application, system services and the window come from the wrapper or from a FakeWindow.
 */
package app.surface

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.view.Window
import app.unity.launcher.LauncherLog
import com.unity3d.player.RefUtils

class FakeUnityActivity(private val contextWrapper: ContextWrapper) : Activity() {
    private val window = FakeWindow(contextWrapper)

    init {
        // Without a base context, inherited Context calls would find none to delegate to.
        super.attachBaseContext(contextWrapper)
        // getIntent now returns an empty Intent instead of null.
        setIntent(Intent())

        hookApplication()
    }

    override fun getLocalClassName(): String {
        return try {
            super.getLocalClassName()
        } catch (ignore: Throwable) {
            // The inherited lookup can throw here because this activity is built directly rather
            // than through the usual attach path, so it falls back to the full class name.
            this.javaClass.name
        }
    }

    override fun getComponentName(): ComponentName {
        return ComponentName(contextWrapper.packageName, FakeUnityActivity::class.java.name)
    }

    override fun getApplicationContext(): Context {
        return contextWrapper.applicationContext
    }

    override fun getApplicationInfo(): ApplicationInfo {
        return contextWrapper.applicationInfo
    }

    override fun getWindow(): Window {
        return window
    }

    override fun getSystemService(name: String): Any? {
        return contextWrapper.getSystemService(name)
    }

    override fun onDestroy() {
        super.onDestroy()
        LauncherLog.logDebug("FakeUnityActivity", "onDestroy")
    }

    private fun hookApplication() {
        try {
            // Setting the private field makes getApplication return the wrapper's application; a
            // reflection failure or a failed cast is only logged and leaves the field unset.
            val applicationField = RefUtils.getField(Activity::class.java, "mApplication")
            applicationField.isAccessible = true
            applicationField[this] = contextWrapper.applicationContext as Application
        } catch (e: Throwable) {
            LauncherLog.logErrorWithCause("GameAct", "ref error", e)
        }
    }
}
