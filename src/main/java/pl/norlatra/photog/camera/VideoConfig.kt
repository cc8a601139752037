package pl.norlatra.photog.camera

/** Negotiated video stream config for MediaRecorder + record session. */
data class VideoConfig(val width: Int, val height: Int, val bitrate: Int, val fps: Int) {
    companion object {
        /**
         * Pick the recording resolution from [sizes]: with [allow4k], the largest size of at
         * least 3840x2160; else 1920x1080 if offered; else the biggest available; else 1280x720.
         * Bitrate scales with height.
         */
        fun pick(sizes: List<Pair<Int, Int>>, allow4k: Boolean, fps: Int = 30): VideoConfig {
            // Pixel area is computed as Long so width times height cannot overflow Int.
            val byPixels = sizes.sortedByDescending { (w, h) -> w.toLong() * h }
            // Each fallback scans the area-sorted list; an empty list ends at 1280x720.
            val pick = (if (allow4k) byPixels.firstOrNull { (w, h) -> w >= 3840 && h >= 2160 } else null)
                ?: byPixels.firstOrNull { (w, h) -> w == 1920 && h == 1080 }
                ?: byPixels.firstOrNull()
                ?: (1280 to 720)
            // Bitrate keys on height alone: 2560x1440 gets 16 Mbps, 3840x2160 gets 42 Mbps.
            return VideoConfig(pick.first, pick.second, bitrateFor(pick.second), fps)
        }

        /** Bitrate by frame height: 42/16/8/4 Mbps for 2160p/1080p/720p/below. */
        fun bitrateFor(height: Int): Int = when {
            height >= 2160 -> 42_000_000
            height >= 1080 -> 16_000_000
            height >= 720 -> 8_000_000
            else -> 4_000_000
        }
    }
}
