// Stand-in for the camera device, which Robolectric has no hardware for: cameras registered in
// Robolectric's ShadowCameraManager with the characteristics that DeviceCapabilities and
// CameraController read. Used by the start (Launch) and the tests.
package pl.norlatra.photog

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.Key
import android.hardware.camera2.CameraManager
import android.util.Range
import android.util.Rational
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

object StandInCamera {
    // The camera HAL's pixel format that JPEG output sizes are listed under.
    private const val HAL_PIXEL_FORMAT_BLOB = 0x21

    /**
     * Registers a back camera "0" and a front camera "1". A [basic] device has only a back camera
     * with no manual controls, RAW, flash or 4K video.
     */
    fun install(context: Context, basic: Boolean = false) {
        val manager = shadowOf(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        manager.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, full = !basic))
        if (!basic) manager.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, full = false))
    }

    private fun characteristics(facing: Int, full: Boolean): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = shadowOf(characteristics)
        fun <T> set(key: Key<T>, value: T) = shadow.set(key, value)
        set(CameraCharacteristics.LENS_FACING, facing)
        set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, if (full) intArrayOf(
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING,
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW,
        ) else intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        set(CameraCharacteristics.FLASH_INFO_AVAILABLE, full)
        set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, if (full) 10f else 0f)
        set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, if (facing == CameraCharacteristics.LENS_FACING_BACK) Range(50, 3200) else Range(100, 1600))
        set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(100_000L, 1_000_000_000L))
        set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-6, 6))
        set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 3))
        set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f)
        set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 8f))
        set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        set(CameraCharacteristics.SENSOR_ORIENTATION, if (facing == CameraCharacteristics.LENS_FACING_BACK) 90 else 270)
        val map = StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(HAL_PIXEL_FORMAT_BLOB, Size(4000, 3000))
            .addOutputSize(HAL_PIXEL_FORMAT_BLOB, Size(1920, 1080))
            .addOutputSize(ImageFormat.RAW_SENSOR, Size(4000, 3000))
            // SurfaceTexture and MediaRecorder sizes.
            .addOutputSize(Size(1440, 1080))
            .addOutputSize(Size(1920, 1080))
            .addOutputSize(Size(1280, 720))
        if (full) map.addOutputSize(Size(3840, 2160))
        set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        return characteristics
    }
}
