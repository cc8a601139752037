/*
 * Runs one Camera2 camera behind a portrait viewfinder: start spins up a camera thread and opens
 * the device once the viewfinder texture exists, and each opened device gets a session feeding the
 * preview, a JPEG reader and, when supported, a RAW reader. Every preview, still and record
 * request is built by applyCommon from the current values snapshot, so applyValues only has to
 * reissue the repeating request. A plain JPEG shot either goes through a three-request bracketed
 * burst, whose frames onJpeg collects under burstLock and a worker thread fuses, enhances and
 * saves, or through a single capture. Video replaces the session with one that feeds a
 * MediaRecorder, retries once with a fixed 720p silent config, and stopVideo rebuilds the preview
 * session. Camera callbacks run on the handler thread, while listener calls are posted to the main
 * thread.
 */
package pl.norlatra.photog.camera

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.DngCreator
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.RggbChannelVector
import android.media.CamcorderProfile
import android.media.ExifInterface
import android.media.Image
import android.media.ImageReader
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import android.view.Surface
import java.io.File
import kotlin.math.abs
import pl.norlatra.photog.capability.CapabilityReport
import pl.norlatra.photog.enhance.Enhancer
import pl.norlatra.photog.enhance.MultiFrame
import pl.norlatra.photog.storage.MediaSaver
import pl.norlatra.photog.ui.ViewfinderView

/**
 * Owns the Camera2 session: preview + JPEG stills + video, with manual controls
 * applied per request (AE off + SENSOR_* for ISO/shutter; LENS_FOCUS_DISTANCE for AF).
 *
 * JPEG capture uses a small bracketed burst (async ImageReader, no Thread.sleep)
 * that is fused by [MultiFrame], optionally enhanced by [Enhancer] and saved.
 * Set [enhanceEnabled] false to skip the enhancement pass. RAW (DNG) is single-shot.
 *
 * The preview [SurfaceTexture] comes from the [ViewfinderView]. Camera work runs on a
 * dedicated handler thread; listener callbacks are posted to the main thread.
 */
