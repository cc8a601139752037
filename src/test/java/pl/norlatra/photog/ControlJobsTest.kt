/*
 * Feeds synthetic touches and clicks to MainActivity under Robolectric and checks both the
 * controller's values and the readouts that mirror them. The touches go to the side rail's rows,
 * the editor's vertical slider, the ring dial, a two-finger pinch on the viewfinder frame, and the
 * top bar and settings popup. Rows are addressed by child index: 0 ISO, 1 shutter, 2 EV, 3 WB, 4
 * focus. Two tests call AppHost.start again to check that a choice survives a fresh activity.
 */
package pl.norlatra.photog

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPopupMenu
import pl.norlatra.photog.ui.GridOverlayView

/** Manual controls, zoom, the top bar's toggles and the settings menu. */
@RunWith(RobolectricTestRunner::class)
class ControlJobsTest {
    /**
     * The down time and the event time are the same, and the meta state is 0. This is enough for
     * StepView, which reads only the action and the coordinates.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    /** Drags from the middle of [view] to the point at fractions (fx, fy) of its size. */
    private fun drag(view: View, fx: Float, fy: Float) {
        // Before layout the width is 0, and every touch would land at (0, 0), so the helper waits
        // for layout first.
        AppHost.idleUntil { view.width > 0 }
        // StepView acts on DOWN, MOVE and UP alike. The press at the middle may already change the
        // index, but the UP at the target sets the final one.
        touch(view, MotionEvent.ACTION_DOWN, view.width / 2f, view.height / 2f)
        touch(view, MotionEvent.ACTION_MOVE, view.width * fx, view.height * fy)
        touch(view, MotionEvent.ACTION_UP, view.width * fx, view.height * fy)
    }

    /**
     * The row order follows the rail's children, so reordering the rail shifts every index used in
     * these tests.
     */
    private fun rail(activity: MainActivity, row: Int): View =
        activity.findViewById<LinearLayout>(R.id.railList).getChildAt(row)

    private fun value(row: View) = row.findViewById<TextView>(R.id.rowValue).text.toString()

