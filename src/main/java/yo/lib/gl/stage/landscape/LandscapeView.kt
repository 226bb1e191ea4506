/*
 * Holds a landscape on a stage with its view info, and can build a task that downloads one of the
 * view's files. The task fixes its URL from the landscape's id and its target from the local
 * folder when it is built, then fetches over HTTP when it runs. dispose drops the landscape, so
 * the view no longer holds it.
 */
package yo.lib.gl.stage.landscape

import app.core.stage.PixiStage
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import rs.lib.mp.RsError
import rs.lib.mp.task.RunnableTask
import rs.lib.mp.task.Task

/** A view of a landscape on a stage, whose renderer draws it. */
open class LandscapeView(landscape: Landscape, val yostage: PixiStage, val info: LandscapeViewInfo) {
    /** The landscape the view shows; null once the view is disposed. */
    var landscape: Landscape? = landscape
        private set

    var name: String? = null

    /** Pixels per unit of the landscape's vector art. */
    var vectorScale = 1f

    /** True while the view is shown on its stage; whoever shows it sets it. */
    var isAttached = false

    var isDisposed = false
        private set

    open fun dispose() {
        isDisposed = true
        landscape = null
    }

    /**
     * A task that downloads a file of the landscape from its base URL, the landscape's id, into its
     * local folder; a file the server does not have fails the task. A view with an id fetches its
     * own file, "<id>_<fileName>".
     */
    fun createFileDownloadTask(name: String): Task {
        val fileName = info.fileName(name)
        val landscapeInfo = info.landscapeInfo
        // A trailing slash on the id is dropped, so both forms give one URL. A view with id "v1"
        // asks for "v1_photo.jpg" under it.
        val url = URL(landscapeInfo.id.trimEnd('/') + "/" + fileName)
        // Checked when the task is built: a landscape without localPath throws here, not when the
        // task runs.
        val file = File(checkNotNull(landscapeInfo.localPath) { "localPath missing, $landscapeInfo" }, fileName)
        val task = object : RunnableTask() {
            override fun doRun() {
                try {
                    val connection = url.openConnection() as HttpURLConnection
                    try {
                        // Any status other than 200 fails the task before anything is written.
                        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                            errorFinish(RsError("error", "download failed, HTTP ${connection.responseCode}, url=$url"))
                            return
                        }
                        // Creates the local folder on the first download.
                        file.parentFile?.mkdirs()
                        connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                    } finally {
                        // The connection is closed whether the copy succeeds or throws.
                        connection.disconnect()
                    }
                } catch (e: IOException) {
                    // A failed read or write removes the partial file, so a half-written file is
                    // not later read as complete.
                    file.delete()
                    errorFinish(RsError("error", "download failed, $e, url=$url"))
                }
            }
        }
        task.name = "download $url"
        return task
    }
}
