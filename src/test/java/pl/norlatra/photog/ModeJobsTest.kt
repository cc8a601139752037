/*
 * Drives MainActivity's timelapse and light-painting modes through the mode strip, the interval
 * chip and the shutter, checking the label, the shutter tint, the toasts and the saved image. Each
 * test starts a preview and switches mode by clicking a strip label. It then advances the main
 * looper's clock so the job runs before a second shutter tap stops it.
 */
package pl.norlatra.photog

import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Timelapse and light painting, reached from the mode strip. */
@RunWith(RobolectricTestRunner::class)
class ModeJobsTest {
    /**
     * Clicks the strip child whose text equals label; single() fails the test if no label or more
     * than one matches, so a renamed mode shows up here.
     */
    private fun mode(activity: MainActivity, label: String) {
        val strip = activity.findViewById<LinearLayout>(R.id.modeStrip)
        (0 until strip.childCount).map { strip.getChildAt(it) as TextView }.single { it.text == label }.performClick()
    }

    @Test
    fun timelapseStepsItsIntervalRunsAndReportsWhatItSaved() {
        val activity = AppHost.startPreview()
        val chip = activity.findViewById<TextView>(R.id.btnTimer)
        val label = activity.findViewById<TextView>(R.id.recordTimer)
        val shutter = activity.findViewById<View>(R.id.captureButton)
        mode(activity, "Timelapse")
        // Timelapse opens at a 1 s interval, and a chip tap steps it, here from 1s to 2s.
        assertEquals("Every 1s", chip.text.toString())
        chip.performClick()
        assertEquals("Every 2s", chip.text.toString())
        shutter.performClick()
        assertEquals("Timelapse running", label.text.toString())
        // A tint on the shutter marks the running job; once the job stops, it is cleared back to
        // null.
        assertNotNull(shutter.backgroundTintList)
        // Busy: the mode stays.
        mode(activity, "Photo")
        assertEquals("Every 2s", chip.text.toString())
        // Advances main-looper time by 5 s, past two 2 s intervals, before the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        shutter.performClick()
        assertEquals(View.GONE, label.visibility)
        assertNull(shutter.backgroundTintList)
        // Robolectric's camera writes no frame, so there is nothing to assemble: the user is told.
        assertTrue(AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == "Camera error" })
        // Once the job has ended, the mode switch is accepted, and Photo shows the timer off
        // instead of the interval.
        mode(activity, "Photo")
        assertEquals("Timer off", chip.text.toString())
    }

    @Test
    fun lightPaintingComposesTheViewfinderShowsItAndSavesAPhoto() {
        val activity = AppHost.startPreview()
        val label = activity.findViewById<TextView>(R.id.recordTimer)
        val shutter = activity.findViewById<View>(R.id.captureButton)
        val composite = activity.findViewById<View>(R.id.shotBg)
        mode(activity, "Light")
        shutter.performClick()
        assertEquals("Light painting running", label.text.toString())
        assertEquals(View.VISIBLE, composite.visibility)
        // Half a second of looper time lets light painting gather before the second tap ends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        shutter.performClick()
        assertEquals(View.GONE, composite.visibility)
        assertEquals("Light painting saved", ShadowToast.getTextOfLatestToast())
        // single() demands exactly one insert through the content resolver, the composed JPEG
        // whose columns are checked next.
        val saved = shadowOf(activity.contentResolver).insertStatements.single()
        assertEquals("Pictures/PhotoG", saved.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("image/jpeg", saved.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
    }
}
