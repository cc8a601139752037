package pl.norlatra.photog.modes

object LightPaintingMath {
    /** acc = per-channel max(acc, frame). Both IntArrays are ARGB pixels; modified in place. */
    fun maxCompose(acc: IntArray, frame: IntArray) {
        require(acc.size == frame.size) { "buffer size mismatch" }
        for (i in acc.indices) {
            val a = acc[i]; val f = frame[i]
            val r = maxOf((a shr 16) and 0xff, (f shr 16) and 0xff)
            val g = maxOf((a shr 8) and 0xff, (f shr 8) and 0xff)
            val b = maxOf(a and 0xff, f and 0xff)
            // Alpha is forced to 0xFF and each RGB channel keeps its maximum, so adding a frame
            // never darkens a pixel.
            acc[i] = -0x1000000 or (r shl 16) or (g shl 8) or b
        }
    }
}
