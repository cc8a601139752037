/*
 * Checks MainActivity's screen-level parts: the capability notice for a start with basic = true,
 * the language popup, the gallery intent, the coffee button and the ad container. It also checks
 * that, in ring mode, taps land on whatever view is drawn on top. Each test starts fresh
 * activities through AppHost. The notice's dismissal and Supporter.donated outlive an activity, so
 * a second start in the same test sees them. The @After hook resets donated so later tests start
 * unpaid.
 */
package pl.norlatra.photog

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import pl.norlatra.applib.support.Supporter

/** The capability notice, the gallery, language and coffee buttons, and the ad banner. */
@RunWith(RobolectricTestRunner::class)
class ScreenJobsTest {
    @After
    fun unpaid() {
        // donated is a static flag on an object, so without this reset the coffee test's true
        // would hide the button in every test run after it.
        Supporter.donated = false
    }

    @Test
    fun deviceLackingFeaturesListsThemHidesTheirControlsAndTheDismissalIsRemembered() {
        val activity = AppHost.start(basic = true).get()
        val notice = activity.findViewById<ViewGroup>(R.id.compatContainer)
        assertEquals(View.VISIBLE, notice.visibility)
        // The card joins labels with newlines and a "• " prefix; removing the prefix compares the
        // bare labels in the order the activity passed them.
        assertEquals(listOf("Manual exposure", "Manual white balance", "Manual focus", "RAW photos", "4K video", "Flash", "Front camera"),
            activity.findViewById<TextView>(pl.norlatra.applib.R.id.compatItems).text.lines().map { it.removePrefix("• ") })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnFlash).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnSwitchCamera).visibility)
        // Only EV is left on the rail.
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.railList).childCount)

        activity.findViewById<View>(pl.norlatra.applib.R.id.compatClose).performClick()
        assertEquals(View.GONE, notice.visibility)
        // The second start shares the stored preferences, so the dismissal saved under the card's
        // key keeps the notice hidden.
        val again = AppHost.start(basic = true).get()
        assertEquals(View.GONE, again.findViewById<View>(R.id.compatContainer).visibility)
    }

    @Test
    fun fullDeviceShowsNoNotice() {
        val activity = AppHost.start().get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.compatContainer).visibility)
        // Five rail entries on a full device, against the single EV entry on the basic start.
        assertEquals(5, activity.findViewById<LinearLayout>(R.id.railList).childCount)
    }

    @Test
    fun languageMenuOffersTheSystemDefaultAndTheAppsLanguagesAndAppliesTheChoice() {
        val activity = AppHost.start().get()
        val button = activity.findViewById<TextView>(R.id.languageButton)
        button.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val items = (0 until popup.menu.size()).map(popup.menu::getItem)
        // Item 0 is the system default, built from an empty tag; the rest come from the app's
        // locales_config.xml, here only English.
        assertEquals(listOf("System default", "English"), items.map { it.title.toString() })
        // Calls the listener directly; item 1 maps through its itemId to tags[1], "en".
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(items[1])
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // The button shows the applied locale's language code, upper-cased.
        assertEquals("EN", button.text.toString())
    }

    @Test
    fun galleryButtonOpensTheSystemGallery() {
        val activity = AppHost.start().get()
        activity.findViewById<View>(R.id.editButton).performClick()
        // nextStartedActivity takes the intent that the click started from the application's
        // queue.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, intent.data)
        assertEquals("image/*", intent.type)
    }

    @Test
    fun coffeeButtonShowsUntilPaidAndTheBannerStaysEmpty() {
        val activity = AppHost.start().get()
        val coffee = activity.findViewById<View>(R.id.coffeeButton)
        assertEquals(View.VISIBLE, coffee.visibility)
        coffee.performClick()
        assertEquals("Donations are not available in this build.", ShadowToast.getTextOfLatestToast())
        // AdsManager.attach only empties the container, so no banner view is ever added.
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.adContainer).childCount)

        Supporter.donated = true
        // A fresh activity started after donated is set hides the button.
        assertEquals(View.GONE, AppHost.start().get().findViewById<View>(R.id.coffeeButton).visibility)
    }

    /** Taps the middle of [view] through the window's root, where whatever is drawn on top takes it. */
    private fun tap(activity: MainActivity, view: View) {
        // getLocationInWindow fills at with the view's left and top in window pixels; adding half
        // the width and height gives the centre.
        val at = IntArray(2).also(view::getLocationInWindow)
        val (x, y) = at[0] + view.width / 2f to at[1] + view.height / 2f
        val t = SystemClock.uptimeMillis()
        // Sends down then up at the same time and point through the decor view, so hit-testing
        // picks the topmost view there instead of clicking the view directly.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        // Idling runs any click handling posted to the main looper before the caller reads state.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun inRingModeEachGlyphAndTheGalleryAndSwitchButtonsTakeTheirOwnTaps() {
        val activity = AppHost.start().get()
        activity.findViewById<View>(R.id.btnSurface).performClick()
        val glyphs = activity.findViewById<LinearLayout>(R.id.ringGlyphs)
        // Waits for layout so the glyphs have real positions to tap.
        AppHost.idleUntil { glyphs.height > 0 }
        // Taps from the last child to the first, reading the first word of ringValue after each
        // tap; the expected list means child 0 is ISO and the last child is Focus.
        val picked = (glyphs.childCount - 1 downTo 0).map { tap(activity, glyphs.getChildAt(it))
            activity.findViewById<TextView>(R.id.ringValue).text.split(" ")[0] }
        assertEquals(listOf("Focus", "WB", "EV", "Shutter", "ISO"), picked)
        // The gallery and switch buttons rise level with the raised shutter.
        val middle = { id: Int -> activity.findViewById<View>(id).let { IntArray(2).also(it::getLocationInWindow)[1] + it.height / 2 } }
        // Compares vertical centres in window pixels; List(2) repeats the shutter's centre, once
        // for each button.
        assertEquals(List(2) { middle(R.id.captureButton) }, listOf(middle(R.id.editButton), middle(R.id.btnSwitchCamera)))
        tap(activity, activity.findViewById(R.id.editButton))
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        tap(activity, activity.findViewById(R.id.btnSwitchCamera))
        // The switch tap reached the camera switch, so the controller now faces front.
        assertEquals(false, activity.controller.facingBack)
    }
}
