package pl.norlatra.photog.camera

/** Concrete (non-default) camera-control values driving the live UI readouts and the controller's
 *  effective capture state. 'Default' on WB/FLASH is [wbKelvin] = null / [flashOn] = false (OFF);
 *  'auto' on any control is a null value, never a sentinel number.
 *
 *  `zoomRatio` is the effective zoom ratio, 1 by default. */
data class CameraValues(
    val iso: Int? = null,
    val exposureNs: Long? = null,
    /** Manual focus as a raw slider fraction, 0..1, where 0 is **INF** and 1 the minimum
     *  distance. The hardware dioptre is derived via CameraSteppers.focusDiopters:
     *  fraction × sensor minimum focus distance. */
    val focusFraction: Float? = null,
    val wbKelvin: Int? = null,
    val evIndex: Int = 0,
    val flashOn: Boolean = false,
    val rawEnabled: Boolean = false,
    val zoomRatio: Float = 1f
) {
    /** True while either manual exposure value is set. */
    val manualExposureActive: Boolean get() = iso != null || exposureNs != null
}
