/*
 * Checks how MainActivity starts with and without the camera permission. With the permission, the
 * viewfinder takes the preview's portrait aspect and the permission card stays hidden. Without it,
 * the card shows and its button makes a fresh camera request.
 */
package pl.norlatra.photog

import android.Manifest
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.norlatra.photog.ui.ViewfinderView

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun withCameraPermissionThePreviewStartsInItsAspectRatio() {
        val activity = AppHost.start().get()
        val viewfinder = activity.findViewById<ViewfinderView>(R.id.viewfinder)
        // The stand-in's 4:3 stills give a 1440x1080 preview, shown in portrait as 3:4.
        assertTrue(AppHost.idleUntil { viewfinder.measuredHeight == viewfinder.measuredWidth * 4 / 3 })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.permissionCard).visibility)
    }

    @Test
    fun withoutCameraPermissionTheCardShowsAndItsButtonAsks() {
        val activity = AppHost.start(granted = false).get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.permissionCard).visibility)
        val permissions = shadowOf(activity)
        // Keeps whatever request starting the activity already made, so the click below must add a
        // new one rather than be credited with that one.
        val onResume = permissions.lastRequestedPermission
        activity.findViewById<View>(R.id.permissionButton).performClick()
        // assertNotSame compares identity, so this holds only if the click produced a new request
        // object.
        assertNotSame(onResume, permissions.lastRequestedPermission)
        // single() also fails if the click asked for more than one permission at once.
        assertEquals(Manifest.permission.CAMERA, permissions.lastRequestedPermission.requestedPermissions.single())
    }
}
