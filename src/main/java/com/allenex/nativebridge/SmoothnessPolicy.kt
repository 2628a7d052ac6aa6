package com.allenex.nativebridge

/**
 * Pure (Android-free) judgement of playback smoothness: whether this device keeps up with a
 * stream, and how a format found too slow is remembered.
 *
 * MpvEngine samples the player every few seconds; two consecutive samples form a window.
 */
object SmoothnessPolicy {

    /** Video advancing at less than this share of real time (speed-corrected) is well behind. */
    const val MIN_PROGRESS = 0.8

    /** More than this share of the expected frames dropped in a window is too many. */
    const val MAX_DROP_RATIO = 0.1

    /** This many bad windows in a row mean the device is too slow for the stream. */
    const val BAD_WINDOWS_TOO_SLOW = 3

    /** Frame rate assumed when the container gives none. */
    const val DEFAULT_FPS = 25.0

    /** How long a format found too slow is remembered: 30 days. */
    const val MEMORY_MS = 30L * 24 * 60 * 60 * 1000

    /** Stands for an unknown part in a signature; a signature holding it is not remembered. */
    private const val UNKNOWN = "?"
    private const val SEPARATOR = "|"

    /**
     * One reading of the player. [drops] and [audioTrouble] are running totals; [elapsedMs] is
     * the monotonic clock; [playing] is false when the window saw a pause, buffering or a seek.
     */
    data class Sample(
        val drops: Long,
        val positionSeconds: Double,
        val elapsedMs: Long,
        val audioTrouble: Int,
        val playing: Boolean,
    )

    /**
     * One judged window. [progress] is video advance over real time (1.0 is real time),
     * [dropRatio] dropped over expected frames, [audioTrouble] the new audio complaints.
     */
    data class Window(
        val progress: Double,
        val dropRatio: Double,
        val audioTrouble: Int,
    )

    /**
     * The window between [previous] and [sample], or null when there is no previous sample,
     * either one was not playing, or no time passed. A missing or non-positive [speed] counts
     * as 1; a missing or non-positive [containerFps] as [DEFAULT_FPS].
     */
    fun judge(previous: Sample?, sample: Sample, speed: Double?, containerFps: Double?): Window? {
        if (previous == null || !previous.playing || !sample.playing) return null
        val seconds = (sample.elapsedMs - previous.elapsedMs) / 1000.0
        if (seconds <= 0) return null
        val rate = speed?.takeIf { it > 0 } ?: 1.0
        val fps = containerFps?.takeIf { it > 0 } ?: DEFAULT_FPS
        // Counters can only grow within an item; a smaller value counts as nothing new.
        val drops = (sample.drops - previous.drops).coerceAtLeast(0)
        return Window(
            progress = (sample.positionSeconds - previous.positionSeconds) / (seconds * rate),
            dropRatio = drops / (seconds * rate * fps),
            audioTrouble = (sample.audioTrouble - previous.audioTrouble).coerceAtLeast(0),
        )
    }

    /** The run of bad windows after [window]: one more when it is bad, 0 when it is good. */
    fun badWindowsAfter(window: Window, bad: Int): Int {
        val isBad =
            window.progress < MIN_PROGRESS ||
                window.dropRatio > MAX_DROP_RATIO ||
                window.audioTrouble > 0
        return if (isBad) bad + 1 else 0
    }

    /** True once [BAD_WINDOWS_TOO_SLOW] bad windows came in a row. */
    fun tooSlow(bad: Int): Boolean = bad >= BAD_WINDOWS_TOO_SLOW

    /**
     * A short human line such as "hevc · 3840x2160 · hwdec mediacodec · Dolby Vision". Unknown
     * parts are left out; a decoder of "no" reads as software decoding.
     */
    fun formatDetail(
        videoFormat: String?,
        width: Int?,
        height: Int?,
        hwdecCurrent: String?,
        dolbyVision: Boolean,
    ): String {
        val decoder = hwdecCurrent?.trim()?.takeIf { it.isNotEmpty() }
        return listOfNotNull(
            videoFormat?.trim()?.takeIf { it.isNotEmpty() },
            if (width != null && height != null && width > 0 && height > 0) "${width}x$height" else null,
            decoder?.let { if (it == "no") "software decoding" else "hwdec $it" },
            if (dolbyVision) "Dolby Vision" else null,
        ).joinToString(" · ")
    }

    /**
     * A stable key for this format on this decoder, e.g. "hevc|2160|mediacodec|dv". Unknown
     * parts become [UNKNOWN], so [remembers] can refuse the key.
     */
    fun formatSignature(videoFormat: String, height: Int, hwdecCurrent: String?, dolbyVision: Boolean): String =
        listOf(
            videoFormat.trim().lowercase().ifEmpty { UNKNOWN },
            if (height > 0) height.toString() else UNKNOWN,
            hwdecCurrent?.trim()?.lowercase()?.ifEmpty { null } ?: UNKNOWN,
            if (dolbyVision) "dv" else "sdr",
        ).joinToString(SEPARATOR)

    /** True when [signature] names a known format, height and decoder, so it may be remembered. */
    fun remembers(signature: String): Boolean {
        val parts = signature.split(SEPARATOR)
        return parts.size == 4 &&
            parts[0].isNotBlank() && parts[0] != UNKNOWN &&
            (parts[1].toIntOrNull() ?: 0) > 0 &&
            parts[2].isNotBlank() && parts[2] != UNKNOWN
    }

    /** True when a mark made at [sinceMs] still counts at [nowMs] (0 or less, or future, does not). */
    fun stillRemembered(sinceMs: Long, nowMs: Long): Boolean =
        sinceMs > 0 && sinceMs <= nowMs && nowMs - sinceMs < MEMORY_MS
}
