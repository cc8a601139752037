/*
 * Runs a single-activity camera screen that binds the viewfinder to a CameraController and turns
 * device capabilities, saved preferences and user input into CameraValues updates. onCreate probes
 * capabilities first, then decides which manual controls exist and builds the ring glyphs and rail
 * rows from that list. Each wheel, slider or chip change goes through axisApply or a values.copy
 * call, then controller.applyValues, and the views are redrawn from the same values. Photo, video,
 * timelapse and light painting share the one shutter button, and isBusy blocks mode switches while
 * a capture runs. Handler runnables on the main looper drive the self-timer, recording clock and
 * histogram, and onPause cancels them.
 */
package pl.norlatra.photog

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Size
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import android.view.ScaleGestureDetector

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.util.Locale

import pl.norlatra.applib.ads.Ads
import pl.norlatra.applib.ads.AdsConfig
import pl.norlatra.applib.ads.AdsManager
import pl.norlatra.applib.locale.LanguageMenu
import pl.norlatra.applib.support.Supporter
import pl.norlatra.applib.ui.CompatibilityCard
import pl.norlatra.applib.update.AppUpdater
import pl.norlatra.photog.camera.CameraController
import pl.norlatra.photog.camera.CameraSteppers
import pl.norlatra.photog.camera.CameraValues
import pl.norlatra.photog.capability.CapabilityReport
import pl.norlatra.photog.capability.DeviceCapabilities
import pl.norlatra.photog.databinding.ActivityMainBinding
import pl.norlatra.photog.modes.LightPaintingRunner
import pl.norlatra.photog.modes.TimelapseMath
import pl.norlatra.photog.modes.TimelapseRunner
import pl.norlatra.photog.ui.GridOverlayView
import pl.norlatra.photog.ui.HistogramMath
import pl.norlatra.photog.ui.PreviewLook

/**
 * Single-screen camera UI: the viewfinder, manual controls shown as a rail or a ring dial,
 * and a top bar of toggles. Photo mode has a self-timer; video mode records with optional audio.
 */
class MainActivity : AppCompatActivity(), CameraController.Listener {

    /**
     * Selects what onShutter does; selectMode also uses it to colour the strip and to decide
     * whether the timer chip shows the self-timer or the timelapse interval.
     */
    private enum class Mode { PHOTO, VIDEO, TIMELAPSE, LIGHT }

    /**
     * Assigned first in onCreate; every view access below relies on it.
     */
    internal lateinit var binding: ActivityMainBinding
    internal lateinit var controller: CameraController
    /**
     * Set once in onCreate from DeviceCapabilities.probe and read later to gate the RAW menu item,
     * flash and camera-flip buttons, and the manual controls.
     */
    private lateinit var capabilities: CapabilityReport

    /**
     * Created when the activity is constructed, attached to the ad container in onCreate and
     * released in onDestroy.
     */
    private val adsManager: AdsManager = Ads.create(AdsConfig(BuildConfig.AD_FEED_URL, BuildConfig.ADMOB_BANNER_ID))
    private val appUpdater by lazy { AppUpdater(this) }
    /**
     * Holds the control surface choice and the three AI toggles, so they survive restarts; reads
     * in onCreate use the same keys as the writes in the toggles.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("photog_ui", MODE_PRIVATE) }

    /**
     * Posts the self-timer, recording clock and histogram loops on the main thread, so they can
     * touch views directly.
     */
    internal val uiHandler = Handler(Looper.getMainLooper())

    // AI Live preview toggle from the settings menu
    private var aiLive = true
    /**
     * Starts as PHOTO, and onCreate calls selectMode(Mode.PHOTO) again to colour the strip to
     * match.
     */
    private var mode = Mode.PHOTO

    private var values = CameraValues()   // empty ⇒ full AUTO pipeline

    // State of the toggle top-bar chips
    private var histogramOn = false
    /**
     * Index into ASPECT_LABELS, advanced modulo its size by the aspect chip.
     */
    private var aspectIndex = 0
    /**
     * Index into the parallel TIMER_SECONDS and TIMER_LABELS arrays; 0 means no delay.
     */
    private var timerIndex = 0
    /**
     * Kept so that a second shutter tap, onPause or stopRunningCaptures can cancel a pending
     * countdown.
     */
    private var selfTimerRunnable: Runnable? = null
    // Timelapse interval, an index into TimelapseMath.INTERVAL_CHOICES_MS; 1 s at first.
    private var intervalIndex = 1
    /**
     * Non-null only while a timelapse runs; isBusy checks it, and stopRunningCaptures clears it.
     */
    private var timelapse: TimelapseRunner? = null
    /**
     * Assigned only after start() reports running, so a non-null value always means a light
     * painting is in progress.
     */
    private var lightPainting: LightPaintingRunner? = null
    /**
     * Built in code by setUpModes, which has to run before the first selectMode that colours them.
     */
    private lateinit var modeTimelapse: TextView
    private lateinit var modeLight: TextView

    // Start time of the current recording, for the elapsed label.
    private var recordStartMs = 0L
    /**
     * Created in setUpZoom and fed every touch on the viewfinder frame.
     */
    private lateinit var scaleDetector: ScaleGestureDetector

