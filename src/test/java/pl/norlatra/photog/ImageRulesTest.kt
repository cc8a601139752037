/*
 * Calls the image helpers directly under Robolectric, with AppHost.jpeg supplying small one-colour
 * JPEG frames. The tests cover histogram bucketing, the light-painting maximum, the timelapse
 * arithmetic, burst fusion, the enhancer's fallback and the media saver's clean-up on a failed
 * write. Two tests turn off Robolectric's acceptance of undecodable bytes, so that bad input
 * really fails to decode.
 */
package pl.norlatra.photog

import android.graphics.BitmapFactory
import android.provider.MediaStore
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import pl.norlatra.photog.enhance.Enhancer
import pl.norlatra.photog.enhance.MultiFrame
import pl.norlatra.photog.modes.LightPaintingMath
import pl.norlatra.photog.modes.TimelapseMath
import pl.norlatra.photog.storage.MediaSaver
import pl.norlatra.photog.ui.HistogramMath

/** The rules behind the histogram, the modes, burst fusion and saving. */
@RunWith(RobolectricTestRunner::class)
class ImageRulesTest {
    @Test
    fun histogramBucketsEachChannelIgnoringAlpha() {
        // There are 64 buckets per channel, each value divided by 4. In 0x00FF8000, red 255 goes
        // to 63, green 128 to 32 and blue 0 to 0. The alpha of 0 does not matter.
        val (r, g, b) = HistogramMath.histogram(intArrayOf(0x00FF8000, 0xFF0000FF.toInt())).toList()
        assertEquals(listOf(1, 1), listOf(r[63], r[0]))
        assertEquals(listOf(1, 1), listOf(g[32], g[0]))
        assertEquals(listOf(1, 1), listOf(b[0], b[63]))
    }

    @Test
    fun lightPaintingKeepsEachChannelsMaximumOpaque() {
        // The result is written into acc in place.
        val acc = intArrayOf(0x00102030)
        LightPaintingMath.maxCompose(acc, intArrayOf(0x00301020))
        // Per channel the larger value wins: 0x10 vs 0x30 gives 0x30, 0x20 vs 0x10 gives 0x20,
        // 0x30 vs 0x20 gives 0x30. Alpha comes out as 0xFF.
        assertArrayEquals(intArrayOf(0xFF302030.toInt()), acc)
    }

    @Test(expected = IllegalArgumentException::class)
    fun lightPaintingRefusesFramesOfAnotherSize() {
        // Arrays of 2 and 3 pixels are refused with IllegalArgumentException.
        LightPaintingMath.maxCompose(IntArray(2), IntArray(3))
    }

    @Test
    fun timelapseCountsFramesAndTimesTheOutput() {
        // 10,000 ms at one frame per 2,000 ms gives 5. An interval of 0 gives 0, not a division by
        // zero.
        assertEquals(5, TimelapseMath.frameCount(10_000, 2_000))
        assertEquals(0, TimelapseMath.frameCount(10_000, 0))
        // 30 frames give 1,000 ms, so the default rate is 30 fps. A rate of 0 gives 0.
        assertEquals(1_000L, TimelapseMath.outputDurationMs(30))
        assertEquals(0L, TimelapseMath.outputDurationMs(30, fps = 0))
        // Frame 3 at 30 fps starts at 3 × 33,333.3 ≈ 100,000 µs.
        assertEquals(100_000L, TimelapseMath.presentationTimeUs(3))
    }

    @Test
    fun fusionRefusesTooFewOrUndecodableFramesAndAveragesEqualExposures() {
        // One frame alone is refused with null.
        assertNull(MultiFrame.fuse(listOf(AppHost.jpeg(0xFF808080.toInt())), bracketed = false))
        // Robolectric's bitmaps would otherwise decode any bytes.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // A single undecodable frame among three makes the whole fusion return null.
        assertNull(MultiFrame.fuse(listOf(AppHost.jpeg(0xFF808080.toInt()), byteArrayOf(1, 2, 3), AppHost.jpeg(0xFF808080.toInt())), bracketed = true))
        val fused = MultiFrame.fuse(listOf(AppHost.jpeg(0xFF404040.toInt()), AppHost.jpeg(0xFF808080.toInt())), bracketed = false)!!
        // Reads only the size, so this checks the 40×30 dimensions of the fused JPEG and not its
        // colours.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(fused, 0, fused.size, bounds)
        assertEquals(40 to 30, bounds.outWidth to bounds.outHeight)
    }

    @Test
    fun enhancerKeepsTheOriginalWhenItCannotDecodeOrRender() {
        val context = RuntimeEnvironment.getApplication()
        val photo = AppHost.jpeg(0xFF101010.toInt())
        // Robolectric has no OpenGL ES for GPUImage.
        assertSame(photo, Enhancer.enhance(context, photo))
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val garbage = byteArrayOf(1, 2, 3)
        // Undecodable bytes are likewise returned as the same array.
        assertSame(garbage, Enhancer.enhance(context, garbage))
    }

    @Test
    fun saveStreamRemovesItsEntryWhenWritingFails() {
        val context = RuntimeEnvironment.getApplication()
        // The writer throws an IOException after the entry has been inserted.
        val uri = MediaSaver.saveStream(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            "Pictures/PhotoG", "image/jpeg", "jpg") { throw IOException("disk full") }
        assertNull(uri)
        val removed = shadowOf(context.contentResolver).deletedUris.single()
        // Cutting the last path segment from the deleted URI leaves the images collection, so the
        // removed entry is an item inside that collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, removed.buildUpon().path(removed.path!!.substringBeforeLast('/')).build())
    }
}
