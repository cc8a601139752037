package pl.norlatra.photog.capability

import pl.norlatra.photog.R

/**
 * Which pro features this phone's camera supports.
 */
data class CapabilityReport(
    val manualExposure: Boolean,
    val manualWhiteBalance: Boolean,
    val manualFocus: Boolean,
    val raw: Boolean,
    val video4k: Boolean,
    val flash: Boolean,
    val frontCamera: Boolean,
) {
    /**
     * String-resource ids naming every capability this device lacks, in a stable order.
     * Returns an empty list for a fully-capable device.
     */
    fun unsupportedLabelIds(): List<Int> = buildList {
        // The order of these checks sets the order of the returned list, so reordering them
        // changes the order in which missing features are listed.
        if (!manualExposure) add(R.string.cap_manual_exposure)
        if (!manualWhiteBalance) add(R.string.cap_manual_wb)
        if (!manualFocus) add(R.string.cap_manual_focus)
        if (!raw) add(R.string.cap_raw)
        if (!video4k) add(R.string.cap_video_4k)
        if (!flash) add(R.string.cap_flash)
        if (!frontCamera) add(R.string.cap_front_camera)
    }

    /**
     * unsupportedLabelIds() returns an empty list for ALL_SUPPORTED.
     */
    companion object {
        /** Report with every capability supported. */
        val ALL_SUPPORTED = CapabilityReport(
            manualExposure = true,
            manualWhiteBalance = true,
            manualFocus = true,
            raw = true,
            video4k = true,
            flash = true,
            frontCamera = true,
        )
    }
}
