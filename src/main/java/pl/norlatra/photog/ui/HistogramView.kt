/*
 * Draws red, green and blue histograms as line graphs over a dark scrim. update stores the new
 * counts and schedules a redraw with postInvalidateOnAnimation. onDraw then scales all three
 * channels against their shared maximum count.
 */
package pl.norlatra.photog.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

class HistogramView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    // Red, green, blue channels; each bucket is the raw count over 64 bins.
    private var channels: Array<IntArray>? = null

    private val scrim = Paint().apply { color = 0x59000000 }
    private val paints = listOf(
        linePaint(0xFFFA2E55.toInt()),
        linePaint(0xFFA8F22E.toInt()),
        linePaint(0xFF06D3F2.toInt()),
    )
    private val path = Path()

    private fun linePaint(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.5f
        this.color = color
    }

    fun update(histogram: Array<IntArray>) {
        channels = histogram
        postInvalidateOnAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), scrim)
        val hist = channels ?: return
        // A shared maximum keeps the channels comparable, and coerceAtLeast(1) avoids dividing by
        // zero when every count is 0.
        val max = hist.maxOf { it.max() }.coerceAtLeast(1)
        val w = width.toFloat()

        for ((i, counts) in hist.withIndex()) {
            path.reset()
            val h = height.toFloat()
            for (x in counts.indices) {
                // Map the bucket index to screen x and the count to screen y.
                val px = x * w / (counts.size - 1).coerceAtLeast(1)
                // A count equal to max plots at the top (py = 0), and a zero count plots at the
                // bottom (py = h).
                val py = h - counts[x] * h / max
                if (x == 0) path.moveTo(px, py) else path.lineTo(px, py)
            }
            // The paint at index i goes with channel i, in the same red, green, blue order that
            // HistogramMath returns.
            canvas.drawPath(path, paints[i])
        }
    }
}
