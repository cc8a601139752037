/*
 * Drives a real MainActivity under Robolectric through AppHost.startPreview, presses the shutter
 * and reads back the outcome from toasts, views and the shadow content resolver's insert list. The
 * photo test hands frames in by reflection because no frames arrive. The timer test steps the main
 * looper's clock by whole seconds. The video test answers the microphone permission request itself
 * with a refusal.
 */
package pl.norlatra.photog

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pl.norlatra.photog.camera.CameraController

/** The shutter's jobs: photo, self-timer and video. */
@RunWith(RobolectricTestRunner::class)
class CaptureJobsTest {
    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun photoShotIsFusedEnhancedAndSavedToTheGallery() {
        val activity = AppHost.startPreview()
        // Starts the burst. The frames are then handed over by the reflective call to processBurst
        // with three dark-to-light JPEGs and true.
        activity.findViewById<View>(R.id.captureButton).performClick()
        // Robolectric's camera takes the burst's requests but delivers no frame: the test hands the
        // burst's three bracketed frames on to what the controller does with them.
        CameraController::class.java
            .getDeclaredMethod("processBurst", List::class.java, Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .invoke(activity.controller, listOf(AppHost.jpeg(0xFF202020.toInt()), AppHost.jpeg(0xFF808080.toInt()), AppHost.jpeg(0xFFE0E0E0.toInt())), true)
        // The save finishes only after more looper turns, so the test polls for up to 5 s for the
        // success toast.
        assertTrue(AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == "Saved to gallery" })
        // single() fails on zero or on several inserts, so exactly one gallery entry is made for
        // the shot.
        val saved = shadowOf(activity.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.uri)
        assertEquals("Pictures/PhotoG", saved.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    @Test
    fun selfTimerCountsDownOnTheRecordTimerThenShoots() {
        val activity = AppHost.startPreview()
        val timer = activity.findViewById<TextView>(R.id.btnTimer)
        val label = activity.findViewById<TextView>(R.id.recordTimer)
        // One click from the starting state sets the 3 s timer.
        timer.performClick()
        assertEquals("3s", timer.text.toString())
        activity.findViewById<View>(R.id.captureButton).performClick()
        val looper = shadowOf(Looper.getMainLooper())
        // Each round runs posted work, checks the countdown text, then moves the clock on one
        // second, so four rounds cover 3, 2, 1 and 0.
        for (shown in listOf("00:03", "00:02", "00:01", "00:00")) {
            looper.idle()
            assertEquals(shown, label.text.toString())
            // The label is visible for 00:03 to 00:01 and hidden once it reaches 00:00.
            assertEquals(View.VISIBLE.takeIf { shown != "00:00" } ?: View.GONE, label.visibility)
            looper.idleFor(Duration.ofSeconds(1))
        }
        // Two more clicks come back to "Timer off", so the cycle has one more setting after 3 s.
        timer.performClick()
        timer.performClick()
        assertEquals("Timer off", timer.text.toString())
    }

    @Test
    fun videoRecordsWithoutAudioWhenTheMicrophoneIsRefusedAndStopsIntoMovies() {
        val activity = AppHost.startPreview()
        val shutter = activity.findViewById<View>(R.id.captureButton)
        activity.findViewById<View>(R.id.modeVideo).performClick()
        // In video mode the shutter first asks for RECORD_AUDIO, and recording waits for the
        // answer.
        shutter.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        // Robolectric shows no dialog, so the refusal is delivered straight to the activity's
        // callback.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("No microphone access: recording without sound", ShadowToast.getTextOfLatestToast())
        // Recording still starts after the refusal. It is polled because it begins off the main
        // thread.
        assertTrue(AppHost.idleUntil { activity.controller.isRecording() })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.recordTimer).visibility)
        assertNotNull(shutter.backgroundTintList)
        // The mode can't change while recording.
        activity.findViewById<View>(R.id.modePhoto).performClick()
        // The photo-mode click was ignored, so this shutter press stops the recording instead of
        // taking a photo.
        shutter.performClick()
        assertFalse(activity.controller.isRecording())
        assertTrue(AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == "Recording stopped" })
        assertNull(shutter.backgroundTintList)
        // A single insert lands in Movies/PhotoG, so stopping writes exactly one video entry.
        val video = shadowOf(activity.contentResolver).insertStatements.single()
        assertEquals("Movies/PhotoG", video.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recordTimer).visibility)
    }
}
