package pl.norlatra.photog.enhance

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Burst fusion on-device. The [frames] are JPEG bytes from one burst; the middle
 * frame is the reference and the rest are aligned to it.
 *
 * Two modes:
 *  - [bracketed] (exposure-bracketed burst): [fuseHdr], an exposure fusion that
 *    computes a per-pixel gain field and applies it to the reference.
 *  - otherwise (equal exposure): [fuseAverage], which keeps the full resolution and
 *    averages the aligned frames to reduce noise.
 *
 * Alignment scales each frame's luminance to the reference's mean first, so frames
 * with different exposures still align. Decoding for alignment is subsampled to
 * ~512px long side to keep memory low; the output is at full resolution.
 * All work is synchronous; call off the main thread.
 */
object MultiFrame {

    private const val TAG = "MultiFrame"
    private const val JPEG_QUALITY = 95
    /** Downscaled working size; the output is full resolution regardless. */
    private const val SMALL_MAX = 512
    /** Max translation searched during alignment, in small-bitmap pixels. */
    private const val ALIGN_RADIUS = 6
    /** HDR "well-exposedness" weighting: pixel values near mid-gray matter most.
     *  Gaussian with this sigma (fraction of full scale). */
    private const val HDR_SIGMA = 0.2f

    /** Precomputed weight for each 8-bit luma value. */
    private val WEIGHT_LUT = FloatArray(256) { i ->
        val d = (i / 255f - 0.5f) / HDR_SIGMA
        exp(-0.5f * d * d)
    }

    fun fuse(frames: List<ByteArray>, bracketed: Boolean): ByteArray? {
        if (frames.size < 2) return null
        return runCatching {
            // For an even count this picks the upper middle, e.g. index 2 of 4.
            val ref = frames.size / 2

            // Full size from the middle frame's bounds.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This decodes no pixels. An unreadable frame leaves outWidth and outHeight
            // non-positive, which the check below rejects.
            BitmapFactory.decodeByteArray(frames[ref], 0, frames[ref].size, bounds)
            val fullW = bounds.outWidth
            val fullH = bounds.outHeight
            if (fullW <= 0 || fullH <= 0) return null

            // Example: 4000x3000 gives scale 0.128 and a working size of 512x384.
            val scale = if (max(fullW, fullH) > SMALL_MAX) SMALL_MAX.toFloat() / max(fullW, fullH) else 1f
            val sw = max(1, (fullW * scale).roundToInt())
            val sh = max(1, (fullH * scale).roundToInt())

            // `return null` inside this inline map leaves fuse itself, so one undecodable frame
            // aborts the whole fusion rather than dropping that frame.
            val small = frames.map { decodeSmall(it, sw, sh) ?: return null }
            // Luma maps and shifts share one sw x sh grid, so every frame must match it.
            if (small.any { it.size != sw * sh }) return null
            val luma = small.map { toLuma(it) }

            val refLuma = luma[ref]
            val refMean = mean(refLuma)
            // shift[i] = (dx, dy): where frame i's content is relative to the reference.
            val shift = Array(frames.size) { IntArray(2) }
            for (i in frames.indices) {
                if (i == ref) continue
                val mean = mean(luma[i])
                // The guard on mean skips correction for near-black frames instead of dividing by
                // almost zero. Example: refMean 120 and mean 60 give k = 2.
                val k = if (mean > 1f) refMean / mean else 1f // match reference exposure
                shift[i] = bestShift(refLuma, luma[i], sw, sh, k)
            }

            return if (bracketed) {
                fuseHdr(frames[ref], fullW, fullH, luma, shift, ref, sw, sh)
            } else {
                fuseAverage(frames, fullW, fullH, shift, ref, sw, sh)
            }
        }.getOrElse {
            // Any exception yields null, so callers keep a single frame.
            Log.w(TAG, "fuse failed; falling back to single frame", it)
            null
        }
    }

    // ---- HDR exposure fusion (brackets) ---------------------------------------

    /**
     * Fuse a bracketed burst: at small scale, a weighted luma estimate over all aligned
     * frames is divided by the reference's luma to give a clamped gain field, which is
     * then applied bilinearly to the full-res reference.
     */
    private fun fuseHdr(
        refBytes: ByteArray, fullW: Int, fullH: Int,
        luma: List<IntArray>, shift: Array<IntArray>, ref: Int, sw: Int, sh: Int
    ): ByteArray? {
        val n = luma.size
        val refLuma = luma[ref]
        val gain = FloatArray(sw * sh)
        for (y in 0 until sh) for (x in 0 until sw) {
            val idx = y * sw + x
            var wsum = 0f
            var hsum = 0f
            for (k in 0 until n) {
                val sx = (x + shift[k][0]).coerceIn(0, sw - 1)
                val sy = (y + shift[k][1]).coerceIn(0, sh - 1)
                val pv = luma[k][sy * sw + sx]
                // Trust this frame most where its pixel is well exposed (near mid-gray).
                val w = WEIGHT_LUT[pv] + 0.001f
                wsum += w
                hsum += pv * w
            }
            val hdr = hsum / wsum                       // weighted radiance estimate
            // Gain from the reference's luma to the fused estimate, clamped.
            gain[idx] = ((hdr + 1f) / (refLuma[idx] + 1f)).coerceIn(0.4f, 3f)
        }

        // Apply the gain field to the full-res reference.
        val out = decodeFullPixels(refBytes, fullW, fullH) ?: return null
        applyGain(out, fullW, fullH, gain, sw, sh)
        return encode(out, fullW, fullH)
    }

