/*
 * Builds a light-painting image by repeatedly grabbing a half-resolution viewfinder bitmap and
 * merging it into a running per-channel maximum, then saves the result as a JPEG. start sizes and
 * allocates the buffers and begins a self-reposting tick on the main looper. Each tick samples and
 * composes, and every few ticks it pushes the accumulation into the preview ImageView. stop ends
 * the loop, hides the preview, encodes and saves the accumulated pixels, reports the Uri or null
 * through onFinished, and drops every buffer so the next start allocates fresh ones.
 */
package pl.norlatra.photog.modes

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import pl.norlatra.photog.storage.MediaSaver
import pl.norlatra.photog.ui.ViewfinderView

class LightPaintingRunner(
    private val context: Context,
    private val viewfinder: ViewfinderView,
    private val preview: ImageView,
    private val onFinished: (Uri?) -> Unit,
) {
    private companion object {
        const val TAG = "LightPainting"
        const val SAMPLE_MS = 100L
        const val PREVIEW_EVERY = 3   // sampling ticks between preview refreshes
    }

    private val handler = Handler(Looper.getMainLooper())
    var running = false
        private set

    private var w = 0; private var h = 0
    private var acc: IntArray? = null
    private var frame: IntArray? = null
    private var accBitmap: Bitmap? = null
    private var sampleBitmap: Bitmap? = null
    private var ticks = 0

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            sample()
            // The next tick is posted only after sample returns, so the real period is SAMPLE_MS
            // plus the time sampling takes.
            handler.postDelayed(this, SAMPLE_MS)
        }
    }

    fun start() {
        if (running) return
        // Half the viewfinder size, never below 2, so 1080x1920 becomes 540x960; returning on zero
        // width leaves running false, so start can be called again once layout has happened.
        w = (viewfinder.width / 2).coerceAtLeast(2)
        h = (viewfinder.height / 2).coerceAtLeast(2)
        if (viewfinder.width == 0) return   // not laid out yet
        acc = IntArray(w * h); frame = IntArray(w * h)
        accBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        sampleBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        ticks = 0
        running = true
        preview.visibility = View.VISIBLE
        handler.post(tick)
    }

    private fun sample() {
        val sb = sampleBitmap ?: return
        val acc = acc ?: return
        val frame = frame ?: return
        try {
            // When the viewfinder yields no bitmap, the tick is skipped without counting toward
            // the preview cadence.
            viewfinder.getBitmap(sb) ?: return
            sb.getPixels(frame, 0, w, 0, 0, w, h)
            // Each channel keeps the brightest value seen so far, so moving lights leave trails
            // while the dark background stays dark.
            LightPaintingMath.maxCompose(acc, frame)
            ticks++
            if (ticks % PREVIEW_EVERY == 0) {
                accBitmap?.let {
                    it.setPixels(acc, 0, w, 0, 0, w, h)
                    preview.setImageBitmap(it)
                    preview.invalidate()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "sample failed", e)
        }
    }

    fun stop() {
        if (!running) return
        running = false
        handler.removeCallbacks(tick)
        preview.visibility = View.GONE
        preview.setImageBitmap(null)
        val acc = acc; val bmp = accBitmap
        if (acc == null || bmp == null) { onFinished(null); return }
        try {
            bmp.setPixels(acc, 0, w, 0, 0, w, h)
            val bytes = ByteArrayOutputStream().use { os ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 95, os)
                os.toByteArray()
            }
            val uri = MediaSaver.savePhoto(context, bytes, "image/jpeg", "jpg")
            onFinished(uri)
        } catch (e: Exception) {
            Log.e(TAG, "save failed", e); onFinished(null)
        } finally {
            // This runs after both success and failure.
            this.acc = null; frame = null; accBitmap = null; sampleBitmap = null
        }
    }
}
