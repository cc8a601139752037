package pl.norlatra.photog

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.norlatra.photog.ui.ViewfinderView

/**
 * The start: runs PhotoG in its host, Robolectric, on the stand-in camera with the camera
 * permission granted, and prints what the screen shows. Run it with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val activity = AppHost.start().get()
        val viewfinder = activity.findViewById<ViewfinderView>(R.id.viewfinder)
        val frame = activity.findViewById<View>(R.id.viewfinderFrame)
        // The preview sets the viewfinder's aspect ratio, so it no longer fills its frame.
        val started = AppHost.idleUntil { viewfinder.measuredHeight in 1 until frame.height }
        println("PhotoG, ${activity.window.decorView.width}x${activity.window.decorView.height} px:")
        show(activity.window.decorView, "  ")
        println(if (started) "Preview started: viewfinder ${viewfinder.measuredWidth}x${viewfinder.measuredHeight} px"
            else "Preview not started")
    }

    private fun show(view: View, indent: String) {
        if (!view.isShown) return
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() } ?: view.contentDescription
        if (view.id != View.NO_ID && view.id > 0x7f000000) {
            val name = view.resources.getResourceEntryName(view.id)
            println("$indent$name (${view.javaClass.simpleName})" + (text?.let { ": \"$it\"" } ?: ""))
        } else if (text != null) {
            println("$indent${view.javaClass.simpleName}: \"$text\"")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