    /** Tone-mapped gain on full-res RGB: bilinear-sample [gain] (small res) per pixel and
     *  scale the channels by it, so chroma is preserved while luminance is remapped. */
    private fun applyGain(out: IntArray, w: Int, h: Int, gain: FloatArray, sw: Int, sh: Int) {
        val tx = IntArray(w); val fx = FloatArray(w)
        for (x in 0 until w) {
            // Maps the first and last full-res columns exactly onto small columns 0 and sw-1.
            // Example: w=4000, sw=512, x=2000 gives f ≈ 255.6.
            val f = if (w > 1) x.toFloat() * (sw - 1) / (w - 1) else 0f
            tx[x] = f.toInt().coerceIn(0, sw - 1)
            fx[x] = f - tx[x]
        }
        for (y in 0 until h) {
            val f = if (h > 1) y.toFloat() * (sh - 1) / (h - 1) else 0f
            // At the last small row ty1 equals ty0, so the bottom sample repeats the top one
            // instead of reading past the grid.
            val ty0 = f.toInt().coerceIn(0, sh - 1); val ty1 = (ty0 + 1).coerceAtMost(sh - 1)
            val fy = f - ty0
            val base = y * w; val r0 = ty0 * sw; val r1 = ty1 * sw
            for (x in 0 until w) {
                val xa = tx[x]; val xb = (xa + 1).coerceAtMost(sw - 1); val fxx = fx[x]
                val t = gain[r0 + xa] + (gain[r0 + xb] - gain[r0 + xa]) * fxx       // top
                val b = gain[r1 + xa] + (gain[r1 + xb] - gain[r1 + xa]) * fxx       // bottom
                val g = t + (b - t) * fy
                val i = base + x
                val c = out[i]
                val r = ((c shr 16) and 0xFF) * g
                val gg = ((c shr 8) and 0xFF) * g
                val bb = (c and 0xFF) * g
                // Gains up to 3x can overflow a channel, so each channel is clamped to 255 and
                // alpha is forced opaque.
                out[i] = -0x1000000 or
                    (r.toInt().coerceIn(0, 255) shl 16) or
                    (gg.toInt().coerceIn(0, 255) shl 8) or
                    bb.toInt().coerceIn(0, 255)
            }
        }
    }

    // ---- Equal-exposure averaging ----------------------------------------------

    private fun fuseAverage(
        frames: List<ByteArray>, fullW: Int, fullH: Int,
        shift: Array<IntArray>, ref: Int, sw: Int, sh: Int
    ): ByteArray? {
        val out = decodeFullPixels(frames[ref], fullW, fullH) ?: return null
        // Converts shifts found at small scale into full-res pixels. Example: fullW 4000, sw 512
        // gives 7.8125, so a shift of 3 becomes 23.
        val scaleX = fullW.toFloat() / sw
        val scaleY = fullH.toFloat() / sh
        // The reference counts as the first frame. A frame that fails to decode is skipped without
        // bumping count, so the result stays an equal-weight mean of the frames actually used.
        var count = 1
        for (i in frames.indices) {
            if (i == ref) continue
            val tmp = decodeFullPixels(frames[i], fullW, fullH) ?: continue
            accumulate(
                out, tmp, fullW, fullH,
                dx = (shift[i][0] * scaleX).roundToInt(),
                dy = (shift[i][1] * scaleY).roundToInt(),
                count = count
            )
            count++
        }
        return encode(out, fullW, fullH)
    }

    /**
     * out = (out * count + tmp_aligned) / (count + 1), in place. Alignment is a pure
     * integer translation; out-of-range frame pixels clamp to the nearest edge.
     */
    private fun accumulate(out: IntArray, tmp: IntArray, w: Int, h: Int, dx: Int, dy: Int, count: Int) {
        val div = count + 1
        for (y in 0 until h) {
            val sy = (y + dy).coerceIn(0, h - 1)
            val row = y * w
            val trow = sy * w
            for (x in 0 until w) {
                val sx = (x + dx).coerceIn(0, w - 1)
                val c = out[row + x]
                val t = tmp[trow + sx]
                // The old mean is weighted count/(count+1) and the new frame 1/(count+1). Example:
                // on the third frame, count=2 and the new frame contributes 1/3.
                out[row + x] = -0x1000000 or
                    (((((c shr 16) and 0xFF) * count) + ((t shr 16) and 0xFF)) / div shl 16) or
                    (((((c shr 8) and 0xFF) * count) + ((t shr 8) and 0xFF)) / div shl 8) or
                    (((c and 0xFF) * count + (t and 0xFF)) / div)
            }
        }
    }