    @Test
    fun railRowOpensTheEditorWhoseSliderAndAutoSetTheControl() {
        val activity = AppHost.startPreview()
        val iso = rail(activity, 0)
        iso.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.editorPanel).visibility)
        assertEquals("ISO", activity.findViewById<TextView>(R.id.editorTitle).text.toString())
        // Dragging to the slider's top picks the last ISO step of the stand-in's 50..3200.
        val slider = activity.findViewById<View>(R.id.editorSlider)
        // y = 0 lies above the slider's track, which starts 10 dp down. The fraction comes out
        // above 1, is clamped to 1, and picks the last step, 3200.
        drag(slider, 0.5f, 0f)
        assertEquals(3200, activity.controller.values.iso)
        assertEquals("3200", activity.findViewById<TextView>(R.id.editorValue).text.toString())
        assertEquals("3200", value(iso))
        // AUTO clears the stored value to null, and the row shows "AUTO".
        activity.findViewById<View>(R.id.autoButton).performClick()
        assertNull(activity.controller.values.iso)
        assertEquals("AUTO", value(iso))
        iso.performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.editorPanel).visibility)
    }

    @Test
    fun ringGlyphPicksTheControlTheDialSetsItAndTheSurfaceIsRemembered() {
        val activity = AppHost.startPreview()
        // Switches the control surface from the rail to the ring dial. Both visibilities are
        // checked because only one of them is shown.
        activity.findViewById<View>(R.id.btnSurface).performClick()
        val dial = activity.findViewById<View>(R.id.ringDial)
        assertEquals(View.VISIBLE, dial.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.railList).visibility)
        // Glyphs in order ISO, S, EV, WB, AF: pick EV, then drag to the dial's right end (+2 EV).
        activity.findViewById<LinearLayout>(R.id.ringGlyphs).getChildAt(2).performClick()
        // At (width, height) the dial gets atan2(0, width/2) = 0, which is fraction 1, so it picks
        // the last of EV's 13 positions. Index 6 is +2.0, which means one step is 1/3 EV.
        drag(dial, 1f, 1f)
        assertEquals(6, activity.controller.values.evIndex)
        assertEquals("EV +2.0", activity.findViewById<TextView>(R.id.ringValue).text.toString())
        assertEquals("+2.0", value(rail(activity, 2)))

        // A fresh start closes the earlier activity. The dial is still shown, so the surface
        // choice was stored.
        val again = AppHost.start().get()
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.ringDial).visibility)
    }

    @Test
    fun axisMappingKeepsAutoSlotsEvOffsetAndSnapsToTheCameraSteps() {
        val activity = AppHost.startPreview()
        // EV -6..6 has no AUTO slot: 0 EV sits in the middle of 13 positions.
        assertEquals("0", value(rail(activity, 2)))
        // The fill's scaleX is the position's fraction: index 6 of 13 gives 6/12 = 0.5.
        assertEquals(0.5f, rail(activity, 2).findViewById<View>(R.id.rowFill).scaleX, 0.001f)
        // Index 0 of ISO, shutter, WB and focus is AUTO (AF for focus).
        assertEquals(listOf("AUTO", "AUTO", "AUTO", "AF"), listOf(0, 1, 3, 4).map { value(rail(activity, it)) })
        // ISO 3200 on the back camera; the front camera's steps end at 1600, so it snaps there.
        rail(activity, 0).performClick()
        val slider = activity.findViewById<View>(R.id.editorSlider)
        drag(slider, 0.5f, 0f)
        activity.findViewById<View>(R.id.btnSwitchCamera).performClick()
        // The row is polled because the camera switch completes later. The row shows the snapped
        // 1600 while the stored ISO stays 3200.
        assertTrue(AppHost.idleUntil { value(rail(activity, 0)) == "1600" })
        assertEquals(3200, activity.controller.values.iso)
    }

    @Test
    fun pinchZoomsUpToTheMaximumAndSwitchingCameraResetsIt() {
        val activity = AppHost.startPreview()
        // The pinch goes to the frame, not the viewfinder, so the frame's touch handling does the
        // zoom.
        val frame = activity.findViewById<View>(R.id.viewfinderFrame)
        /** One two-finger gesture whose span goes from [from] to [to] pixels, once it has begun. */
        fun pinch(from: Float, to: Float) {
            val t = SystemClock.uptimeMillis()
            val ids = Array(2) { i -> MotionEvent.PointerProperties().apply { id = i } }
            fun send(action: Int, span: Float) {
                // The two pointers sit span pixels apart, centred on the frame's middle at y =
                // 200.
                val coords = Array(2) { i -> MotionEvent.PointerCoords().apply { x = frame.width / 2f + (i - 0.5f) * span; y = 200f } }
                frame.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
            }
            // Puts pointer index 1 into the action bits, so the POINTER_DOWN and POINTER_UP events
            // refer to the second finger.
            val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
            send(MotionEvent.ACTION_DOWN, from)
            // The second finger lands 40 px short of from. The next move restores the span, and
            // from there on the span grows from from to to.
            send(MotionEvent.ACTION_POINTER_DOWN or second, from - 40)
            send(MotionEvent.ACTION_MOVE, from)  // the detector begins here
            send(MotionEvent.ACTION_MOVE, to)
            send(MotionEvent.ACTION_POINTER_UP or second, to)
            send(MotionEvent.ACTION_UP, to)
        }
        // A span going from 200 to 300 gives 300/200 = 1.5 times the current zoom.
        pinch(200f, 300f)
        assertEquals(1.5f, activity.controller.values.zoomRatio, 0.01f)
        val readout = activity.findViewById<TextView>(R.id.zoomReadout)
        assertEquals(View.VISIBLE, readout.visibility)
        assertEquals("1.5×", readout.text.toString())
        // Each pinch out multiplies, but never past the stand-in's 8×.
        repeat(6) { pinch(200f, 300f) }
        assertEquals(8f, activity.controller.values.zoomRatio, 0f)

        // Switching cameras resets the zoom to 1 and hides the readout. The test also starts on
        // the back camera, as facingBack turns false.
        activity.findViewById<View>(R.id.btnSwitchCamera).performClick()
        assertEquals(1f, activity.controller.values.zoomRatio, 0f)
        assertFalse(activity.controller.facingBack)
        assertEquals(View.GONE, readout.visibility)
    }

    @Test
    fun flashGridAndAspectToggleInTheirCycles() {
        val activity = AppHost.startPreview()
        val flash = activity.findViewById<TextView>(R.id.btnFlash)
        flash.performClick()
        assertTrue(activity.controller.values.flashOn)
        assertEquals("Flash on", flash.text.toString())

        val grid = activity.findViewById<GridOverlayView>(R.id.gridOverlay)
        // Four clicks go through three visible grids, and the fourth turns the overlay off and
        // hides the view.
        val modes = (1..4).map { activity.findViewById<View>(R.id.btnGrid).performClick(); grid.mode to grid.visibility }
        assertEquals(listOf(GridOverlayView.Mode.THIRDS to View.VISIBLE, GridOverlayView.Mode.GOLDEN to View.VISIBLE,
            GridOverlayView.Mode.SQUARE to View.VISIBLE, GridOverlayView.Mode.OFF to View.GONE), modes)

        val aspect = activity.findViewById<TextView>(R.id.btnAspect)
        // Records the label after each of three clicks.
        val labels = (1..3).map { aspect.performClick(); aspect.text.toString() }
        assertEquals(listOf("16:9", "1:1", "4:3"), labels)
    }

    @Test
    fun settingsMenuTogglesEachChoiceAndTheAiChoicesAreRemembered() {
        val activity = AppHost.startPreview()
        // Opens the popup fresh for each choice and calls its click listener through the shadow,
        // because Robolectric does not click the menu on screen.
        fun choose(title: String) {
            activity.findViewById<View>(R.id.btnSettings).performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            // single() fails if no item, or more than one item, has that title.
            val item = (0 until popup.menu.size()).map(popup.menu::getItem).single { it.title == title }
            org.robolectric.Shadows.shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        }
        choose("RAW (DNG)")
        assertTrue(activity.controller.values.rawEnabled)
        choose("Live histogram")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.histogramView).visibility)
        // After these three toggles, both enhance and HDR read off on the controller.
        choose("AI enhance")
        choose("HDR")
        choose("AI live preview")
        assertFalse(activity.controller.enhanceEnabled)
        assertFalse(activity.controller.hdrEnabled)

        // A fresh activity keeps enhance and HDR off and shows AI live preview unchecked, so these
        // choices are stored.
        val again = AppHost.start().get()
        assertFalse(again.controller.enhanceEnabled)
        assertFalse(again.controller.hdrEnabled)
        again.findViewById<View>(R.id.btnSettings).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        assertFalse((0 until menu.size()).map(menu::getItem).single { it.title == "AI live preview" }.isChecked)
    }
}