class CameraController(
    private val context: Context,
    private val viewfinder: ViewfinderView,
    private val report: CapabilityReport,
    private val listener: Listener,
) {
    /**
     * Every callback is posted through mainHandler, so implementations run on the main thread; a
     * null uri means the save produced no entry.
     */
    interface Listener {
        fun onPreviewStarted(previewSize: Size)
        fun onPhotoSaved(uri: Uri?)
        fun onVideoSaved(uri: Uri?)
        fun onCameraError(userMessage: Boolean)
    }

    /**
     * Used for camera ID lookup, characteristics and opening the device.
     */
    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Created by start and cleared by stop; a null handler makes openCamera, capturePhoto and
     * startVideo return without doing anything.
     */
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    /**
     * Set and cleared from camera callbacks and from stop/flip; most methods read it into a local
     * and bail out when it is null.
     */
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    /**
     * Non-null exactly while recording, which is what isRecording reports and what routes
     * applyValues to the record request.
     */
    private var recorder: MediaRecorder? = null
    private var videoUri: Uri? = null

    /**
     * Both readers are recreated by every createPreviewSession; rawReader stays null when no RAW
     * size was chosen.
     */
    private var jpegReader: ImageReader? = null
    private var rawReader: ImageReader? = null
    /**
     * A RAW image and its capture result arrive through separate callbacks; whichever comes second
     * triggers maybeSaveRaw.
     */
    private var pendingRawImage: Image? = null
    private var pendingRawResult: TotalCaptureResult? = null

    /**
     * Defaults below hold only until openCamera reads the chosen camera's characteristics.
     */
    private var cameraId: String = "0"
    /**
     * openCamera assigns this; calling evStep, videoSizes or taking a burst shot before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var characteristics: CameraCharacteristics
    private var previewSize: Size = Size(1280, 720)
    private var jpegSize: Size = Size(1280, 720)
    private var rawSize: Size? = null
    private var sensorOrientation = 90
    private var minFocusDistance = 0f
    private var activeArray: Rect? = null

    /**
     * All control values are clamped into these ranges; with evRange still 0..0, exposure
     * compensation is always forced to 0.
     */
    private var maxZoom = 1f
    private var isoRange = 100..800
    private var exposureRange = 1_000_000L..100_000_000L
    private var evRange = 0..0

    /**
     * Changed only by flip; openCamera reads it to choose the lens facing.
     */
    var facingBack = true
        private set
    /**
     * Volatile because the camera thread and the burst worker thread read these flags while the
     * caller may change them.
     */
    @Volatile var enhanceEnabled = true
    @Volatile var hdrEnabled = true

    // Current control values; capture and preview requests are built from them.
    @Volatile var values = CameraValues()
        private set

    /**
     * Written on every capturePhoto call, so an ordinary shot resets it to null and stops later
     * JPEGs going to an earlier file.
     */
    @Volatile private var jpegTargetFile: File? = null

    /**
     * Guards burstFrames, burstExpected, burstActive and burstBracketed, which are touched by the
     * camera thread, stop and the worker that finalizes.
     */
    private val burstLock = Any()
    private val burstFrames = ArrayList<ByteArray>()
    /**
     * Starts at the request count and drops by one for each failed capture, so the burst can
     * complete without the lost frames.
     */
    private var burstExpected = 0
    private var burstActive = false
    /** True when the burst's brackets actually differ; passed on to the fusion step. */
    private var burstBracketed = false
    /**
     * Pending finalizeBurst posted on the camera handler; cleared when the burst finishes or the
     * controller stops.
     */
    private var burstTimeout: Runnable? = null

    fun isRecording() = recorder != null

    /**
     * Calling start twice is harmless because an existing thread returns early; without a ready
     * texture, opening waits for the viewfinder's ready callback.
     */
    fun start() {
        if (thread != null) return
        thread = HandlerThread("photog-camera").also { it.start() }
        handler = Handler(thread!!.looper)
        if (viewfinder.isAvailable) openCamera() else viewfinder.setOnReady { openCamera() }
    }

    /**
     * Abandoning a recording skips publishing and the preview rebuild. Clearing burstActive makes
     * any late burst frame be dropped in onBurstFrame, and the thread is quit last so the closes
     * above happen while the handler still exists.
     */
    fun stop() {
        try {
            if (isRecording()) stopVideo(abandon = true)
        } catch (e: Exception) {
        }
        burstTimeout?.let { handler?.removeCallbacks(it) }
        burstTimeout = null
        synchronized(burstLock) { burstActive = false; burstFrames.clear() }
        session?.close(); session = null
        device?.close(); device = null
        jpegReader?.close(); jpegReader = null
        rawReader?.close(); rawReader = null
        pendingRawImage?.close(); pendingRawImage = null
        thread?.quitSafely(); thread = null; handler = null
    }

    /**
     * Does nothing unless a front camera was reported. The readers are left alone here because
     * onOpened leads to createPreviewSession, which replaces them.
     */
    fun flip() {
        if (!report.frontCamera) return
        facingBack = !facingBack
        session?.close(); session = null
        device?.close(); device = null
        openCamera()
    }

    // region Camera open / session

    @SuppressLint("MissingPermission")
    private fun openCamera() {
        // No handler means start has not run, and the open callbacks need a thread to run on.
        val h = handler ?: return
        try {
            val facing = if (facingBack) CameraCharacteristics.LENS_FACING_BACK else CameraCharacteristics.LENS_FACING_FRONT
            // Takes the first ID whose LENS_FACING matches and otherwise the first ID listed; an
            // empty list throws and ends in the catch below.
            cameraId = manager.cameraIdList.firstOrNull { id ->
                manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == facing
            } ?: manager.cameraIdList.first()
            characteristics = manager.getCameraCharacteristics(cameraId)

            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
            minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f
            // Each range is replaced only when the camera reports it, so unreported keys keep the
            // defaults declared above.
            characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)?.let { isoRange = it.lower..it.upper }
            characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)?.let {
                exposureRange = it.lower..it.upper
            }
            characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)?.let { evRange = it.lower..it.upper }
            activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
            maxZoom = zoomCeiling(characteristics)
            // A missing stream map throws here, which reaches the catch and reports a camera
            // error.
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!

            // Picks the largest JPEG size by area, computed as Long, with 1920x1080 when the list
            // is empty.
            jpegSize = map.getOutputSizes(ImageFormat.JPEG).maxByOrNull { it.width.toLong() * it.height } ?: Size(1920, 1080)
            // Null here disables RAW entirely, because createPreviewSession then builds no RAW
            // reader.
            rawSize = if (report.raw) map.getOutputSizes(ImageFormat.RAW_SENSOR)?.maxByOrNull { it.width.toLong() * it.height } else null
            val previewCandidates = map.getOutputSizes(SurfaceTexture::class.java).toList()
            previewSize = choosePreviewSize(previewCandidates, jpegSize)

            // All three callbacks run on the camera handler; a successful open goes straight on to
            // building the preview session.
            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) { device = camera; createPreviewSession() }
                override fun onDisconnected(camera: CameraDevice) { camera.close(); device = null }
                override fun onError(camera: CameraDevice, error: Int) {
                    Log.e(TAG, "camera error $error"); camera.close(); device = null
                    mainHandler.post { listener.onCameraError(true) }
                }
            }, h)
        } catch (e: Exception) {
            // Any failure while reading characteristics or opening ends in a single camera error
            // report.
            Log.e(TAG, "openCamera failed", e); mainHandler.post { listener.onCameraError(true) }
        }
    }

    /**
     * Prefers the largest size up to 1080 tall whose aspect matches the JPEG within 0.02. For a
     * 4000x3000 target (1.333), 1440x1080 and 1280x960 both qualify and 1440x1080 wins, while
     * 1920x1080 (1.778) is skipped. With no match, sizes are ranked by width times height capped
     * at 1080, so 3840x2160 scores 3840x1080 and can still be picked.
     */
    private fun choosePreviewSize(options: List<Size>, target: Size): Size {
        val aspect = target.width.toDouble() / target.height
        val sameAspect = options.filter {
            it.height <= 1080 && abs(it.width.toDouble() / it.height - aspect) < 0.02
        }
        return sameAspect.maxByOrNull { it.width.toLong() * it.height }
            ?: options.maxByOrNull { it.width.toLong() * it.height.coerceAtMost(1080) }
            ?: Size(1280, 720)
    }

    /**
     * Called after the device opens, after a recording stops and after a failed video retry. The
     * recorder is released first so no earlier video attempt lingers.
     */
    private fun createPreviewSession() {
        val dev = device ?: return
        val h = handler ?: return
        try {
            releaseRecorder()
            jpegReader?.close()
            rawReader?.close()
            // Holds up to four JPEG images, room for the three burst frames plus one; onJpeg
            // closes each image after copying its bytes.
            jpegReader = ImageReader.newInstance(jpegSize.width, jpegSize.height, ImageFormat.JPEG, 4)
                .also { it.setOnImageAvailableListener({ r -> onJpeg(r) }, h) }
            // Holds two RAW images; onRaw keeps at most one pending and closes the older one.
            rawReader = rawSize?.let { sz ->
                ImageReader.newInstance(sz.width, sz.height, ImageFormat.RAW_SENSOR, 2)
                    .also { it.setOnImageAvailableListener({ r -> onRaw(r) }, h) }
            }

            // Without a texture the method returns before any session is made, leaving the new
            // readers idle.
            val previewSurface = viewfinder.surfaceTexture?.let {
                it.setDefaultBufferSize(previewSize.width, previewSize.height); Surface(it)
            } ?: return
            mainHandler.post {
                // Width and height are swapped because camera sizes are landscape while the
                // viewfinder is shown in portrait.
                viewfinder.setAspectRatio(previewSize.height, previewSize.width) // portrait: 9:16
                listener.onPreviewStarted(previewSize)
            }
            val targets = listOfNotNull(previewSurface, jpegReader?.surface, rawReader?.surface)

            dev.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
                // A session that finishes configuring after the device was closed by stop or flip
                // is ignored.
                override fun onConfigured(s: CameraCaptureSession) { if (device == null) return; session = s; updatePreview() }
                override fun onConfigureFailed(s: CameraCaptureSession) {
                    Log.e(TAG, "preview session configure failed")
                    mainHandler.post { listener.onCameraError(true) }
                }
            }, h)
        } catch (e: Exception) {
            Log.e(TAG, "createPreviewSession failed", e)
            mainHandler.post { listener.onCameraError(true) }
        }
    }

    /** Apply new control values. Lightweight: repeating request (or recording). */
    fun applyValues(newValues: CameraValues) {
        // The new values are stored first so the rebuilt request reads them. While recording, the
        // record request is rebuilt so the recorder surface stays a target.
        values = newValues
        if (!isRecording()) updatePreview() else updateRecordingRequest()
    }

    /**
     * Issues a repeating preview request with no per-frame callback; it returns quietly until both
     * device and session exist.
     */
    private fun updatePreview() {
        val dev = device ?: return
        val s = session ?: return
        try {
            val surface = viewfinder.surfaceTexture?.let { Surface(it) } ?: return
            val req = dev.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(surface); applyCommon(this)
            }
            s.setRepeatingRequest(req.build(), null, handler)
            // The session holds the stream; this request's own Surface is no longer needed.
            surface.release()
        } catch (e: Exception) {
            Log.w(TAG, "updatePreview failed", e)
        }
    }

    private fun applyCommon(b: CaptureRequest.Builder) {
        // Copied to a local so one request is built from a single consistent snapshot even if
        // applyValues swaps values meanwhile.
        val values = this.values
        // Zoom: API 30+ uses the zoom ratio; older APIs fall back to shrinking the crop
        // region about the sensor center.
        val desiredZoom = values.zoomRatio.coerceIn(1f, maxZoom)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            b.set(CaptureRequest.CONTROL_ZOOM_RATIO, desiredZoom)
        } else {
            activeArray?.let { a ->
                val dw = (a.width() / desiredZoom).toInt().coerceAtLeast(1)
                val dh = (a.height() / desiredZoom).toInt().coerceAtLeast(1)
                val left = a.left + (a.width() - dw) / 2
                val top = a.top + (a.height() - dh) / 2
                b.set(CaptureRequest.SCALER_CROP_REGION, Rect(left, top, left + dw, top + dh))
            }
        }

        // Manual exposure needs both the user's choice and device support; otherwise auto-exposure
        // runs and only the compensation index applies.
        val manualExposure = values.manualExposureActive && report.manualExposure
        if (manualExposure) {
            b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
            // Missing values fall back to the defaults and are then clamped, e.g. ISO 50 with a
            // range of 100..3200 becomes 100.
            b.set(CaptureRequest.SENSOR_SENSITIVITY, (values.iso ?: DEFAULT_ISO).coerceIn(isoRange))
            b.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (values.exposureNs ?: DEFAULT_EXPOSURE_NS).coerceIn(exposureRange))
        } else {
            b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            // evIndex counts compensation steps, not EV; evStep gives the size of one step.
            b.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, values.evIndex.coerceIn(evRange))
        }

        // Torch mode keeps the light on for preview and recording as well as for stills whenever
        // flash is on.
        b.set(CaptureRequest.FLASH_MODE,
            if (values.flashOn && report.flash) CaptureRequest.FLASH_MODE_TORCH
            else CaptureRequest.FLASH_MODE_OFF)

        // Auto-focus is switched off so that LENS_FOCUS_DISTANCE, in diopters, takes effect.
        if (values.focusFraction != null && report.manualFocus) {
            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
            b.set(CaptureRequest.LENS_FOCUS_DISTANCE,
                CameraSteppers.focusDiopters(values.focusFraction, minFocusDistance))
        } else {
            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        }

        // With auto white balance off and the matrix mode chosen, only the per-channel gains
        // change colour, because the transform is the identity.
        if (values.wbKelvin != null && report.manualWhiteBalance) {
            b.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF)
            b.set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX)
            val g = CameraSteppers.kelvinToGains(values.wbKelvin)
            b.set(CaptureRequest.COLOR_CORRECTION_GAINS, RggbChannelVector(g[0], g[1], g[2], g[3]))
            b.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, IDENTITY_TRANSFORM)
        } else {
            b.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
        }
    }

    // endregion

    // region Photo capture

    fun capturePhoto(toFile: File? = null) {
        // Returns without any listener call while the camera or session is not open.
        val dev = device ?: return
        val s = session ?: return
        val h = handler ?: return
        // A target file bypasses the burst + RAW; its JPEG is written to that file as is.
        jpegTargetFile = toFile
        // RAW is added only for a normal shot when RAW is enabled and a RAW reader exists.
        val withRaw = values.rawEnabled && rawReader != null && toFile == null
        // A bracketed burst is tried only for plain JPEG shots. A press during a running burst is
        // dropped, while a burst that fails to start falls through to a single capture.
        if (hdrEnabled && toFile == null && !withRaw) {
            val busy = synchronized(burstLock) { burstActive }
            if (busy) return
            if (startHdrBurst(dev, s, h)) return
        }
        captureSingle(dev, s, h, withRaw)
    }

    /**
     * The JPEG arrives through onJpeg; the capture callback matters only for RAW, whose result has
     * to be paired with the RAW image before a DNG can be written.
     */
    private fun captureSingle(dev: CameraDevice, s: CameraCaptureSession, h: Handler, withRaw: Boolean) {
        try {
            val req = dev.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                // A null reader throws here and is caught below, so the shot is only logged.
                addTarget(jpegReader!!.surface)
                if (withRaw) addTarget(rawReader!!.surface)
                applyCommon(this)
                set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation())
            }.build()
            s.capture(req, object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(
                    session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult
                ) {
                    if (withRaw) { pendingRawResult = result; maybeSaveRaw() }
                }
            }, h)
        } catch (e: Exception) {
            Log.e(TAG, "capturePhoto failed", e)
        }
    }

    /**
     * Bracketed JPEG burst for HDR fusion. JPEG frames are collected asynchronously
     * (each ImageReader listener callback delivers one) — no Thread.sleep. When the
     * full burst is in (or the timeout fires), the frames are processed on a worker thread.
     */
    private fun startHdrBurst(dev: CameraDevice, s: CameraCaptureSession, h: Handler): Boolean {
        // Any exception while building or submitting leaves burst state reset and returns false,
        // so capturePhoto takes a single shot instead.
        return try {
            val requests = buildBurstRequests(dev)
            if (requests.size < 2) return false
            // State is reset before captureBurst so frames that arrive immediately are counted
            // against the right total.
            synchronized(burstLock) {
                burstFrames.clear()
                burstExpected = requests.size
                burstActive = true
            }
            // Only failures are observed here; successful frames are counted as they reach onJpeg.
            s.captureBurst(requests, object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureFailed(
                    session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure
                ) {
                    onBurstCaptureFailed()
                }
            }, h)
            // After 4 seconds the burst finalizes with whatever frames arrived; finalizeBurst then
            // cancels this runnable if the burst completed first.
            burstTimeout = Runnable { finalizeBurst() }.also { h.postDelayed(it, BURST_TIMEOUT_MS) }
            true
        } catch (e: Exception) {
            Log.w(TAG, "hdr burst failed to start; using single shot", e)
            synchronized(burstLock) { burstActive = false; burstFrames.clear() }
            false
        }
    }

    private fun buildBurstRequests(dev: CameraDevice): List<CaptureRequest> {
        val out = ArrayList<CaptureRequest>()
        // Computed once so all brackets share the same orientation.
        val orientation = jpegOrientation()
        if (values.manualExposureActive && report.manualExposure) {
            // Exposure bracketing: -2 / 0 / +2 EV around the current shutter time.
            val base = values.exposureNs ?: DEFAULT_EXPOSURE_NS
            val first = exposureRange.first
            val last = exposureRange.last
            val times = floatArrayOf(0.25f, 1f, 4f)
                .map { (base * it).toLong().coerceIn(first, last) }
            // False when clamping leaves all three times equal, which tells the fusion step the
            // frames are not brackets.
            burstBracketed = times.distinct().size > 1
            for (t in times) {
                val req = dev.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                    addTarget(jpegReader!!.surface)
                    applyCommon(this)
                    set(CaptureRequest.SENSOR_EXPOSURE_TIME, t)
                    set(CaptureRequest.JPEG_ORIENTATION, orientation)
                }.build()
                out.add(req)
            }
        } else {
            // Number of compensation steps for 2 EV: a 1/3 step gives round(2*3/1) = 6, a 1/2 step
            // gives 4. A missing or zero step gives 0, which makes all three brackets equal.
            val step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
            val evStepsFor2 = if (step != null && step.numerator != 0)
                Math.round(2f * step.denominator / step.numerator) else 0
            val evIndex = values.evIndex
            val evBrackets = intArrayOf(
                evIndex - evStepsFor2, evIndex, evIndex + evStepsFor2
            ).map { it.coerceIn(evRange) }
            burstBracketed = evBrackets.distinct().size > 1
            for (ev in evBrackets) {
                val req = dev.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                    addTarget(jpegReader!!.surface)
                    applyCommon(this)
                    set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ev)
                    set(CaptureRequest.JPEG_ORIENTATION, orientation)
                }.build()
                out.add(req)
            }
        }
        return out
    }

    /**
     * Runs on the camera thread from onJpeg. Frames after the burst ended are dropped, and
     * finalizing happens outside the lock.
     */
    private fun onBurstFrame(bytes: ByteArray) {
        val done = synchronized(burstLock) {
            if (!burstActive) return
            burstFrames.add(bytes)
            burstFrames.size >= burstExpected
        }
        if (done) finalizeBurst()
    }

    /**
     * With 3 expected, one failure lowers the target to 2, so two frames already in finish the
     * burst. The floor of 1 means that if every capture fails, the timeout finalizes with an empty
     * list.
     */
    private fun onBurstCaptureFailed() {
        val done = synchronized(burstLock) {
            if (!burstActive) return
            burstExpected = (burstExpected - 1).coerceAtLeast(1)
            burstFrames.size >= burstExpected
        }
        if (done) finalizeBurst()
    }

    /**
     * The check and clear of burstActive under the lock let only one caller, whether the last
     * frame, a failure or the timeout, process the burst. The work moves to a new thread to keep
     * the camera thread free.
     */
    private fun finalizeBurst() {
        val frames: List<ByteArray>
        val bracketed: Boolean
        synchronized(burstLock) {
            if (!burstActive) return
            burstActive = false
            frames = ArrayList(burstFrames)
            burstFrames.clear()
            bracketed = burstBracketed
        }
        burstTimeout?.let { handler?.removeCallbacks(it) }
        burstTimeout = null
        Thread { processBurst(frames, bracketed) }.start()
    }

    private fun processBurst(frames: List<ByteArray>, bracketed: Boolean) {
        // Never let fusion/enhancement throw out of this background thread; fall back to
        // saving the first frame as is.
        runCatching {
            // With no frames, a single shot is posted back to the camera thread, where the capture
            // calls are made; the return leaves processBurst.
            if (frames.isEmpty()) {
                handler?.post {
                    val d = device; val s = session; val h = handler
                    if (d != null && s != null && h != null) captureSingle(d, s, h, withRaw = false)
                }
                return
            }
            // If fusion can't run (single frame, or any error), only the brackets are lost —
            // the first frame is used instead.
            val fused = if (frames.size >= 2) {
                runCatching { MultiFrame.fuse(frames, bracketed = bracketed) }.getOrElse {
                    Log.w(TAG, "fuse failed; keeping single frame", it); null
                }
            } else null
            val source = fused ?: frames[0]
            // Enhancement, when enabled, runs on the fused image or on the first frame.
            val output = if (enhanceEnabled) Enhancer.enhance(context, source) else source
            val uri = MediaSaver.savePhoto(context, output, "image/jpeg", "jpg")
            mainHandler.post { listener.onPhotoSaved(uri) }
        }.onFailure { err ->
            Log.e(TAG, "processBurst failed; attempting raw single-frame save", err)
            runCatching {
                val raw = frames.firstOrNull()
                if (raw != null) {
                    val uri = MediaSaver.savePhoto(context, raw, "image/jpeg", "jpg")
                    mainHandler.post { listener.onPhotoSaved(uri) }
                } else {
                    mainHandler.post { listener.onPhotoSaved(null) }
                }
            }.onFailure {
                mainHandler.post { listener.onPhotoSaved(null) }
            }
        }
    }

    /**
     * Runs on the camera thread. The bytes are copied out so the image can be closed in finally
     * while the array lives on.
     */
    private fun onJpeg(reader: ImageReader) {
        val image = reader.acquireNextImage() ?: return
        try {
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)

            // Only burst frames go to the HDR accumulator; a shot with a target file
            // (jpegTargetFile != null) never does.
            val bursting = synchronized(burstLock) { burstActive && jpegTargetFile == null }
            if (!bursting) {
                // A shot with a target file only writes that file and makes no listener call;
                // finally still closes the image.
                val target = jpegTargetFile
                if (target != null) {
                    target.writeBytes(bytes)
                    return
                }
                // Single-shot JPEGs are enhanced and saved here on the camera thread.
                val enhanced = if (enhanceEnabled) Enhancer.enhance(context, bytes) else bytes
                val uri = MediaSaver.savePhoto(context, enhanced, "image/jpeg", "jpg")
                mainHandler.post { listener.onPhotoSaved(uri) }
                return
            }
            // Burst frames are handed to the accumulator, which may finalize the burst.
            onBurstFrame(bytes)
        } catch (e: Exception) {
            Log.e(TAG, "jpeg save failed", e)
        } finally {
            image.close()
        }
    }

    /**
     * A newer RAW image replaces any unpaired older one; a null from acquireNextImage leaves
     * nothing pending, so maybeSaveRaw returns.
     */
    private fun onRaw(reader: ImageReader) {
        pendingRawImage?.close()
        pendingRawImage = reader.acquireNextImage()
        maybeSaveRaw()
    }

    /**
     * Both pending fields are cleared before writing, so a failed save is not retried with the
     * same pair.
     */
    private fun maybeSaveRaw() {
        val image = pendingRawImage ?: return
        val result = pendingRawResult ?: return
        pendingRawImage = null; pendingRawResult = null
        try {
            // The creator is closed whether or not the save succeeds.
            DngCreator(characteristics, result).use { creator ->
                creator.setOrientation(exifOrientation(jpegOrientation()))
                // The DNG goes to external images under Pictures/PhotoG, with the stream written
                // by DngCreator.
                val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                MediaSaver.saveStream(context, uri, "Pictures/PhotoG", "image/x-adobe-dng", "dng") {
                    creator.writeImage(it, image)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "dng save failed", e)
        } finally {
            // The RAW image is closed whether or not the DNG was written.
            image.close()
        }
    }

    /**
     * Folds the sensor orientation into 0..359, e.g. 450 becomes 90 and -90 becomes 270.
     */
    private fun jpegOrientation() = (sensorOrientation + 360) % 360

    // endregion

    // region Video

    fun startVideo(withAudio: Boolean) = startVideoInternal(withAudio, retry = false)

    /** Shared by [startVideo] and the failure retry ([retry] = silent fallback). */
    private fun startVideoInternal(withAudio: Boolean, retry: Boolean) {
        // Returns silently when the camera is closed or no output uri or descriptor can be
        // obtained.
        val dev = device ?: return
        val h = handler ?: return
        try {
            val uri = MediaSaver.newVideoUri(context) ?: return
            videoUri = uri
            val pfd = context.contentResolver.openFileDescriptor(uri, "w") ?: return

            // MediaRecorder requires this order: sources, then output format, then encoders and
            // sizes, and prepare last. The recorder holds its own copy of the descriptor once
            // prepared, so ours is closed then, or on failure.
            val rec = pfd.use { MediaRecorder().apply {
                if (withAudio) setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setOutputFile(pfd.fileDescriptor)
                // The retry skips the device profile and always uses the fixed config below.
                val cp = if (retry) null else videoProfile()
                if (cp != null) {
                    // Use the device's recording profile.
                    setVideoEncodingBitRate(cp.videoBitRate)
                    setVideoFrameRate(cp.videoFrameRate)
                    setVideoSize(cp.videoFrameWidth, cp.videoFrameHeight)
                    setVideoEncoder(cp.videoCodec)
                    if (withAudio) {
                        setAudioEncoder(cp.audioCodec)
                        setAudioEncodingBitRate(cp.audioBitRate)
                        setAudioSamplingRate(cp.audioSampleRate)
                        setAudioChannels(cp.audioChannels)
                    }
                } else {
                    // Fallback: an H.264 config picked from the supported sizes. The silent
                    // retry always takes this path at 720p, so it cannot loop.
                    val v = if (retry) VideoConfig(1280, 720, VideoConfig.bitrateFor(720), 30)
                        else VideoConfig.pick(videoSizes(), report.video4k)
                    setVideoEncodingBitRate(v.bitrate)
                    setVideoFrameRate(v.fps)
                    setVideoSize(v.width, v.height)
                    setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                    if (withAudio) {
                        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                        // Fallback audio is AAC at 128 kbps and 44.1 kHz; the channel count is
                        // left at the recorder's default.
                        setAudioEncodingBitRate(128000)
                        setAudioSamplingRate(44100)
                    }
                }
                // Uses the same orientation as JPEG stills.
                setOrientationHint(jpegOrientation())
                prepare()
            } }
            // Set before the session exists, so isRecording is true and applyValues targets the
            // record request from here on.
            recorder = rec

            session?.close()
            val previewSurface = viewfinder.surfaceTexture?.let {
                it.setDefaultBufferSize(previewSize.width, previewSize.height); Surface(it)
            } ?: return

            // The record session carries only the preview and recorder surfaces, not the still
            // readers.
            dev.createCaptureSession(
                listOf(previewSurface, rec.surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(s: CameraCaptureSession) {
                        // The repeating request starts before the recorder so frames are flowing
                        // when recording begins; a failure in either goes to failVideo.
                        session = s
                        try {
                            val req = dev.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                                addTarget(previewSurface); addTarget(rec.surface)
                                applyCommon(this)
                            }
                            s.setRepeatingRequest(req.build(), null, h)
                            rec.start()
                        } catch (e: Exception) {
                            failVideo(withAudio, retry, "record start failed", e)
                        }
                    }
                    override fun onConfigureFailed(s: CameraCaptureSession) {
                        failVideo(withAudio, retry, "record session configure failed", null)
                    }
                }, h)
        } catch (e: Exception) {
            failVideo(withAudio, retry, "startVideo failed", e)
        }
    }

    /**
     * The device's own [CamcorderProfile]: 2160p when 4K is reported, else 1080p, 720p
     * or the high-quality profile. Null when unavailable.
     */
    private fun videoProfile(): CamcorderProfile? {
        // CamcorderProfile takes numeric IDs; a non-numeric ID returns null and the fallback
        // config is used.
        val id = cameraId.toIntOrNull() ?: return null
        return try {
            // Tries 2160p only when 4K is reported, then 1080p, 720p and the high-quality profile,
            // in that order.
            val q = when {
                report.video4k && CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_2160P) -> CamcorderProfile.QUALITY_2160P
                CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_1080P) -> CamcorderProfile.QUALITY_1080P
                CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_720P) -> CamcorderProfile.QUALITY_720P
                CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_HIGH) -> CamcorderProfile.QUALITY_HIGH
                else -> return null
            }
            CamcorderProfile.get(id, q)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The first failure releases the recorder and retries after 200 ms without audio. A failed
     * retry restores the preview session and reports an error.
     */
    private fun failVideo(withAudio: Boolean, retry: Boolean, msg: String, e: Exception?) {
        Log.e(TAG, "$msg (retry=$retry, audio=$withAudio)", e)
        releaseRecorder()
        if (!retry) {
            // Retry once, silently and without audio, using the fallback config.
            handler?.postDelayed({ startVideoInternal(withAudio = false, retry = true) }, 200)
        } else {
            createPreviewSession()
            mainHandler.post { listener.onCameraError(true) }
        }
    }

    /**
     * Same as updatePreview but keeps the recorder surface as a target; nothing happens unless
     * recording.
     */
    private fun updateRecordingRequest() {
        val dev = device ?: return
        val s = session ?: return
        val rec = recorder ?: return
        try {
            val surface = viewfinder.surfaceTexture?.let { Surface(it) } ?: return
            val req = dev.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                addTarget(surface); addTarget(rec.surface)
                applyCommon(this)
            }
            s.setRepeatingRequest(req.build(), null, handler)
            surface.release()
        } catch (e: Exception) {
            Log.w(TAG, "updateRecordingRequest failed", e)
        }
    }

    /**
     * Fields are cleared before stopping so isRecording is false right away. A failed stop is only
     * logged, and the uri is still published unless abandoning.
     */
    fun stopVideo(abandon: Boolean = false) {
        val rec = recorder ?: return
        val uri = videoUri
        recorder = null; videoUri = null
        try {
            rec.stop()
        } catch (e: Exception) {
            Log.w(TAG, "recorder stop failed", e)
        }
        rec.release()
        if (uri != null && !abandon) {
            MediaSaver.publishVideo(context, uri)
            mainHandler.post { listener.onVideoSaved(uri) }
        }
        // Abandoning, as stop does, skips the preview rebuild because the session is about to
        // close.
        if (!abandon) createPreviewSession()
    }

    /**
     * Release errors are swallowed; videoUri is left untouched.
     */
    private fun releaseRecorder() {
        try {
            recorder?.release()
        } catch (e: Exception) {
        }
        recorder = null
    }

    // endregion

    private fun exifOrientation(degrees: Int) = when (degrees) {
        // Any angle other than 90, 180 or 270 maps to normal orientation.
        90 -> ExifInterface.ORIENTATION_ROTATE_90
        180 -> ExifInterface.ORIENTATION_ROTATE_180
        270 -> ExifInterface.ORIENTATION_ROTATE_270
        else -> ExifInterface.ORIENTATION_NORMAL
    }

    private companion object {
        const val BURST_COUNT = 3
        /**
         * Wait for a burst before finalizing with partial frames.
         */
        const val BURST_TIMEOUT_MS = 4_000L
        const val DEFAULT_ISO = 400
        /**
         * About 1/60 s, used when manual exposure has no shutter value.
         */
        const val DEFAULT_EXPOSURE_NS = 16_666_666L
        const val TAG = "CameraController"

        /**
         * Nine rational entries as numerator/denominator pairs, ones on the diagonal and zeros
         * elsewhere.
         */
        val IDENTITY_TRANSFORM = ColorSpaceTransform(
            intArrayOf(1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1)
        )
    }

    // region Ranges and steps

    fun isoSteps(): List<Int> = CameraSteppers.isoSteps(isoRange.first, isoRange.last)

    /**
     * Values stay at the defaults declared above until openCamera reads the real ranges.
     */
    fun shutterSteps(): List<Long> =
        CameraSteppers.shutterSteps(exposureRange.first, exposureRange.last)

    fun evRange(): IntRange = evRange

    /** EV value of one exposure-compensation index step, as a rational. */
    fun evStep(): Pair<Int, Int> {
        // A missing step is reported as 1/1.
        val r = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
        return Pair(r?.numerator ?: 1, r?.denominator ?: 1)
    }

    fun maxZoom(): Float = maxZoom

    /**
     * Upper bound for zoom: the upper end of `CONTROL_ZOOM_RATIO_RANGE` on API 30+ when
     * reported, otherwise `SCALER_AVAILABLE_MAX_DIGITAL_ZOOM`; never below 1.
     */
    private fun zoomCeiling(c: CameraCharacteristics): Float {
        // For example a reported ratio range up to 10 gives 10 on API 30+, older APIs use the
        // digital maximum such as 4, and a value under 1 becomes 1.
        val digital = c.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
        val opticalCapped = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.upper ?: digital else digital
        return opticalCapped.coerceAtLeast(1f)
    }

    /**
     * Sizes MediaRecorder can record; 720p when the stream map is missing.
     */
    fun videoSizes(): List<Pair<Int, Int>> {
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        return map?.getOutputSizes(MediaRecorder::class.java)?.map { it.width to it.height }
            ?: listOf(1280 to 720)
    }

    // endregion
}
