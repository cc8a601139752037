package pl.norlatra.photog.camera

import java.util.Locale
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Step ladders and readout labels for the manual camera controls (SHUTTER, ISO, FOCUS, EV, WB).
 * Pure logic, no Android dependencies.
 *
 * - SHUTTER / ISO are ladder steppers built from the device range plus the ladder values inside it.
 * - FOCUS is a raw 0..1 slider fraction, 0 being INF; [focusDiopters] converts it to the
 *   hardware dioptre distance.
 */
object CameraSteppers {
    const val WB_MIN_KELVIN = 2000
    const val WB_MAX_KELVIN = 8000
    const val WB_STEP_KELVIN = 100

    /** Shutter ladder, 1/8000 s -> 30 s. */
    val SHUTTER_LADDER_NS = listOf(
        125_000L, 250_000L, 500_000L, 1_000_000L, 2_000_000L, 4_000_000L, 8_000_000L,
        16_666_666L, 33_333_333L, 66_666_666L, 125_000_000L, 250_000_000L, 500_000_000L,
        1_000_000_000L, 2_000_000_000L, 4_000_000_000L, 8_000_000_000L, 15_000_000_000L, 30_000_000_000L
    )
    /**
     * With a device range of 64..3200, isoSteps yields 64, 100, 200, 400, 800, 1600, 3200:
     * endpoints verbatim plus ladder values strictly inside.
     */
    private val ISO_LADDER = listOf(50, 100, 200, 400, 800, 1600, 3200, 6400, 12800, 25600)

    private const val SECOND_NS = 1_000_000_000L

    /**
     * Shutter steps from [min,max]: the device endpoints are always present (passed verbatim, not
     * snapped), plus every ladder value strictly between them. A degenerate ([min >= max]) range
     * collapses to the single min step.
     */
    fun shutterSteps(minNs: Long, maxNs: Long): List<Long> = steps(SHUTTER_LADDER_NS, minNs, maxNs)

    /** ISO steps from [`min,max`], same scheme as [shutterSteps] and over the shared [steps] helper. */
    fun isoSteps(min: Int, max: Int): List<Int> =
        steps(ISO_LADDER.map(Int::toLong), min.toLong(), max.toLong()).map(Long::toInt)

    /** Shared step rule used by both [shutterSteps] and [isoSteps]: endpoints plus inner ladder values, sorted and unique. */
    private fun steps(ladder: List<Long>, min: Long, max: Long): List<Long> =
        if (min >= max) listOf(min)
        else (listOf(min, max) + ladder.filter { it in (min + 1)..<max })
            .distinct()
            .sorted()

    /** Shutter readout: `1/N` below half a second, decimal seconds from half a second up
     *  (`0.5s`, `2.5s`), and whole seconds as integers (`2s`, `30s`). */
    fun shutterLabel(ns: Long): String = when {
        // Whole seconds read as integers ("2s", "15s", "30s"), other values as 1 dp ("2.5s").
        ns >= SECOND_NS -> {
            val seconds = ns.toDouble() / SECOND_NS
            // Exact whole-second check, so 2_000_000_000 ns reads "2s" while 2_500_000_000 ns
            // reads "2.5s".
            if (seconds == seconds.toLong().toDouble()) "${seconds.toLong()}s"
            else String.format(Locale.US, "%.1fs", seconds)
        }
        // Half a second up to one second reads in decimal: 500_000_000 ns is "0.5s"; below this,
        // 16_666_666 ns rounds to "1/60".
        ns >= SECOND_NS / 2 -> String.format(Locale.US, "%.1fs", ns.toDouble() / SECOND_NS)
        else -> "1/${(SECOND_NS.toDouble() / ns).roundToInt()}"
    }

    /**
     * FOCUS readout of a manual slider position: INF at 0 (or below), otherwise percent.
     */
    fun focusLabel(fraction: Float): String =
        if (fraction <= 0f) "INF" else "${(fraction * 100).roundToInt()}%"

    /**
     * Hardware focus distance for a manual slider [fraction]. 0 -> infinity, 1 -> the sensor's
     * minimum focus distance, scaled linearly.
     */
    fun focusDiopters(fraction: Float, minimumFocusDistance: Float): Float =
        fraction.coerceIn(0f, 1f) * minimumFocusDistance

    /** Exposure compensation readout in EV (index * step), signed with one decimal; zero reads "0". */
    fun evLabel(index: Int, stepNumerator: Int, stepDenominator: Int): String {
        // A step of 1/3 with index -2 gives -0.666..., read as "-0.7".
        val ev = index.toDouble() * stepNumerator / stepDenominator
        return if (ev == 0.0) "0" else String.format(Locale.US, "%+.1f", ev)
    }

    /** White balance steps from 2000 K to 8000 K in 100 K increments. */
    fun wbSteps(): List<Int> = (WB_MIN_KELVIN..WB_MAX_KELVIN step WB_STEP_KELVIN).toList()

    /**
     * kelvin -> normalized RGGB gains (R,Geven,Godd,B): the brightest blackbody channel divided by
     * each channel, clamped to 1..4.
     */
    fun kelvinToGains(kelvin: Int): FloatArray {
        // Clamping keeps k between 20 and 80 in blackbodyRgb, so the log and power arguments stay
        // positive.
        val k = kelvin.coerceIn(WB_MIN_KELVIN, WB_MAX_KELVIN)
        val (r, g, b) = blackbodyRgb(k)
        // Gains are peak over channel, so the brightest channel gets 1; at 6600 K all three
        // channels are 255 and every gain is 1.
        val peak = maxOf(r, g, b)
        val br = (peak / r).coerceIn(1f, 4f)
        val bg = (peak / g).coerceIn(1f, 4f)
        val bb = (peak / b).coerceIn(1f, 4f)
        // Both green channels share one gain.
        return floatArrayOf(br, bg, bg, bb)  // [R, Geven, Godd, B]
    }

    // Blackbody approximation (kelvin -> sRGB), each channel clamped to 1..255.
    internal fun blackbodyRgb(kelvin: Int): Triple<Float, Float, Float> {
        val k = kelvin / 100.0
        val r = if (k <= 66) 255.0
            else 329.698727446 * (k - 60).pow(-0.1332047592)
        val g = if (k <= 66) 99.4708025861 * ln(k) - 161.1195681661
            else 288.1221695283 * (k - 60).pow(-0.0755148492)
        val b = when {
            k >= 66 -> 255.0
            k <= 19 -> 0.0
            else -> 138.5177312231 * ln(k - 10) - 305.0447927307
        }
        return Triple(clamp(r), clamp(g), clamp(b))
    }

    /**
     * The floor of 1 keeps the peak/channel division in kelvinToGains finite.
     */
    private fun clamp(v: Double): Float = v.coerceIn(1.0, 255.0).toFloat()
}
