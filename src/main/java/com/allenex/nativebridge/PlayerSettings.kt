package com.allenex.nativebridge

/**
 * The mapping from the shell's setting values to libmpv properties, as pure functions
 * so the contracts are pinnable by unit tests.
 */
object PlayerSettings {

    /** Playback rate, clamped to 0.25..4.0. */
    fun speed(rate: Double): Double = rate.coerceIn(0.25, 4.0)

    /** Volume, clamped to 0..100. */
    fun volume(level: Double): Double = level.coerceIn(0.0, 100.0)

    /** The mpv `keepaspect` and `panscan` values for a resize mode. */
    data class Resize(val keepAspect: String, val panscan: Double)

    /**
     * "fill" crops through panscan 1.0, and "stretch" drops the aspect ratio.
     */
    fun resize(mode: String): Resize = when (mode) {
        "fill" -> Resize("yes", 1.0)
        "stretch" -> Resize("no", 0.0)
        // fit, and anything unrecognised
        else -> Resize("yes", 0.0)
    }

    /** Subtitle scale, clamped to 0.3..3.0. */
    fun subtitleScale(scale: Double): Double = scale.coerceIn(0.3, 3.0)

    /**
     * Every type other than exactly "audio", including typos, selects the subtitle property.
     */
    fun trackProperty(type: String): String = if (type == "audio") "aid" else "sid"

    /**
     * The property value for a track choice: a negative index selects automatically,
     * 0 disables the track, anything else is the track id.
     */
    fun trackValue(index: Int): String = when {
        // For example, -1 gives "auto", 0 gives "no" and 3 gives "3".
        index < 0 -> "auto"
        index == 0 -> "no"
        else -> index.toString()
    }
}
