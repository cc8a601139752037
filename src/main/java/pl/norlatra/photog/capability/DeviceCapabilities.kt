/*
 * Picks one camera, the first back-facing id or else the first id listed, and turns its Camera2
 * characteristics into a CapabilityReport. Only the front-camera flag looks across every id. A
 * device with no cameras, or any exception while querying, yields the all-false report. No state
 * is kept, so each call queries CameraManager afresh.
 */
package pl.norlatra.photog.capability

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.util.Log

/**
 * Probes Camera2 characteristics to build a [CapabilityReport], preferring the rear
 * camera. A probe failure yields an all-unsupported report.
 */
object DeviceCapabilities {
    private const val TAG = "DeviceCapabilities"

    fun probe(context: Context): CapabilityReport {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        return try {
            val ids = manager.cameraIdList
            // When no lens reports back-facing this falls back to the first id; an empty list
            // returns from inside the try.
            val rearId = ids.firstOrNull {
                manager.getCameraCharacteristics(it)
                    .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: ids.firstOrNull()
                ?: return allUnsupported()

            val chars = manager.getCameraCharacteristics(rearId)
            // A missing capability array counts as empty, so the three flags derived from it
            // become false.
            val caps = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                ?: intArrayOf()
            // Zero, or a missing value, means a fixed-focus lens, so manualFocus is true only for
            // a positive distance.
            val minFocus = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f
            val streamMap = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            // The 4K check below needs both dimensions: 4096×2160 passes, 3840×1600 fails.
            val videoSizes = streamMap?.getOutputSizes(MediaRecorder::class.java) ?: emptyArray()

            CapabilityReport(
                manualExposure = caps.contains(
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
                ),
                manualWhiteBalance = caps.contains(
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING,
                ),
                manualFocus = minFocus > 0f,
                raw = caps.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW),
                video4k = videoSizes.any { it.width >= 3840 && it.height >= 2160 },
                flash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true,
                frontCamera = ids.any {
                    manager.getCameraCharacteristics(it)
                        .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
                },
            )
        } catch (e: Exception) {
            // The failure is logged, not rethrown.
            Log.w(TAG, "capability probe failed", e)
            allUnsupported()
        }
    }

    private fun allUnsupported() = CapabilityReport(
        manualExposure = false,
        manualWhiteBalance = false,
        manualFocus = false,
        raw = false,
        video4k = false,
        flash = false,
        frontCamera = false,
    )
}
