package pl.norlatra.photog.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

/** A vertical slider: its first position at the bottom, its last at the top. */
class VerticalStepSlider @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : StepView(context, attrs) {

    // The track runs between these two heights, inset so that the end positions show whole.
    private val trackTop get() = 10 * density
    private val trackBottom get() = height - trackTop

    private fun yOf(fraction: Float) = trackBottom - fraction * (trackBottom - trackTop)

    override fun fractionAt(x: Float, y: Float): Float =
        if (trackBottom > trackTop) (trackBottom - y) / (trackBottom - trackTop) else 0f

    override fun onDraw(canvas: Canvas) {
        val x = width / 2f
        canvas.drawLine(x, trackTop, x, trackBottom, trackPaint)
        for (i in 0 until count) canvas.drawCircle(x, yOf(fractionOf(i)), 2 * density, tickPaint)
        canvas.drawCircle(x, yOf(fractionOf(index)), 8 * density, currentPaint)
    }
}
