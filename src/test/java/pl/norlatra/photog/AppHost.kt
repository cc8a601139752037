package pl.norlatra.photog

import android.Manifest
import android.graphics.SurfaceTexture
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import pl.norlatra.photog.ui.ViewfinderView

/** Does the host's part for the start and the tests: the camera, the permission, the compositor. */
object AppHost {
    fun start(granted: Boolean = true, basic: Boolean = false): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        StandInCamera.install(app, basic)
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        if (granted) showSurface(controller.get().findViewById(R.id.viewfinder))
        return controller
    }

    /** Makes the viewfinder's surface available and tells its listener, as the compositor would. */
    fun showSurface(viewfinder: ViewfinderView) {
        viewfinder.setSurfaceTexture(SurfaceTexture(false))
        viewfinder.surfaceTextureListener!!.onSurfaceTextureAvailable(
            viewfinder.surfaceTexture!!, viewfinder.width, viewfinder.height)
    }

    /** Runs the main looper, letting the camera and worker threads go on, until [done] holds. */
    fun idleUntil(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