    // ---- Alignment ---------------------------------------------------------------

    /**
     * Exhaustive translation search minimising SAD over luminance (sampled every 2nd pixel
     * for speed). The other frame's luma is multiplied by [scale] first so a frame with
     * a different exposure still aligns.
     */
    private fun bestShift(ref: IntArray, other: IntArray, w: Int, h: Int, scale: Float): IntArray {
        // At most 2*ALIGN_RADIUS+2 (14) pixels on a side leaves too little interior to compare, so
        // no shift is reported.
        if (w <= ALIGN_RADIUS * 2 + 2 || h <= ALIGN_RADIUS * 2 + 2) return intArrayOf(0, 0)
        var best = Double.MAX_VALUE
        var bx = 0
        var by = 0
        for (dy in -ALIGN_RADIUS..ALIGN_RADIUS) {
            for (dx in -ALIGN_RADIUS..ALIGN_RADIUS) {
                var sum = 0.0
                // Starting and stopping ALIGN_RADIUS from each edge keeps y+dy and x+dx in bounds
                // for every tried shift, so the search needs no clamping.
                var y = ALIGN_RADIUS
                while (y < h - ALIGN_RADIUS) {
                    val row = y * w
                    val orow = (y + dy) * w
                    var x = ALIGN_RADIUS
                    while (x < w - ALIGN_RADIUS) {
                        val a = ref[row + x]
                        val b = other[orow + x + dx] * scale
                        sum += abs(a - b).toDouble()
                        x += 2
                    }
                    y += 2
                }
                // A strict comparison keeps the first minimum in scan order, starting from
                // (-6,-6). A tie therefore does not favour (0,0).
                if (sum < best) {
                    best = sum
                    bx = dx
                    by = dy
                }
            }
        }
        return intArrayOf(bx, by)
    }

    // ---- Bitmap helpers ----------------------------------------------------------

    /** Decode subsampled to just above the target size, scale to exactly [sw] x [sh]. */
    private fun decodeSmall(bytes: ByteArray, sw: Int, sh: Int): IntArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val opts = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inSampleSize = computeInSampleSize(bounds.outWidth, bounds.outHeight, sw, sh)
        }
        val sub = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
        val bmp = if (sub.width == sw && sub.height == sh) sub
        else Bitmap.createScaledBitmap(sub, sw, sh, true)
        return try {
            IntArray(sw * sh).also { bmp.getPixels(it, 0, sw, 0, 0, sw, sh) }
        } finally {
            if (bmp !== sub) bmp.recycle()
            sub.recycle()
        }
    }

    /** Full-size ARGB_8888 pixels, scaled to [fullW] x [fullH] if the decoded size differs. */
    private fun decodeFullPixels(bytes: ByteArray, fullW: Int, fullH: Int): IntArray? {
        val opts = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
        val full = if (bmp.width == fullW && bmp.height == fullH) bmp
        else Bitmap.createScaledBitmap(bmp, fullW, fullH, true)
        return try {
            IntArray(fullW * fullH).also { full.getPixels(it, 0, fullW, 0, 0, fullW, fullH) }
        } finally {
            if (full !== bmp) full.recycle()
            bmp.recycle()
        }
    }

    private fun encode(pixels: IntArray, w: Int, h: Int): ByteArray? {
        val fused = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        return try {
            // The capacity is only an initial guess; the stream grows as needed.
            ByteArrayOutputStream(w * h / 4).also {
                fused.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
            }.toByteArray()
        } finally {
            fused.recycle()
        }
    }

    private fun computeInSampleSize(width: Int, height: Int, reqW: Int, reqH: Int): Int {
        var sample = 1
        var w = width
        var h = height
        // Halves while both halved sides still reach the target, so the decode never drops below
        // sw x sh. Example: 4000x3000 to 512x384 gives sample 4 (1000x750), because a further
        // halving would make the height 375.
        while (h / 2 >= reqH && w / 2 >= reqW) {
            w /= 2
            h /= 2
            sample *= 2
        }
        return sample
    }

    private fun toLuma(argb: IntArray): IntArray = IntArray(argb.size) { i ->
        val c = argb[i]
        val r = (c shr 16) and 0xFF
        val g = (c shr 8) and 0xFF
        val b = c and 0xFF
        (77 * r + 150 * g + 29 * b) shr 8
    }

    private fun mean(luma: IntArray): Float {
        var s = 0L
        for (v in luma) s += v
        return s.toFloat() / luma.size
    }

}
