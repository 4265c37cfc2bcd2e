/*
 * Checks that UnityResourceChecker restores missing il2cpp files under the app's external files
 * directory from assets, and that UnityLauncherManager.preload picks a native library path. The
 * target list is global state set by updateTarget, so a test that changes it restores the defaults
 * afterwards.
 */
package com.garvitor.unity3d

import android.content.ContextWrapper
import android.content.res.Resources
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NativeAndResourceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val root = File(app.getExternalFilesDir(null), "il2cpp")
    private val defaults = listOf(
        "Metadata/global-metadata.dat", "Resources/mscorlib.dll-resources.dat",
        "Resources/Newtonsoft.Json.dll-resources.dat", "Resources/System.Data.dll-resources.dat"
    )

    @Test
    fun checkerCopiesMissingIl2cppFilesFromAssets() {
        root.deleteRecursively()
        // With no il2cpp directory at all, checkResourceFix reports false.
        assertFalse(UnityResourceChecker.checkResourceFix(app))
        (defaults - defaults[1]).forEach { File(root, it).apply { parentFile!!.mkdirs() }.writeText("x") }
        assertTrue(UnityResourceChecker.checkResourceFix(app))
        // The copied file holds the asset's content "m", not the placeholder "x".
        assertEquals("m", File(root, defaults[1]).readText())
        val answers = LinkedBlockingQueue<Boolean>()
        // The answer comes through a callback, so poll waits up to five seconds for it.
        UnityResourceChecker.checkResourceComplete(app) { answers.add(it) }
        assertEquals(false, answers.poll(5, TimeUnit.SECONDS))
        // A null context answers false at once, so poll needs no wait.
        UnityResourceChecker.checkResourceComplete(null) { answers.add(it) }
        assertEquals(false, answers.poll())
    }

    @Test
    fun updatedTargetWhoseAssetIsMissingIsSkippedAndLaterTargetsAreCopied() {
        root.deleteRecursively()
        root.mkdirs()
        // A target whose asset does not exist copies nothing and gives false. Listed before a real
        // asset, it is skipped and the next target is still copied.
        UnityResourceChecker.updateTarget(listOf("Resources/none.dat"))
        try {
            assertFalse(UnityResourceChecker.checkResourceFix(app))
            UnityResourceChecker.updateTarget(listOf("Resources/none.dat", defaults[1]))
            assertTrue(UnityResourceChecker.checkResourceFix(app))
            assertFalse(File(root, "Resources/none.dat").exists())
            assertEquals("m", File(root, defaults[1]).readText())
        } finally {
            UnityResourceChecker.updateTarget(defaults)
        }
    }

    @Test
    fun preloadLoadsNativeFromShadowAssetOrNativeLibraryDir() {
        app.applicationInfo.nativeLibraryDir = "/data/app/lib"
        // With the app's own assets the path named by an asset is loaded; with the system assets
        // preload falls back to nativeLibraryDir.
        UnityLauncherManager.preload(app)
        assertEquals("/data/shadow/lib", UnityPlayer.loadedPath)
        UnityLauncherManager.preload(object : ContextWrapper(app) {
            override fun getAssets() = Resources.getSystem().assets
        })
        assertEquals("/data/app/lib", UnityPlayer.loadedPath)
    }
}
