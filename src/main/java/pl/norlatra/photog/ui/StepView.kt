package pl.norlatra.photog.ui

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import pl.norlatra.photog.R

/**
 * A control over [count] discrete positions, one of them current: the common part of
 * [RingDialView] and [VerticalStepSlider]. A touch or drag moves to the nearest position and calls
 * [onIndexChanged] only when the index changes; [setIndexSilently] moves without calling it.
 */
abstract class StepView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var onIndexChanged: (Int) -> Unit = {}

    protected var count = 1
        private set
    protected var index = 0
        private set

    protected val density = resources.displayMetrics.density
    protected val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * density
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.control_stroke)
    }
    protected val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.accent_dim)
    }
    protected val currentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.accent)
    }

    fun setPositions(count: Int) {
        this.count = count.coerceAtLeast(1)
        index = index.coerceIn(0, this.count - 1)
        invalidate()
    }

    fun setIndexSilently(i: Int) {
        index = i.coerceIn(0, count - 1)
        invalidate()
    }

    /** Where a touch at (x, y) falls along the positions: 0 at the first, 1 at the last. */
    protected abstract fun fractionAt(x: Float, y: Float): Float

    /** Where position [i] lies along the control, 0..1. */
    protected fun fractionOf(i: Int): Float = if (count > 1) i.toFloat() / (count - 1) else 0f

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                val next = Math.round(fractionAt(event.x, event.y).coerceIn(0f, 1f) * (count - 1))
                if (next != index) {
                    index = next
                    invalidate()
                    onIndexChanged(next)
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
