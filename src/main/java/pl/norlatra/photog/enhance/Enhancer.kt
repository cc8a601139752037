package pl.norlatra.photog.enhance

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.util.Log
import java.io.ByteArrayOutputStream
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVibranceFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter

/**
 * Image polish applied to a JPEG via a GPU (OpenGL ES) colour pipeline:
 *
 *   1. **ZeroDCE-style brightening** ([ZeroDceCurveFilter]) — applied ONLY when the
 *      shot is underexposed (mean luma below a threshold). Iteratively lifts shadows
 *      non-linearly while preserving highlights.
 *   2. **White balance** — a fixed Kelvin temperature.
 *   3. **Contrast**.
 *   4. **Highlight / shadow recovery** — pulls back blown highlights, opens crushed shadows.
 *   5. **Vibrance** — boosts muted colours while protecting already-saturated ones.
 *   6. **Sharpening**.
 */
object Enhancer {
    private const val TAG = "Enhancer"
    private const val JPEG_QUALITY = 95

    private const val DARK_LUMA_THRESHOLD = 0.35f   // mean luma below this → ZeroDCE the shot
    private const val WB_TEMPERATURE = 5200f
    private const val WB_TINT = 0f
    private const val CONTRAST = 1.08f
    private const val HIGHLIGHTS = 0.85f            // recover blown highlights
    private const val SHADOWS = 0.25f               // open crushed shadows
    private const val VIBRANCE = 0.18f
    private const val SHARPEN = 0.9f

    /**
     * Enhances [bytes] (a JPEG) and returns the polished JPEG. Best-effort: on any failure
     * it logs and returns the original bytes rather than throwing.
     */
    fun enhance(context: Context, bytes: ByteArray): ByteArray {
        // These are declared outside the try so the finally block can recycle them on every path,
        // including the early `return bytes` exits.
        var src: Bitmap? = null
        var out: Bitmap? = null
        return try {
            // Undecodable input returns the original bytes. The finally block still runs, with out
            // still null.
            src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
            val luma = meanLuma(src)

            // Filter order is pipeline order. Brightening runs first, so the later white-balance
            // and tone steps see the lifted image.
            val filters = ArrayList<GPUImageFilter>()
            if (luma < DARK_LUMA_THRESHOLD) {
                // Underexposed → ZeroDCE brightening. Darker scene → stronger curve.
                val alpha = ((0.4f - luma) * 1.5f).coerceIn(0f, 0.6f)
                filters += ZeroDceCurveFilter(alpha)
            }
            filters += GPUImageWhiteBalanceFilter(WB_TEMPERATURE, WB_TINT)
            filters += GPUImageContrastFilter(CONTRAST)
            // The constructor takes shadows first, then highlights.
            filters += GPUImageHighlightShadowFilter(SHADOWS, HIGHLIGHTS)
            filters += GPUImageVibranceFilter(VIBRANCE)
            filters += GPUImageSharpenFilter(SHARPEN)

            val gpu = GPUImage(context)
            gpu.setFilter(GPUImageFilterGroup(filters))
            out = gpu.getBitmapWithFilterApplied(src) ?: return bytes

            ByteArrayOutputStream(bytes.size).let { stream ->
                out.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)
                stream.toByteArray()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "enhance failed; keeping original", t)
            bytes
        } finally {
            out?.recycle()
            src?.recycle()
        }
    }

    /**
     * Mean Rec. 601 luma in 0..1 from a small downsample (32×32 = 1024 px). Never recycles
     * [bitmap] (the caller owns it).
     */
    private fun meanLuma(bitmap: Bitmap): Float {
        // createScaledBitmap can return the source itself when it is already 32×32. That is why
        // the identity check below is needed.
        val probe = Bitmap.createScaledBitmap(bitmap, 32, 32, true)
        return try {
            val pixels = IntArray(probe.width * probe.height)
            probe.getPixels(pixels, 0, probe.width, 0, 0, probe.width, probe.height)
            var sum = 0.0
            for (p in pixels) {
                // The pixel is packed ARGB, and alpha is ignored.
                val r = (p shr 16) and 0xFF
                val g = (p shr 8) and 0xFF
                val b = p and 0xFF
                sum += 0.299 * r + 0.587 * g + 0.114 * b
            }
            (sum / (pixels.size * 255.0)).toFloat()
        } finally {
            if (probe !== bitmap) {
                probe.recycle()
            }
        }
    }

    /**
     * ZeroDCE-style tone curve: x ← x + α·x·(1−x) applied 8 times, then clamped. Because
     * x·(1−x) ≥ 0 on [0,1] the curve only ever brightens, lifting dark values far more than
     * bright ones.
     */
    private class ZeroDceCurveFilter(private val alpha: Float) :
        GPUImageFilter(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER) {

        private var alphaLocation = 0

        override fun onInit() {
            super.onInit()
            // The program handle only exists after super.onInit(), so the uniform is looked up
            // here.
            alphaLocation = GLES20.glGetUniformLocation(program, "alpha")
        }

        override fun onInitialized() {
            super.onInitialized()
            setFloat(alphaLocation, alpha)
        }

        companion object {
            /**
             * The loop count must stay a constant in GLSL ES. Zero and one are fixed points of the
             * curve, so pure black stays black and pure white stays white. For example, with alpha
             * 0.45, x = 0.1 becomes 0.1405 after the first pass.
             */
            private const val FRAGMENT_SHADER =
                "precision highp float;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    "uniform float alpha;\n" +
                    "void main() {\n" +
                    "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "    vec3 x = clamp(color.rgb, 0.0, 1.0);\n" +
                    "    for (int i = 0; i < 8; i++) {\n" +
                    "        x = x + alpha * x * (1.0 - x);\n" +
                    "    }\n" +
                    "    gl_FragColor = vec4(clamp(x, 0.0, 1.0), color.a);\n" +
                    "}\n"
        }
    }
}
