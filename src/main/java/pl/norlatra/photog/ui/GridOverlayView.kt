/*
 * Draws framing guides over the camera preview: either two vertical and two horizontal lines at a
 * chosen fraction, or a centred square. Setting mode invalidates the view so it redraws, and next
 * steps through the modes in declaration order.
 */
package pl.norlatra.photog.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** Transparent overlay drawn above the preview; touches fall through (not clickable). */
class GridOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    enum class Mode { OFF, THIRDS, GOLDEN, SQUARE }

    var mode: Mode = Mode.OFF
        set(value) { field = value; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f
        // An alpha of 0x66 is about 40 percent, so the lines are faint white.
        color = 0x66FFFFFF
    }

    fun next(): Mode {
        // The index wraps around, so from SQUARE (ordinal 3), 4 % 4 gives 0, which is OFF.
        mode = Mode.entries[(mode.ordinal + 1) % Mode.entries.size]
        return mode
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        when (mode) {
            Mode.OFF -> Unit
            Mode.THIRDS -> drawSplit(canvas, w, h, 1 / 3f)
            Mode.GOLDEN -> drawSplit(canvas, w, h, 0.382f)
            Mode.SQUARE -> {
                // For a 1080x1920 view, side is 1080, left is 0 and top is 420.
                val side = minOf(w, h)
                val left = (w - side) / 2
                val top = (h - side) / 2
                canvas.drawRect(left, top, left + side, top + side, paint)
            }
        }
    }

    private fun drawSplit(canvas: Canvas, w: Float, h: Float, f: Float) {
        // Lines sit at f and 1−f of each side, so thirds gives 1/3 and 2/3, and 0.382 gives 38.2%
        // and 61.8%.
        canvas.drawLine(w * f, 0f, w * f, h, paint)
        canvas.drawLine(w * (1 - f), 0f, w * (1 - f), h, paint)
        canvas.drawLine(0f, h * f, w, h * f, paint)
        canvas.drawLine(0f, h * (1 - f), w, h * (1 - f), paint)
    }
}
