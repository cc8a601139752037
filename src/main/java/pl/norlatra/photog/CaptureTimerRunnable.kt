package pl.norlatra.photog

import android.view.View

/**
 * Self-re-posting once-a-second countdown runnable for [MainActivity]'s on-preview shutter
 * timer. Reads/writes the activity's view widgets directly; when the count reaches zero it hides
 * the timer and takes the photo.
 */
class CaptureTimerRunnable(
    var remaining: Int,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        // Shows the count before decrementing, so a start of 3 displays 3, 2, 1 and captures on
        // the fourth run; zero or less captures at once.
        if (remaining <= 0) {
            activity.binding.recordTimer.visibility = View.GONE
            activity.controller.capturePhoto()
        } else {
            activity.binding.recordTimer.text = remaining.toString()
            remaining--
            activity.uiHandler.postDelayed(this, 1000)
        }
    }
}