    /**
     * When the user answers the request, the permission card shows if refused and hides if
     * granted, and a grant starts the camera at once.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        binding.permissionCard.visibility = if (granted) View.GONE else View.VISIBLE
        if (granted) controller.start()
    }

    /**
     * Video starts whatever the answer is; a refusal only adds a toast and records without audio.
     */
    private val audioPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) toast(R.string.mic_permission_needed)
        startVideo(withAudio = granted)
    }

    /**
     * The order of calls matters here: capabilities are probed before the controller is built and
     * the control list is derived; glyphs and rail rows need controlsAvailable, selectMode needs
     * the mode items from setUpModes, and renderAll needs active to be set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Pad the top bar by the system bar inset.
        val pad = binding.topBar.paddingTop
        // The original padding is captured once, outside the listener, so repeated inset
        // dispatches add bars.top to the same base instead of stacking it again each time.
        ViewCompat.setOnApplyWindowInsetsListener(binding.topBar) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, pad + bars.top, v.paddingRight, v.paddingBottom)
            insets
        }
        LanguageMenu.attach(binding.languageButton)
        // The donate button stays hidden once Supporter reports a donation.
        binding.coffeeButton.visibility = if (!Supporter.hasDonated(this)) View.VISIBLE else View.GONE
        binding.coffeeButton.setOnClickListener { Supporter.openDonate(this) }

        // Probe what this device can do; the controller and the controls are shaped by it.
        capabilities = DeviceCapabilities.probe(this)
        // Turns each unsupported capability into a localized label to show on the compatibility
        // card.
        CompatibilityCard.show(
            binding.compatContainer,
            capabilities.unsupportedLabelIds().map { getString(it) },
            "photog_compat_notice"
        )

        // The activity passes itself as the listener, so camera results arrive in onCameraError,
        // onPhotoSaved, onVideoSaved and onPreviewStarted below.
        controller = CameraController(this, binding.viewfinder, capabilities, this)

        // Override default AI settings based on SharedPreferences state.
        controller.enhanceEnabled = prefs.getBoolean("ai_enhance", true)
        // All three AI flags default to on when nothing is saved yet.
        controller.hdrEnabled = prefs.getBoolean("ai_hdr", true)
        aiLive = prefs.getBoolean("ai_live", true)

        // Available controls follow the detected manual support, in a fixed order.
        controlsAvailable = buildList {
            // ISO and shutter appear together only with manual exposure; EV is added on every
            // device, so controlsAvailable is never empty and first() cannot throw.
            if (capabilities.manualExposure) {
                add(Control.ISO)
                add(Control.SHUTTER)
            }
            add(Control.EV)
            if (capabilities.manualWhiteBalance) add(Control.WB)
            if (capabilities.manualFocus) add(Control.FOCUS)
        }
        // The first available control, ISO on a manual-exposure device and EV otherwise, is the
        // one the ring and editor start on.
        active = controlsAvailable.first()
        // Any saved value other than "ring", or no value at all, gives the rail.
        surface = if (prefs.getString("surface", "rail") == "ring") Surface.RING else Surface.RAIL

        // These three have to follow the control list setup because they iterate controlsAvailable
        // and read active.
        buildGlyphs()
        buildRail()
        setUpControlSurfaces()
        setUpModes()
        setUpTopBar()

        // Shutter behaviour depends on the active mode.
        binding.captureButton.setOnClickListener { onShutter() }
        // Zoom goes back to 1× before the flip and the full values are re-applied, so the camera
        // that opens gets the current manual settings with zoom reset; the zoom readout is hidden
        // to match.
        binding.btnSwitchCamera.setOnClickListener {
            values = values.copy(zoomRatio = 1f)
            controller.flip()
            controller.applyValues(values)
            binding.zoomReadout.visibility = View.GONE
        }
        binding.btnSwitchCamera.visibility =
            if (capabilities.frontCamera) View.VISIBLE else View.GONE

        // Installs the pinch listener on the viewfinder frame; it has to come after the controller
        // exists, because onScale queries maxZoom.
        setUpZoom()

        // Bottom-left affordance: opens the system gallery.
        binding.editButton.setOnClickListener { openGallery() }
        binding.btnSurface.setOnClickListener { toggleSurface() }
        binding.btnFlash.visibility = if (capabilities.flash) View.VISIBLE else View.GONE
        binding.permissionButton.setOnClickListener {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }

        // Ads and the update check start only after the layout is in place, since the ad manager
        // is given a view from the binding.
        adsManager.attach(binding.adContainer)
        appUpdater.check()

        // applySurface runs after the control surfaces are wired, and renderAll finally draws the
        // controls from the starting values.
        selectMode(Mode.PHOTO)
        applySurface()
        renderAll()
    }

    /**
     * The scale factor multiplies the current ratio, so a pinch of 1.1 at 2.0× gives 2.2×, clamped
     * to between 1× and the controller's maxZoom.
     */
    private fun setUpZoom() {
        // Pinch on the viewfinder to zoom. When the device only supports 1× the gesture
        // is not consumed by the detector.
        scaleDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // maxZoom is read on each scale event, so after a camera flip the limit follows
            // whichever camera is active.
            override fun onScale(d: ScaleGestureDetector): Boolean {
                val maxZoom = controller.maxZoom()
                if (maxZoom <= 1f) return false
                val next = (values.zoomRatio * d.scaleFactor).coerceIn(1f, maxZoom)
                // Values are re-applied and the readout shown only when the clamped ratio actually
                // changes, so pinching past a limit does nothing.
                if (next != values.zoomRatio) {
                    values = values.copy(zoomRatio = next)
                    controller.applyValues(values)
                    showZoom(next)
                }
                return true
            }
        })
        // The frame's own touch handling is replaced, so any tap behaviour would have to be added
        // in this listener.
        binding.viewfinderFrame.setOnTouchListener { _, e ->
            scaleDetector.onTouchEvent(e)
            true  // claim every gesture
        }
    }

    /**
     * Kept as a field so that the same instance can be removed and posted again.
     */
    private val hideZoomReadout = Runnable { binding.zoomReadout.visibility = View.GONE }

    /**
     * Each zoom change cancels the pending hide and schedules a new one, so the readout disappears
     * 1.2 s after the last change; Locale.US keeps the decimal point a dot, as in "2.2×".
     */
    private fun showZoom(z: Float) {
        binding.zoomReadout.text = String.format(Locale.US, "%.1f×", z)
        binding.zoomReadout.visibility = View.VISIBLE
        binding.zoomReadout.removeCallbacks(hideZoomReadout)
        binding.zoomReadout.postDelayed(hideZoomReadout, 1200L)
    }

    /**
     * The camera starts here and stops in onPause, so every return to the foreground checks the
     * permission again and reopens the camera.
     */
    override fun onResume() {
        super.onResume()
        appUpdater.resume()

        if (hasPermission(Manifest.permission.CAMERA)) {
            binding.permissionCard.visibility = View.GONE
            controller.start()
        } else {
            binding.permissionCard.visibility = View.VISIBLE
            // When the permission is missing, the request is made on each resume, and its callback
            // starts the controller.
            cameraPermission.launch(Manifest.permission.CAMERA)
        }

        // Restarts the histogram loop that onPause removed, if the histogram was on before the
        // pause.
        if (histogramOn) uiHandler.post(histogramTick)
    }

    /**
     * Captures are stopped before controller.stop(), so a recording is ended while the camera is
     * still open.
     */
    override fun onPause() {
        // Don't leave a recording, timelapse or light painting running in the background.
        stopRunningCaptures()
        // The histogram and self-timer callbacks are removed so that none of them fires on a
        // paused activity.
        uiHandler.removeCallbacks(histogramTick)
        selfTimerRunnable?.let { uiHandler.removeCallbacks(it) }
        // The preview look is switched off here, and onPreviewStarted restores it from the current
        // toggles.
        PreviewLook.apply(binding.viewfinderFrame, false)
        controller.stop()
        super.onPause()
    }

    /**
     * Releases the ad manager that was attached in onCreate.
     */
    override fun onDestroy() {
        adsManager.destroy()
        super.onDestroy()
    }

    // ---- controls ----------------------------------------------------------------

    private fun isoSteps(): List<Int> = try { controller.isoSteps() } catch (e: Exception) { emptyList() }
    /**
     * If the controller throws, an empty list is returned, which leaves the axis with AUTO as its
     * only position; evRange falls back to 0..0 in the same way.
     */
    private fun shutterSteps(): List<Long> = try { controller.shutterSteps() } catch (e: Exception) { emptyList() }
    private fun evRange(): IntRange = try { controller.evRange() } catch (e: Exception) { 0..0 }
    /**
     * The getter reads CameraSteppers.wbSteps() again on every access.
     */
    private val wbSteps get() = CameraSteppers.wbSteps()

    private val focusStops = 11   // index 1..focusStops map linearly 0..1; index 0 is AUTO

    // Each continuous control becomes "AUTO + N discrete steps" so one wheel works for all.
    private fun axisCount(c: Control): Int = when (c) {
        // ISO, shutter and WB get one extra position for AUTO at index 0, and focus gets
        // focusStops + 1 = 12 positions; EV has no AUTO slot, so a range of -6..6 gives 13
        // positions.
        Control.ISO -> isoSteps().size + 1
        Control.SHUTTER -> shutterSteps().size + 1
        Control.WB -> wbSteps.size + 1
        // A range with no values counts as one position, so the wheel always has at least one.
        Control.EV -> evRange().count().coerceAtLeast(1)
        Control.FOCUS -> focusStops + 1
    }.coerceAtLeast(1)

    /**
     * Maps the current values onto a wheel position, using the same layout as axisCount, and
     * clamps the result into the valid range.
     */
    private fun axisIndex(c: Control): Int {
        val count = axisCount(c)
        val idx = when (c) {
            // A manual ISO snaps to the first step at or above it, and to the last step if it is
            // above them all; with steps [100, 200, 400, 800], ISO 300 gives index 3, which is
            // 400, and ISO 1600 gives 4.
            Control.ISO -> values.iso?.let { iso -> 1 + isoSteps().indexOfFirst { it >= iso }.let { i -> if (i < 0) isoSteps().lastIndex else i } } ?: 0
            Control.SHUTTER -> values.exposureNs?.let { ns -> 1 + shutterSteps().indexOfFirst { it >= ns }.let { i -> if (i < 0) shutterSteps().lastIndex else i } } ?: 0
            Control.WB ->  values.wbKelvin?.let { k -> 1 + wbSteps.indexOfFirst { it >= k }.let { i -> if (i < 0) wbSteps.lastIndex else i } } ?: 0
            // EV positions are offset by the range start, so with -6..6 an evIndex of 0 sits at
            // position 6.
            Control.EV -> values.evIndex - evRange().first
            // A fraction f goes to 1 + round(f × 10), so 0 maps to 1 and 1.0 maps to 11, the
            // inverse of axisApply.
            Control.FOCUS -> values.focusFraction?.let { f -> 1 + Math.round(f * (focusStops - 1)) } ?: 0
        }
        // The clamp also covers an empty step list, where the lookup above gives 0.
        return idx.coerceIn(0, count - 1)
    }

    /**
     * Index 0 means AUTO for every control except EV; any index that falls outside a step list
     * also comes out as AUTO, through getOrNull.
     */
    private fun axisLabel(c: Control, index: Int): String = when (c) {
        Control.ISO -> if (index == 0) AUTO else "${isoSteps().getOrNull(index - 1) ?: AUTO}"
        // The shutter time is stored in nanoseconds and turned into text by
        // CameraSteppers.shutterLabel.
        Control.SHUTTER -> shutterSteps().getOrNull(index - 1)?.let(CameraSteppers::shutterLabel) ?: AUTO
        Control.WB -> wbSteps.getOrNull(index - 1)?.let { "${it}K" } ?: AUTO
        Control.EV -> evLabelFor(evRange().first + index)
        Control.FOCUS -> if (index == 0) "AF"
                         else CameraSteppers.focusLabel((index - 1).toFloat() / (focusStops - 1))
    }

    /**
     * Each control writes its own field in a new copy of values; choosing index 0 sets the field
     * to null, which the isManual checks read as automatic.
     */
    private fun axisApply(c: Control, index: Int) {
        values = when (c) {
            Control.ISO -> values.copy(iso = if (index == 0) null else isoSteps().getOrNull(index - 1))
            Control.SHUTTER -> values.copy(exposureNs = if (index == 0) null else shutterSteps().getOrNull(index - 1))
            Control.WB ->  values.copy(wbKelvin = if (index == 0) null else wbSteps.getOrNull(index - 1))
            // EV stores the actual compensation index and not the wheel position: position 6 on
            // -6..6 stores 0.
            Control.EV -> values.copy(evIndex = evRange().first + index)
            Control.FOCUS -> values.copy(
                focusFraction = if (index == 0) null else (index - 1).toFloat() / (focusStops - 1)
            )
        }
        // Every change is pushed to the camera at once.
        controller.applyValues(values)
    }

    /** Wheel index meaning AUTO for a control (EV 0, others index 0). */
    private fun autoIndex(c: Control): Int = if (c == Control.EV) (0 - evRange().first).coerceIn(0, axisCount(c) - 1) else 0

    /**
     * EV counts as manual whenever it is not 0; the other controls count as manual whenever their
     * field is not null.
     */
    private fun isManual(c: Control): Boolean = when (c) {
        Control.ISO -> values.iso != null
        Control.SHUTTER -> values.exposureNs != null
        Control.WB -> values.wbKelvin != null
        // The manual state decides the neon-yellow colour of the rail values and of the inactive
        // glyphs.
        Control.EV -> values.evIndex != 0
        Control.FOCUS -> values.focusFraction != null
    }

    /**
     * Uses the controller's EV step pair, or 1 and 1 if the controller throws.
     */
    private fun evLabelFor(idx: Int): String =
        try { val s = controller.evStep(); CameraSteppers.evLabel(idx, s.first, s.second) }
        catch (e: Exception) { CameraSteppers.evLabel(idx, 1, 1) }

    /**
     * Looked up and uppercased again on every read, so it follows a change of language.
     */
    private val AUTO: String get() = getString(R.string.control_auto).uppercase()

    /**
     * Gives the localized name shown in the editor title and in the ring readout.
     */
    private fun controlTag(c: Control): String = when (c) {
        Control.ISO -> getString(R.string.control_iso)
        Control.SHUTTER -> getString(R.string.control_shutter)
        Control.WB -> getString(R.string.control_wb)
        Control.EV -> getString(R.string.control_ev)
        Control.FOCUS -> getString(R.string.control_focus)
    }

    /**
     * Gives the short fixed text shown on the ring's selector chips.
     */
    private fun glyphText(c: Control): String = when (c) {
        Control.ISO -> "ISO"; Control.SHUTTER -> "S"; Control.WB -> "WB"
        Control.EV -> "EV"; Control.FOCUS -> "AF"
    }

    /**
     * Gives the fixed label used for each rail row.
     */
    private fun railText(c: Control): String = when (c) {
        Control.ISO -> "ISO"; Control.SHUTTER -> "SHUT"; Control.WB -> "WB"
        Control.EV -> "EV"; Control.FOCUS -> "FOC"
    }

    // ---- control surfaces (rail + ring) --------------------------------------------

    private enum class Surface { RAIL, RING }

    /**
     * Set once in onCreate, in the order ISO, SHUTTER, EV, WB, FOCUS, with the unsupported
     * controls left out.
     */
    private lateinit var controlsAvailable: List<Control>
    /**
     * The control that the ring dial, editor slider and AUTO button act on.
     */
    private lateinit var active: Control
    /**
     * Saved under "surface" by toggleSurface and read back in onCreate.
     */
    private var surface = Surface.RAIL
    /**
     * True while the editor panel is open; a tap on the open row then closes it, not reopens it.
     */
    private var editing = false
    /**
     * LinkedHashMap keeps the glyphs in the order of controlsAvailable for rendering.
     */
    private val glyphViews = LinkedHashMap<Control, TextView>()
    /**
     * Holds one inflated row per control, in the same order as the glyphs.
     */
    private val railRows = LinkedHashMap<Control, View>()

    /**
     * The ring dial and the editor slider both apply to active and then redraw the rail, so the
     * two surfaces always show the same values.
     */
    private fun setUpControlSurfaces() {
        binding.ringDial.onIndexChanged = { i ->
            axisApply(active, i); updateRingValue(); renderRail()
        }
        binding.editorSlider.onIndexChanged = { i ->
            axisApply(active, i); binding.editorValue.text = axisLabel(active, i); renderRail()
        }
        // AUTO goes to index 0, except for EV, where it goes to the position that holds EV 0.
        binding.autoButton.setOnClickListener {
            val a = autoIndex(active)
            axisApply(active, a)
            // The value has already been applied above, so the slider is only moved here, with
            // setIndexSilently.
            binding.editorSlider.setIndexSilently(a)
            binding.editorValue.text = axisLabel(active, a)
            renderRail()
        }
    }

    /**
     * Clears the glyph container and the map before building, so calling this again does not leave
     * duplicate glyphs.
     */
    private fun buildGlyphs() {
        binding.ringGlyphs.removeAllViews()
        glyphViews.clear()
        controlsAvailable.forEach { control ->
            val glyph = TextView(this).apply {
                text = glyphText(control)
                gravity = Gravity.CENTER
                textSize = 10f
                setTextColor(ContextCompat.getColor(context, pl.norlatra.applib.R.color.text_secondary))
                setBackgroundResource(R.drawable.chip_background)
                layoutParams = LinearLayout.LayoutParams(dp(36), dp(36)).apply { bottomMargin = dp(8) }
                // Tapping a glyph only changes which control the ring edits; the rail is left
                // alone.
                setOnClickListener { active = control; renderRing() }
            }
            binding.ringGlyphs.addView(glyph)
            glyphViews[control] = glyph
        }
    }

    /**
     * Each row's fill bar is scaled from a left pivot, so its width shows how far the control is
     * along its axis.
     */
    private fun buildRail() {
        binding.railList.removeAllViews()
        railRows.clear()
        controlsAvailable.forEach { control ->
            val row = layoutInflater.inflate(R.layout.rail_row, binding.railList, false)
            row.findViewById<TextView>(R.id.rowLabel).text = railText(control)
            row.findViewById<View>(R.id.rowFill).pivotX = 0f
            // A tap on the row already open closes the editor; a tap on any other row switches the
            // editor to that control.
            row.setOnClickListener {
                if (editing && active == control) closeEditor() else openEditor(control)
            }
            binding.railList.addView(row)
            railRows[control] = row
        }
    }

    private fun renderAll() { renderRing(); renderRail() }

    /**
     * The dial's positions are reset before its index is set, so the index always falls within the
     * new count.
     */
    private fun renderRing() {
        val count = axisCount(active); val idx = axisIndex(active)
        binding.ringDial.setPositions(count)
        binding.ringDial.setIndexSilently(idx)
        updateRingValue()
        // The active glyph gets an accent background and a fixed text colour; the others get no
        // tint and are yellow when manual, secondary colour otherwise.
        glyphViews.forEach { (control, view) ->
            val on = control == active
            view.setTextColor(if (on) 0xFF05070A.toInt() else ContextCompat.getColor(this, if (isManual(control)) pl.norlatra.applib.R.color.neon_yellow else pl.norlatra.applib.R.color.text_secondary))
            view.backgroundTintList = if (on) ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.accent)) else null
        }
    }

    private fun updateRingValue() {
        binding.ringValue.text = "${controlTag(active)} ${axisLabel(active, axisIndex(active))}"
    }

    /**
     * Fill fraction = index / (count − 1); ISO with five positions at index 2 fills 0.5, and a
     * control with a single position stays at 0.
     */
    private fun renderRail() {
        railRows.forEach { (control, row) ->
            val count = axisCount(control); val idx = axisIndex(control)
            val frac = if (count > 1) idx.toFloat() / (count - 1) else 0f
            row.findViewById<View>(R.id.rowFill).scaleX = frac
            val value = row.findViewById<TextView>(R.id.rowValue)
            value.text = axisLabel(control, idx)
            value.setTextColor(ContextCompat.getColor(this,
                if (isManual(control)) pl.norlatra.applib.R.color.neon_yellow else pl.norlatra.applib.R.color.text_primary))
        }
    }

    /**
     * Opening the editor also makes this control the active one, so the ring readout follows it.
     */
    private fun openEditor(control: Control) {
        active = control; editing = true
        val count = axisCount(control); val idx = axisIndex(control)
        binding.editorTitle.text = controlTag(control)
        binding.editorValue.text = axisLabel(control, idx)
        binding.editorSlider.setPositions(count)
        binding.editorSlider.setIndexSilently(idx)
        binding.editorPanel.visibility = View.VISIBLE
    }

    private fun closeEditor() { editing = false; binding.editorPanel.visibility = View.GONE }

    /**
     * The choice is saved before the layout is rebuilt.
     */
    private fun toggleSurface() {
        surface = if (surface == Surface.RING) Surface.RAIL else Surface.RING
        prefs.edit().putString("surface", if (surface == Surface.RING) "ring" else "rail").apply()
        applySurface()
    }

    /**
     * Switching surface always closes the editor and ends by redrawing both surfaces from the
     * current values.
     */
    private fun applySurface() {
        val ring = surface == Surface.RING
        closeEditor()
        binding.ringDial.visibility = if (ring) View.VISIBLE else View.GONE
        binding.ringValue.visibility = if (ring) View.VISIBLE else View.GONE
        binding.ringGlyphs.visibility = if (ring) View.VISIBLE else View.GONE
        binding.railList.visibility = if (ring) View.GONE else View.VISIBLE
        // Lift the flanking buttons so they stay level with the raised shutter in ring mode.
        binding.editButton.visibility = View.VISIBLE
        // The capture button's bottom margin rises from 40 to 118 dp in ring mode; they rise as far.
        val shift = if (ring) -dp(118 - 40).toFloat() else 0f
        // −dp(78) moves the gallery and flip buttons up by the same 78 dp that the capture button
        // rises.
        binding.editButton.translationY = shift
        binding.btnSwitchCamera.translationY = shift

        // Margins and the anchor of the mode strip are changed only in portrait; in landscape just
        // the visibility and translation above apply.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            val cb = binding.captureButton.layoutParams as ConstraintLayout.LayoutParams
            cb.bottomMargin = dp(if (ring) 118 else 40)
            binding.captureButton.layoutParams = cb
            // mode strip hugs whatever sits under it: the ring readout, or the shutter.
            val mb = binding.modeStrip.layoutParams as ConstraintLayout.LayoutParams
            mb.bottomToTop = if (ring) R.id.ringValue else R.id.captureButton
            mb.bottomMargin = dp(if (ring) 8 else 14)
            binding.modeStrip.layoutParams = mb
        }
        binding.btnSurface.setImageResource(
            if (ring) R.drawable.ic_surface_ring else R.drawable.ic_surface_rail
        )
        renderAll()
    }

    // ---- modes ------------------------------------------------------------------

    private fun setUpModes() {
        binding.modePhoto.setOnClickListener { selectMode(Mode.PHOTO) }
        binding.modeVideo.setOnClickListener { selectMode(Mode.VIDEO) }
        // Timelapse and light painting have no views in the layout: their entries are built here.
        modeTimelapse = addModeItem(R.string.mode_timelapse, Mode.TIMELAPSE)
        modeLight = addModeItem(R.string.mode_light, Mode.LIGHT)
    }

    /**
     * Each new item is added to the end of the mode strip when it is created, so timelapse comes
     * after light in call order... after photo and video, followed by light.
     */
    private fun addModeItem(label: Int, itemMode: Mode) =
        TextView(this, null, 0, R.style.Widget_PhotoG_ModeItem).apply {
            setText(label)
            setOnClickListener { selectMode(itemMode) }
            binding.modeStrip.addView(this)
        }

    /**
     * Calls made while busy return before the mode is changed.
     */
    private fun selectMode(newMode: Mode) {
        // Mode changes are ignored while recording, and while a timelapse or light painting runs.
        if (isBusy()) return
        mode = newMode
        binding.modePhoto.setTextColor(ContextCompat.getColor(this,
            if (mode == Mode.PHOTO) R.color.accent else pl.norlatra.applib.R.color.text_secondary))
        binding.modeVideo.setTextColor(ContextCompat.getColor(this,
            if (mode == Mode.VIDEO) R.color.accent else pl.norlatra.applib.R.color.text_secondary))
        modeTimelapse.setTextColor(ContextCompat.getColor(this,
            if (mode == Mode.TIMELAPSE) R.color.accent else pl.norlatra.applib.R.color.text_secondary))
        modeLight.setTextColor(ContextCompat.getColor(this,
            if (mode == Mode.LIGHT) R.color.accent else pl.norlatra.applib.R.color.text_secondary))
        // In timelapse mode the timer chip shows the capture interval instead of the self-timer.
        if (mode == Mode.TIMELAPSE) showInterval() else binding.btnTimer.setText(TIMER_LABELS[timerIndex])
        // Clears any recording tint, since no capture can be running at this point.
        updateShutterVisual(recording = false)
    }

    /**
     * True while video records or while either runner field is set.
     */
    private fun isBusy() = controller.isRecording() || timelapse != null || lightPainting != null

    // ---- top-bar toggles ---------------------------------------------------------

    private fun setUpTopBar() {
        // The grid overlay cycles through its own modes; the overlay is hidden at OFF, and the
        // button is tinted with the accent in every other mode.
        binding.btnGrid.setOnClickListener {
            val next = binding.gridOverlay.next()
            binding.gridOverlay.visibility = if (next == GridOverlayView.Mode.OFF) View.GONE else View.VISIBLE
            val tint = if (next == GridOverlayView.Mode.OFF) pl.norlatra.applib.R.color.text_primary else R.color.accent
            binding.btnGrid.imageTintList = ColorStateList.valueOf(
                ContextCompat.getColor(this, tint)
            )
        }

        // Flash lives in values like the manual controls, so it is re-applied along with the rest
        // after a camera flip.
        binding.btnFlash.setOnClickListener {
            values = values.copy(flashOn = !values.flashOn)
            controller.applyValues(values)
            binding.btnFlash.setText(
                if (values.flashOn) R.string.flash_on else R.string.flash_off
            )
            binding.btnFlash.setTextColor(ContextCompat.getColor(this,
                if (values.flashOn) pl.norlatra.applib.R.color.neon_orange else pl.norlatra.applib.R.color.text_primary))
        }

        // This handler changes only aspectIndex and the chip label.
        binding.btnAspect.setOnClickListener {
            aspectIndex = (aspectIndex + 1) % ASPECT_LABELS.size
            binding.btnAspect.setText(ASPECT_LABELS[aspectIndex])
        }

        // The same chip cycles the interval in timelapse mode and the self-timer in every other
        // mode; each keeps its own index.
        binding.btnTimer.setOnClickListener {
            if (mode == Mode.TIMELAPSE) {
                intervalIndex = (intervalIndex + 1) % TimelapseMath.INTERVAL_CHOICES_MS.size
                showInterval()
                return@setOnClickListener
            }
            timerIndex = (timerIndex + 1) % TIMER_LABELS.size
            binding.btnTimer.setText(TIMER_LABELS[timerIndex])
            binding.btnTimer.setTextColor(ContextCompat.getColor(this,
                if (timerIndex == 0) pl.norlatra.applib.R.color.text_primary else pl.norlatra.applib.R.color.neon_cyan))
        }

        binding.btnSettings.setOnClickListener { view ->
            showSettingsMenu(view)
        }
    }

    /**
     * The interval is multiplied by 1,000,000 to turn milliseconds into the nanoseconds that
     * shutterLabel expects: 1000 ms becomes 1,000,000,000 ns.
     */
    private fun showInterval() {
        val ms = TimelapseMath.INTERVAL_CHOICES_MS[intervalIndex]
        binding.btnTimer.text = getString(R.string.timelapse_interval, CameraSteppers.shutterLabel(ms * 1_000_000))
    }

    /**
     * The menu is built fresh on every open, so each check mark matches the current state; the RAW
     * item appears only when the device supports RAW.
     */
    private fun showSettingsMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        if (capabilities.raw) {
            popup.menu.add(0, MENU_RAW, 0, getString(R.string.toggle_raw)).apply {
                isCheckable = true
                isChecked = values.rawEnabled
            }
        }
        popup.menu.add(0, MENU_HISTOGRAM, 1, getString(R.string.toggle_histogram)).apply {
            isCheckable = true
            isChecked = histogramOn
        }
        popup.menu.add(0, MENU_AI_ENHANCE, 2, getString(R.string.menu_ai_enhance)).apply {
            isCheckable = true
            isChecked = controller.enhanceEnabled
        }
        popup.menu.add(0, MENU_HDR, 3, getString(R.string.menu_hdr)).apply {
            isCheckable = true
            isChecked = controller.hdrEnabled
        }
        popup.menu.add(0, MENU_AI_LIVE, 4, getString(R.string.menu_ai_live)).apply {
            isCheckable = true
            isChecked = aiLive
        }

        // The click returns true in every case, so the menu treats each item as handled.
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_RAW -> {
                    values = values.copy(rawEnabled = !values.rawEnabled)
                    controller.applyValues(values)
                }
                MENU_HISTOGRAM -> toggleHistogram()
                MENU_AI_ENHANCE -> toggleEnhance()
                MENU_HDR -> toggleHdr()
                MENU_AI_LIVE -> toggleLive()
            }
            true
        }
        popup.show()
    }

    /**
     * The preview look depends on enhance, so it is refreshed here; toggleHdr does not touch it.
     */
    private fun toggleEnhance() {
        val on = !controller.enhanceEnabled
        controller.enhanceEnabled = on
        prefs.edit().putBoolean("ai_enhance", on).apply()
        updatePreviewLook()
    }

    private fun toggleHdr() {
        val on = !controller.hdrEnabled
        controller.hdrEnabled = on
        prefs.edit().putBoolean("ai_hdr", on).apply()
    }

    /**
     * The live preview look is shown only when both enhance and aiLive are on.
     */
    private fun toggleLive() {
        aiLive = !aiLive
        prefs.edit().putBoolean("ai_live", aiLive).apply()
        updatePreviewLook()
    }

    private fun updatePreviewLook() {
        PreviewLook.apply(
            binding.viewfinderFrame,
            controller.enhanceEnabled && aiLive
        )
    }

    /**
     * Pending ticks are removed before posting, so turning the histogram on twice cannot start two
     * loops.
     */
    private fun toggleHistogram() {
        histogramOn = !histogramOn
        binding.histogramView.visibility = if (histogramOn) View.VISIBLE else View.GONE
        uiHandler.removeCallbacks(histogramTick)
        if (histogramOn) uiHandler.post(histogramTick)
    }

    private fun openGallery() {
        // Hand the user to the system gallery; failures are ignored.
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        } catch (e: Exception) {
        }
    }

    // ---- capture -----------------------------------------------------------------

    private fun onShutter() {
        // The shutter button does a different thing in each mode.
        when (mode) {
            Mode.PHOTO -> capturePhotoWithTimer()
            Mode.VIDEO -> {
                // A second tap during recording stops it; the audio permission is only asked for
                // when video is started without it.
                if (controller.isRecording()) {
                    stopTimer()
                    controller.stopVideo(); updateShutterVisual(recording = false)
                } else {
                    val granted = hasPermission(Manifest.permission.RECORD_AUDIO)
                    if (granted) startVideo(true) else audioPermission.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
            // A second tap stops a running timelapse or light painting, which then saves its result.
            Mode.TIMELAPSE -> if (timelapse != null) stopRunningCaptures() else startTimelapse()
            Mode.LIGHT -> if (lightPainting != null) stopRunningCaptures() else startLightPainting()
        }
    }

    private fun startTimelapse() {
        // The interval is fixed when the runner is created, and the callback reports whether a URI
        // came back.
        timelapse = TimelapseRunner(this, controller, TimelapseMath.INTERVAL_CHOICES_MS[intervalIndex]) { uri ->
            toast(if (uri != null) R.string.timelapse_saved else R.string.camera_error)
        }.also { it.start() }
        showRunning(R.string.timelapse_running)
    }

    private fun startLightPainting() {
        // The runner is given the viewfinder and the shot background view.
        val runner = LightPaintingRunner(this, binding.viewfinder, binding.shotBg) { uri ->
            toast(if (uri != null) R.string.light_saved else R.string.camera_error)
        }
        runner.start()
        // start() does nothing until the viewfinder has been laid out.
        if (!runner.running) return
        lightPainting = runner
        showRunning(R.string.light_running)
    }

    /** Shows a running timelapse or light painting on the record-timer label and the shutter. */
    private fun showRunning(label: Int) {
        binding.recordTimer.setText(label)
        binding.recordTimer.visibility = View.VISIBLE
        updateShutterVisual(recording = true)
    }

    /**
     * With the 3-second timer, the label reads 00:03, 00:02 and 00:01 a second apart and then
     * 00:00, when the photo is taken: about 3 s in all.
     */
    private fun capturePhotoWithTimer() {
        val seconds = TIMER_SECONDS[timerIndex]
        // Any earlier countdown is cancelled first, so a second tap starts the count again instead
        // of running two of them.
        selfTimerRunnable?.let { uiHandler.removeCallbacks(it) }
        if (seconds == 0) { controller.capturePhoto(); return }
        // Reuse the recording-timer slot to surface the countdown to the user.
        binding.recordTimer.visibility = View.VISIBLE
        // counted lives inside this runnable, so each countdown has its own counter.
        val runnable = object : Runnable {
            private var counted = 0
            override fun run() {
                val remaining = seconds - counted
                // The format hardcodes the minutes as 00, which fits the longest choice, 10 s,
                // shown as 00:10.
                binding.recordTimer.text = String.format("00:%02d", remaining)
                if (counted == seconds) {
                    controller.capturePhoto()
                    binding.recordTimer.visibility = View.GONE
                    return
                }
                counted++
                uiHandler.postDelayed(this, 1000)
            }
        }
        selfTimerRunnable = runnable
        uiHandler.post(runnable)
    }

    /**
     * The clock is started from here, so its elapsed time is measured from the start of the
     * recording.
     */
    private fun startVideo(withAudio: Boolean) {
        controller.startVideo(withAudio)
        startTimer()
        updateShutterVisual(recording = true)
    }

    /**
     * Every runner field is cleared after stopping, so isBusy returns false afterwards and modes
     * can change again.
     */
    private fun stopRunningCaptures() {
        // Uses the controller's stopVideo(true) overload; the shutter path calls stopVideo() with
        // no argument.
        if (controller.isRecording()) controller.stopVideo(true)
        timelapse?.stop(); timelapse = null
        lightPainting?.stop(); lightPainting = null
        selfTimerRunnable?.let { uiHandler.removeCallbacks(it) }
        stopTimer()
        updateShutterVisual(recording = false)
    }

    /**
     * A null tint restores the button's default look.
     */
    private fun updateShutterVisual(recording: Boolean) {
        // A pink tint on the capture button signals recording, or a running timelapse or light
        // painting.
        binding.captureButton.backgroundTintList =
            if (recording) ColorStateList.valueOf(ContextCompat.getColor(this, pl.norlatra.applib.R.color.neon_pink))
            else null
    }

    // ---- recording timer ----------------------------------------------------------

    private val timerTick = object : Runnable {
        // Elapsed whole seconds are shown as mm:ss, so 75 s reads 01:15; polling every 500 ms
        // keeps the label within a second of the real time.
        override fun run() {
            val elapsed = (SystemClock.elapsedRealtime() - recordStartMs) / 1000
            binding.recordTimer.text = String.format("%02d:%02d", elapsed / 60, elapsed % 60)
            uiHandler.postDelayed(this, 500L)
        }
    }

    /**
     * Uses elapsedRealtime, which wall-clock changes do not affect.
     */
    private fun startTimer() {
        recordStartMs = SystemClock.elapsedRealtime()
        binding.recordTimer.visibility = View.VISIBLE
        uiHandler.post(timerTick)
    }

    private fun stopTimer() {
        uiHandler.removeCallbacks(timerTick)
        binding.recordTimer.visibility = View.GONE
    }

    // ---- CameraController.Listener ------------------------------------------------

    override fun onCameraError(userMessage: Boolean) {
        // Whether or not a message is shown, the recording clock and the shutter tint are reset.
        if (userMessage) toast(R.string.camera_error)
        stopTimer()
        updateShutterVisual(recording = false)
    }

    override fun onPhotoSaved(uri: Uri?) {
        // The saved or failed toast is shown only in photo mode, but the gallery thumbnail updates
        // whenever a URI arrives.
        if (mode == Mode.PHOTO) toast(if (uri != null) R.string.saved_to_gallery else R.string.camera_error)
        if (uri != null) showGalleryThumb(uri)
    }

    /**
     * Success and failure of a recording each get their own toast.
     */
    override fun onVideoSaved(uri: Uri?) {
        toast(if (uri != null) R.string.recording_stopped else R.string.camera_error)
    }

    /**
     * Wrapped in runOnUiThread so the redraw runs on the main thread whichever thread the
     * controller calls from.
     */
    override fun onPreviewStarted(previewSize: Size) {
        runOnUiThread {
            renderAll()
            updatePreviewLook()
        }
    }

    /**
     * The image is decoded on a new thread so it does not block the UI, and only the finished
     * bitmap is sent back to the main thread.
     */
    private fun showGalleryThumb(uri: Uri) {
        Thread {
            // Any failure to load the thumbnail leaves the button unchanged.
            val bitmap = try {
                // API 29 and later ask the content resolver for a 160×160 thumbnail; older
                // versions decode the full image with the deprecated MediaStore call.
                if (Build.VERSION.SDK_INT >= 29) {
                    contentResolver.loadThumbnail(uri, Size(160, 160), null)
                } else @Suppress("DEPRECATION") {
                    MediaStore.Images.Media.getBitmap(contentResolver, uri)
                }
            } catch (e: Exception) {
                null
            } ?: return@Thread
            runOnUiThread {
                val btn = binding.editButton
                // Padding is removed and the tint cleared so the photo fills the button in its own
                // colours, instead of being shown as a tinted icon.
                btn.setPadding(0, 0, 0, 0)
                btn.scaleType = ImageView.ScaleType.CENTER_CROP
                btn.imageTintList = null
                btn.setImageBitmap(bitmap)
            }
        }.start()
    }

    // ---- helpers -----------------------------------------------------------------

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Returns true only when the permission is granted right now.
     */
    private fun hasPermission(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Shows a short toast from a string resource.
     */
    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

    private fun setUpCapabilityGating() {}

    /**
     * The declaration order here does not set the UI order; that comes from the buildList in
     * onCreate.
     */
    private enum class Control { ISO, SHUTTER, EV, WB, FOCUS }

    /**
     * Every 200 ms it samples a 96×54 copy of the preview and passes its pixels to HistogramMath.
     */
    private val histogramTick = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop once the histogram is turned off.
            if (!histogramOn) return
            // Frames are skipped until the texture view is available, but the loop keeps
            // rescheduling itself.
            if (binding.viewfinder.isAvailable) {
                val frame = binding.viewfinder.getBitmap(96, 54)
                if (frame != null) {
                    val pixels = IntArray(frame.width * frame.height)
                    frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
                    val stats = HistogramMath.histogram(pixels)
                    binding.histogramView.update(stats)
                    // Each sampled bitmap is recycled once its histogram is computed.
                    frame.recycle()
                }
            }
            uiHandler.postDelayed(this, 200)
        }
    }

    private companion object {
        /**
         * Distinct ids let the single click listener tell the menu items apart.
         */
        const val MENU_RAW = 1
        const val MENU_HISTOGRAM = 2
        const val MENU_AI_ENHANCE = 3
        const val MENU_HDR = 4
        const val MENU_AI_LIVE = 5

        /**
         * Seconds for each self-timer choice, indexed by timerIndex in step with TIMER_LABELS, so
         * both arrays must stay the same length.
         */
        val TIMER_SECONDS = intArrayOf(0, 3, 10)
        val TIMER_LABELS = intArrayOf(R.string.timer_off, R.string.timer_3, R.string.timer_10)
        /**
         * Cycled modulo its size by the aspect chip.
         */
        val ASPECT_LABELS = intArrayOf(R.string.aspect_43, R.string.aspect_169, R.string.aspect_11)
    }
}
