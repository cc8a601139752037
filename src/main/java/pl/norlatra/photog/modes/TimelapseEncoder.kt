/*
 * Turns a list of still image files into an H.264 MP4 by drawing each decoded frame onto the
 * encoder's input surface and muxing the encoded output with timestamps spaced 1/fps apart. encode
 * creates the codec, its input surface and then the muxer. For each frame it decodes a subsampled
 * bitmap, letterboxes it on black, posts it, and drains whatever output is ready. After the last
 * frame it signals end of stream and drains until the end flag arrives. MuxState carries the track
 * index, the started flag and the written-sample count between drain calls, and the muxer starts
 * only when the codec reports its output format.
 */
package pl.norlatra.photog.modes

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import android.view.Surface
import java.io.File
import pl.norlatra.photog.camera.VideoConfig

/**
 * Encodes a list of image frame files into an MP4 via MediaCodec (H.264) +
 * MediaMuxer. Each frame is fitted and letterboxed onto the codec surface,
 * then presented for a fixed 1/fps seconds. On failure returns false.
 *
 * Must run on a background thread (it blocks draining the encoder and reads
 * files).
 */
object TimelapseEncoder {
    private const val TAG = "TimelapseEncoder"
    private const val MIME = "video/avc"
    private const val TIMEOUT_US = 10_000L

    /** Returns true on success. */
    fun encode(frames: List<File>, width: Int, height: Int, fps: Int, out: File): Boolean {
        if (frames.isEmpty()) return false
        // Clearing the lowest bit rounds down to an even size, so 1081 becomes 1080.
        val w = width and 1.inv()   // keep even for H.264
        val h = height and 1.inv()

        var codec: MediaCodec? = null
        var muxer: MediaMuxer? = null
        var surface: Surface? = null
        try {
            val format = MediaFormat.createVideoFormat(MIME, w, h).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, VideoConfig.bitrateFor(h))
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            codec = MediaCodec.createEncoderByType(MIME)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            surface = codec.createInputSurface()
            codec.start()
            muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            val muxerState = MuxState(muxer)

            for (file in frames) {
                // Files that fail to decode are skipped, so fewer samples than files can be
                // written.
                val bmp = decodeScaled(file, w, h) ?: continue
                val canvas = surface.lockCanvas(null)
                try {
                    canvas.drawColor(Color.BLACK)
                    val dst = fitRect(bmp, w, h)
                    canvas.drawBitmap(bmp, null, dst, null)
                } finally {
                    surface.unlockCanvasAndPost(canvas)
                }
                bmp.recycle()
                // Mid-stream drains return at the first timeout, so encoding moves on to the next
                // frame instead of waiting for output.
                drain(codec, muxerState, fps, endOfStream = false)
            }
            codec.signalEndOfInputStream()
            drain(codec, muxerState, fps, endOfStream = true)
            // False when nothing was written, for example when every file failed to decode.
            return muxerState.frameCount > 0
        } catch (e: Exception) {
            Log.e(TAG, "encode failed", e)
            return false
        } finally {
            // Cleanup runs on every path, and each stop is wrapped so one failing call does not
            // skip the releases after it.
            try { codec?.stop() } catch (_: Exception) {}
            codec?.release()
            surface?.release()
            try { muxer?.stop() } catch (_: Exception) {}
            try { muxer?.release() } catch (_: Exception) {}
        }
    }

    private class MuxState(val muxer: MediaMuxer) {
        var track = -1; var started = false; var frameCount = 0
    }

    private fun drain(codec: MediaCodec, st: MuxState, fps: Int, endOfStream: Boolean) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            when (val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)) {
                MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // At end of stream a timeout keeps polling until the buffer carrying the end
                    // flag is seen.
                    if (!endOfStream) return
                }
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The track can be added only once the codec's actual output format is known,
                    // and samples dequeued before started is true are released unwritten.
                    st.track = st.muxer.addTrack(codec.outputFormat)
                    st.muxer.start(); st.started = true
                }
                else -> if (index >= 0) {
                    val buf = codec.getOutputBuffer(index) ?: continue
                    // Codec-config buffers get size 0 so they are released without being written
                    // as samples.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                    if (info.size > 0 && st.started) {
                        // Timestamps come from the written-sample count rather than the codec; the
                        // fourth sample (frameCount 3) at 30 fps gets 3 * 1_000_000 / 30 = 100000
                        // us.
                        info.presentationTimeUs = TimelapseMath.presentationTimeUs(st.frameCount, fps)
                        st.frameCount++
                        buf.position(info.offset); buf.limit(info.offset + info.size)
                        st.muxer.writeSampleData(st.track, buf, info)
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    /** Decode an image file, subsampled toward the target size to bound memory. */
    private fun decodeScaled(file: File, w: Int, h: Int): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, opts)
        var sample = 1
        // Doubles the sample size while a further halving would still cover the target in both
        // dimensions; 4000x3000 toward 1920x1080 gives 2, decoding about 2000x1500.
        while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) sample *= 2
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeFile(file.absolutePath, decodeOpts)
    }

    /** Fit bmp inside (w,h) keeping aspect, centered (letterbox). */
    private fun fitRect(bmp: Bitmap, w: Int, h: Int): Rect {
        // The smaller ratio makes the whole image fit: a 2000x1500 bitmap in 1920x1080 scales by
        // 0.72 to 1440x1080, placed at left 240, top 0.
        val scale = minOf(w.toFloat() / bmp.width, h.toFloat() / bmp.height)
        val dw = (bmp.width * scale).toInt(); val dh = (bmp.height * scale).toInt()
        val left = (w - dw) / 2; val top = (h - dh) / 2
        return Rect(left, top, left + dw, top + dh)
    }
}
