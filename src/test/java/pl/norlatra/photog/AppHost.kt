package pl.norlatra.photog

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraManager
import android.os.Looper
import java.io.ByteArrayOutputStream
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import pl.norlatra.photog.camera.CameraController
import pl.norlatra.photog.ui.ViewfinderView

/** Does the host's part for the start and the tests: the camera, the permission, the compositor. */
object AppHost {
    private var running: ActivityController<MainActivity>? = null

    /** Starts MainActivity, first closing one that an earlier start left running. */
    fun start(granted: Boolean = true, basic: Boolean = false): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric clears the cameras before each test: none means a test's first start.
        if ((app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).cameraIdList.isEmpty()) {
            StandInCamera.install(app, basic)
            running = null
        }
        running?.pause()?.stop()?.destroy()
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        running = controller
        if (granted) showSurface(controller.get().findViewById(R.id.viewfinder))
        return controller
    }

    /** Starts the app and waits until the camera's preview session is configured. */
    fun startPreview(basic: Boolean = false): MainActivity {
        val activity = start(basic = basic).get()
        check(idleUntil { session(activity.controller) != null }) { "no preview session" }
        // The camera thread posts onPreviewStarted before it sets the session: run that post too.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    fun session(controller: CameraController): Any? =
        CameraController::class.java.getDeclaredField("session").apply { isAccessible = true }.get(controller)

    /** Makes the viewfinder's surface available and tells its listener, as the compositor would. */
    fun showSurface(viewfinder: ViewfinderView) {
        viewfinder.setSurfaceTexture(SurfaceTexture(false))
        viewfinder.surfaceTextureListener!!.onSurfaceTextureAvailable(
            viewfinder.surfaceTexture!!, viewfinder.width, viewfinder.height)
    }

    /** A 40x30 JPEG of one colour, as a camera frame. */
    fun jpeg(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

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
