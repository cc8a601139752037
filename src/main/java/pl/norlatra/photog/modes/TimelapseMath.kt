package pl.norlatra.photog.modes

object TimelapseMath {
    val INTERVAL_CHOICES_MS = listOf(500L, 1000L, 2000L, 5000L, 10000L, 30000L, 60000L)
    const val OUTPUT_FPS = 30

    /** Number of frames captured over a shootMs window at intervalMs spacing. */
    fun frameCount(shootMs: Long, intervalMs: Long): Int =
        if (intervalMs <= 0) 0 else (shootMs / intervalMs).toInt()

    /** Output video duration in ms at the given fps. */
    fun outputDurationMs(frames: Int, fps: Int = OUTPUT_FPS): Long =
        if (fps <= 0) 0 else frames * 1000L / fps

    /** Presentation time (us) of the i-th output frame at fps. */
    fun presentationTimeUs(index: Int, fps: Int = OUTPUT_FPS): Long =
        index * 1_000_000L / fps
}
