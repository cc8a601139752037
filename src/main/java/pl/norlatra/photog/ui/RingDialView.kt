package pl.norlatra.photog.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A ring dial: the upper half of a ring centred on the view's bottom edge, its positions running
 * from the left end (the first) over the top to the right end (the last).
 */
class RingDialView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : StepView(context, attrs) {

    private val centerX get() = width / 2f
    private val centerY get() = height.toFloat()
    private val radius get() = min(width / 2f, height.toFloat()) - 12 * density

    // Angle of a fraction: 0 at the left end (pi), 1 at the right end (0).
    private fun angleOf(fraction: Float) = PI * (1 - fraction)

    override fun fractionAt(x: Float, y: Float): Float =
        // Below the centre a touch counts as at the nearer end.
        (1 - atan2((centerY - y).coerceAtLeast(0f), x - centerX) / PI).toFloat()

    override fun onDraw(canvas: Canvas) {
        val r = radius
        if (r <= 0) return
        canvas.drawArc(centerX - r, centerY - r, centerX + r, centerY + r, 180f, 180f, false, trackPaint)
        for (i in 0 until count) dot(canvas, r, fractionOf(i), 2 * density, tickPaint)
        dot(canvas, r, fractionOf(index), 8 * density, currentPaint)
    }

    private fun dot(canvas: Canvas, r: Float, fraction: Float, size: Float, paint: Paint) {
        val a = angleOf(fraction)
        canvas.drawCircle(centerX + r * cos(a).toFloat(), centerY - r * sin(a).toFloat(), size, paint)
    }
}
