/*
 * Applies a fixed colour grade to a view through RenderEffect on API 31+. The grade boosts
 * saturation, then raises contrast around mid-grey and adds a small brightness lift. Below API 31
 * apply does nothing, and if the effect fails it is cleared so the preview is shown unfiltered.
 */
package pl.norlatra.photog.ui

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.RenderEffect
import android.os.Build
import android.util.Log
import android.view.View
import androidx.annotation.RequiresApi

object PreviewLook {
    private const val TAG = "PreviewLook"

    private const val BRIGHTNESS = 4f
    private const val CONTRAST = 1.07f
    private const val SATURATION = 1.12f

    val supported: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    fun apply(view: View, enabled: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        try {
            view.setRenderEffect(if (enabled) buildEffect() else null)
        } catch (e: Throwable) {
            Log.w(TAG, "preview effect apply failed; leaving preview unfiltered", e)
            try { view.setRenderEffect(null) } catch (_: Throwable) { /* nothing more to do */ }
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun buildEffect(): RenderEffect {
        val cm = ColorMatrix()
        cm.setSaturation(SATURATION)
        // t = 128·(1−1.07)+4 = −4.96, so each channel becomes 1.07·in − 4.96, and mid-grey 128
        // maps to about 132.
        val t = 128f * (1f - CONTRAST) + BRIGHTNESS
        val contrast = ColorMatrix(floatArrayOf(
            CONTRAST, 0f, 0f, 0f, t,
            0f, CONTRAST, 0f, 0f, t,
            0f, 0f, CONTRAST, 0f, t,
            0f, 0f, 0f, 1f, 0f,
        ))
        // postConcat makes the contrast step act on the colours after saturation.
        cm.postConcat(contrast)
        return RenderEffect.createColorFilterEffect(ColorMatrixColorFilter(cm))
    }
}
