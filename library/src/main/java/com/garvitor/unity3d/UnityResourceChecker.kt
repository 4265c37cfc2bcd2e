/*
 * Checks that a list of relative paths exists under an il2cpp folder in the app's files directory.
 * Any missing file is copied from the APK assets under bin/Data/Managed. updateTarget replaces the
 * list, checkResourceFix does the check and copy, and checkResourceComplete runs that check
 * through MainDispatcher.postToWorker and passes the result to a callback. Nothing is repaired
 * when the il2cpp folder itself is absent.
 */
package com.garvitor.unity3d

import android.content.Context
import androidx.annotation.Keep
import app.unity.launcher.LauncherLog
import app.unity.launcher.MainDispatcher
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.jvm.JvmStatic

/**
 * 用于检测与独立修复必要的辅助资源文件。
 */
@Keep
object UnityResourceChecker {
    private const val TAG = "UnityResourceChecker"

    /**
     * Each entry is used as a path both under getRoot and under the asset folder in repairFile.
     */
    private var mTarget: Array<String> = arrayOf(
        "Metadata/global-metadata.dat",
        "Resources/mscorlib.dll-resources.dat",
        "Resources/Newtonsoft.Json.dll-resources.dat",
        "Resources/System.Data.dll-resources.dat"
    )

    /**
     * 更新目标列表
     */
    @JvmStatic
    fun updateTarget(files: List<String>) {
        // The list is replaced, not merged. An empty list makes checkResourceFix return false.
        mTarget = files.toTypedArray()
    }

    private fun getRoot(context: Context): File {
        // getExternalFilesDir can return null, for example when external storage is unavailable.
        // In that case internal filesDir is used.
        return File(context.getExternalFilesDir(null) ?: context.filesDir, "il2cpp")
    }

    /**
     * 检测文件存在，有缺失则补充文件并返回true
     */
    @JvmStatic
    fun checkResourceFix(context: Context): Boolean {
        var repaired = false
        try {
            val root = getRoot(context)
            LauncherLog.logInfo(TAG, "checkResourceExist begin root: $root")
            // The folder is not created here, so missing files are only restored inside an
            // existing il2cpp folder.
            if (!root.exists()) {
                return false
            }
            for (target in mTarget) {
                val targetFile = File(root, target)
                if (!targetFile.exists()) {
                    // Only a repair that succeeds counts. One that throws is logged, and later
                    // targets are still checked.
                    try {
                        repairFile(context, target)
                        repaired = true
                    } catch (e: Exception) {
                        LauncherLog.logErrorWithCause(TAG, "repair $target fail", e)
                    }
                }
            }
        } catch (e: Exception) {
            LauncherLog.logErrorWithCause(TAG, "checkResourceFix fail", e)
        }
        // True only when at least one missing target was copied without an exception.
        return repaired
    }

    /**
     * 在工作线程中执行校验，结果以回调形式给出。
     * @param callback 是否补充了缺失文件，context为空时为false
     */
    @JvmStatic
    fun checkResourceComplete(context: Context?, callback: (Boolean) -> Unit) {
        if (null == context) {
            // With a null context, the callback runs at once on the caller's thread instead of
            // through postToWorker.
            return callback.invoke(false)
        }
        MainDispatcher.postToWorker {
            callback.invoke(checkResourceFix(context))
        }
    }

    /**
     * 仅用于回退本地资源使用，异常不处理。
     */
    private fun repairFile(context: Context, target: String) {
        val assetDir = "bin/Data/Managed"
        val root = getRoot(context)
        var os: FileOutputStream? = null
        var input: InputStream? = null
        try {
            // The asset is opened first, so a missing asset throws before any existing target file
            // is deleted.
            input = context.assets.open("$assetDir${File.separator}$target")
            val targetFile = File(root, target)
            LauncherLog.logInfo(TAG, "repair target: $targetFile, asset: $target")
            if (targetFile.exists()) {
                targetFile.delete()
            }
            val dir = targetFile.parentFile
            if (dir != null && !dir.exists()) {
                dir.mkdirs()
            }
            targetFile.createNewFile()
            os = FileOutputStream(targetFile)
            val buffer = ByteArray(2014)
            var length: Int
            // read returns -1 at end of stream, which ends the loop. A read of 0 bytes writes
            // nothing and loops again.
            while (true) {
                length = input.read(buffer)
                if (length > 0) {
                    os.write(buffer, 0, length)
                }
                if (length == -1) {
                    break
                }
            }
        } finally {
            // Both streams are closed even on failure. The exception still propagates to
            // checkResourceFix, which logs it.
            os?.close()
            input?.close()
        }
    }
}
