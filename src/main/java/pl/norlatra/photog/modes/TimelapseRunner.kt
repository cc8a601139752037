package pl.norlatra.photog.modes

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.util.concurrent.Executors
import pl.norlatra.photog.camera.CameraController
import pl.norlatra.photog.storage.MediaSaver

/**
 * Captures JPEG frames at a fixed interval into cache, then encodes them into
 * one MP4 and saves it to MediaStore on [stop]. Frames stay as files in the
 * cache until assembly, which runs on a single-thread executor.
 */
class TimelapseRunner(
    private val context: Context,
    private val controller: CameraController,
    private val intervalMs: Long,
    private val onFinished: (Uri?) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val encodeExecutor = Executors.newSingleThreadExecutor()
    /**
     * Wipes frames left by an earlier run, so assembly only ever sees this session's files.
     */
    private val dir = File(context.cacheDir, "timelapse").apply {
        deleteRecursively()
        mkdirs()
    }

    var running = false
        private set
    var frameCount = 0
        private set

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            // Five-digit padding makes the name sort in stop() match capture order up to f99999; a
            // sixth digit would sort out of order.
            val file = File(dir, "f%05d.jpg".format(frameCount))
            frameCount++
            controller.capturePhoto(file)
            // Re-posts itself; stop() clears running and removes the pending post, so no tick
            // fires after stop.
            handler.postDelayed(this, intervalMs)
        }
    }

    fun start() {
        if (running) return
        running = true
        frameCount = 0
        handler.post(tick)
    }

    fun stop() {
        if (!running) return
        running = false
        handler.removeCallbacks(tick)
        // Let an in-flight capture land before assembling.
        encodeExecutor.execute {
            try {
                Thread.sleep(600)
                // Zero-length files are dropped as unfinished or failed captures; a missing
                // directory yields an empty list and finishes with null.
                val frames = dir.listFiles()?.sortedBy { it.name }
                    ?.filter { it.length() > 0 } ?: emptyList()
                if (frames.isEmpty()) { finish(null); return@execute }

                val sample = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // Only bounds are read, and every frame is encoded at the first frame's shape,
                // scaled down to fit 1920x1080 either way round, as photos outgrow what common
                // encoders take; a failed decode leaves negative sizes, which are raised to 2.
                BitmapFactory.decodeFile(frames.first().absolutePath, sample)
                val outCache = File(context.cacheDir, "timelapse_out.mp4")
                val (w, h) = sample.outWidth.coerceAtLeast(2) to sample.outHeight.coerceAtLeast(2)
                val scale = minOf(1f, 1920f / maxOf(w, h), 1080f / minOf(w, h))
                val ok = TimelapseEncoder.encode(frames,
                    (w * scale).toInt().coerceAtLeast(2), (h * scale).toInt().coerceAtLeast(2),
                    TimelapseMath.OUTPUT_FPS, outCache)
                if (!ok) { finish(null); return@execute }

                val uri = MediaSaver.saveStream(context,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    "Movies/PhotoG", "video/mp4", "mp4") { out ->
                        outCache.inputStream().use { it.copyTo(out) } }
                outCache.delete()
                dir.deleteRecursively()
                finish(uri)
            } catch (e: Exception) {
                Log.e("TimelapseRunner", "assembly failed", e)
                finish(null)
            }
        }
    }

    private fun finish(uri: Uri?) {
        handler.post { onFinished(uri) }
        // The executor accepts no tasks after this, so assembly can run only once per runner;
        // onFinished runs on the main thread.
        encodeExecutor.shutdown()
    }
}
