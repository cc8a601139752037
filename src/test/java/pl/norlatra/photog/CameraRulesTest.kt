/*
 * Runs as plain JUnit tests with no Robolectric runner and calls the camera rule helpers directly:
 * the step ladders, the readout labels, the white-balance gains, the video configuration choice
 * and the capability notice's label list. Each assertion pins exact values, so a change to any of
 * these rules shows up here first.
 */
package pl.norlatra.photog

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.norlatra.photog.camera.CameraSteppers
import pl.norlatra.photog.camera.VideoConfig
import pl.norlatra.photog.capability.CapabilityReport

/** The rules behind the manual controls, video recording and the capability notice. */
class CameraRulesTest {
    @Test
    fun stepsKeepTheDeviceEndpointsAndTheLadderInside() {
        // The device's ends, 64 and 3200, are kept even when they are off the ladder, and only
        // ladder values between them appear. For shutter times, 5,000,000 is kept as the last step
        // after 4,000,000.
        assertEquals(listOf(64, 100, 200, 400, 800, 1600, 3200), CameraSteppers.isoSteps(64, 3200))
        assertEquals(listOf(1_000_000L, 2_000_000L, 4_000_000L, 5_000_000L), CameraSteppers.shutterSteps(1_000_000L, 5_000_000L))
        // When the minimum equals the maximum, the result is one step and not an empty list.
        assertEquals(listOf(800L), CameraSteppers.shutterSteps(800L, 800L))
        // Only the count of white-balance steps is pinned here, not their values.
        assertEquals(61, CameraSteppers.wbSteps().size)
    }

    @Test
    fun labelsReadAsTheReadoutsShowThem() {
        // Times are in nanoseconds: 16,666,666 reads as "1/60", a half second reads as "0.5s", a
        // whole second count has no decimals ("2s"), and 2.5 s keeps one decimal.
        assertEquals(listOf("1/60", "0.5s", "2s", "2.5s"),
            listOf(16_666_666L, 500_000_000L, 2_000_000_000L, 2_500_000_000L).map(CameraSteppers::shutterLabel))
        assertEquals(listOf("INF", "50%"), listOf(0f, 0.5f).map(CameraSteppers::focusLabel))
        // The index is scaled by 1/3 and printed with one decimal and a sign: -2 gives -0.67,
        // shown as "-0.7". Zero is shown bare as "0".
        assertEquals(listOf("-0.7", "0", "+1.0"), listOf(-2, 0, 3).map { CameraSteppers.evLabel(it, 1, 3) })
        // A fraction of the maximum: 0.5 × 10 gives 5. The next line shows that a fraction above 1
        // stops at the maximum, 10.
        assertEquals(5f, CameraSteppers.focusDiopters(0.5f, 10f), 0f)
        assertEquals(10f, CameraSteppers.focusDiopters(2f, 10f), 0f)
    }

    @Test
    fun kelvinGainsAreNeutralAtDaylightAndLiftBlueWhenWarm() {
        // At 6600 K all four gains are within 0.01 of 1.
        assertArrayEquals(floatArrayOf(1f, 1f, 1f, 1f), CameraSteppers.kelvinToGains(6600), 0.01f)
        val warm = CameraSteppers.kelvinToGains(3000)
        assertEquals(1f, warm[0], 0f)
        assertEquals(warm[1], warm[2], 0f)
        // At 3000 K the first gain stays 1, the two middle gains are equal, and the last rises
        // above them but not past 4.
        assertTrue(warm[3] > warm[1] && warm[3] <= 4f)
    }

    @Test
    fun videoPicksFourKOnlyWhenAllowedThenFullHdThenTheLargest() {
        val sizes = listOf(1280 to 720, 3840 to 2160, 1920 to 1080)
        // The same three sizes give 4K at 42,000,000 only when 4K is allowed. Otherwise they give
        // 1920×1080 at 16,000,000.
        assertEquals(VideoConfig(3840, 2160, 42_000_000, 30), VideoConfig.pick(sizes, allow4k = true))
        assertEquals(VideoConfig(1920, 1080, 16_000_000, 30), VideoConfig.pick(sizes, allow4k = false))
        // With no 1080p size, the largest size is picked, and the passed frame rate of 24 is used
        // in place of the default 30.
        assertEquals(VideoConfig(2560, 1440, 16_000_000, 24), VideoConfig.pick(listOf(1280 to 720, 2560 to 1440), false, 24))
        // An empty size list still yields 1280×720 at 8,000,000, even with 4K allowed.
        assertEquals(VideoConfig(1280, 720, 8_000_000, 30), VideoConfig.pick(emptyList(), allow4k = true))
        assertEquals(4_000_000, VideoConfig.bitrateFor(480))
    }

    @Test
    fun unsupportedLabelsFollowTheMissingFeaturesInOrder() {
        assertEquals(emptyList<Int>(), CapabilityReport.ALL_SUPPORTED.unsupportedLabelIds())
        // The labels come out raw before flash, even though copy names flash first. The order is
        // fixed by the report, not by the arguments.
        assertEquals(listOf(R.string.cap_raw, R.string.cap_flash),
            CapabilityReport.ALL_SUPPORTED.copy(flash = false, raw = false).unsupportedLabelIds())
    }
}
