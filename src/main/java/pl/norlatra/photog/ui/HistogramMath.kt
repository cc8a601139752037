/*
 * Counts pixels per colour channel into 64 buckets of four levels each, ignoring alpha.
 */
package pl.norlatra.photog.ui

object HistogramMath {
    const val BUCKETS = 64

    /** Returns [red, green, blue] histograms from packed 0xAARRGGBB pixels. */
    fun histogram(pixels: IntArray): Array<IntArray> {
        val r = IntArray(BUCKETS)
        val g = IntArray(BUCKETS)
        val b = IntArray(BUCKETS)
        for (p in pixels) {
            // shr 2 maps the levels 0–255 onto buckets 0–63; for example, red 200 falls in bucket
            // 50.
            r[(p ushr 16 and 0xFF) shr 2]++
            g[(p ushr 8 and 0xFF) shr 2]++
            b[(p and 0xFF) shr 2]++
        }
        return arrayOf(r, g, b)
    }
}
