package com.allenex.nativebridge

import android.media.session.PlaybackState
import kotlin.math.max

object MediaSessionPolicy {

    /**
     * The distance, in seconds, that a fast-forward or rewind command moves the player.
     */
    const val SEEK_STEP_SECONDS = 10.0

    private const val BASE_ACTIONS =
        PlaybackState.ACTION_PAUSE or
            PlaybackState.ACTION_PLAY or
            PlaybackState.ACTION_PLAY_PAUSE or
            PlaybackState.ACTION_STOP

    /**
     * seekTarget keeps the target this far before a known end. For a 120 s item, a seek to 200000
     * ms becomes 119 s.
     */
    private const val END_MARGIN_SECONDS = 1.0

    enum class Kind { OPENING, LIVE, VOD }

    /** Seeking is advertised only for VOD; live streams get skipping instead. */
    fun actions(kind: Kind): Long = when (kind) {
        // While opening, no seeking or skipping is advertised, only play, pause and stop.
        Kind.OPENING -> BASE_ACTIONS
        Kind.LIVE -> BASE_ACTIONS or
            PlaybackState.ACTION_SKIP_TO_PREVIOUS or
            PlaybackState.ACTION_SKIP_TO_NEXT
        Kind.VOD -> BASE_ACTIONS or
            PlaybackState.ACTION_REWIND or
            PlaybackState.ACTION_FAST_FORWARD or
            PlaybackState.ACTION_SEEK_TO
    }

    /** OPENING comes from the load flag, not from the duration. */
    fun kind(loaded: Boolean, durationSeconds: Double, url: String): Kind = when {
        !loaded -> Kind.OPENING
        PlaybackPolicy.isLive(url, durationSeconds) -> Kind.LIVE
        else -> Kind.VOD
    }

    /** Live streams have no position worth telling the system. */
    fun positionMs(kind: Kind, seconds: Double): Long =
        if (kind == Kind.VOD) (max(0.0, seconds) * 1000).toLong() else PlaybackState.PLAYBACK_POSITION_UNKNOWN

    /**
     * The seek actually performed, or null when the command must be ignored (a live
     * stream has no timeline to seek).
     */
    fun seekTarget(kind: Kind, positionMs: Long, durationSeconds: Double): Double? {
        if (kind != Kind.VOD) return null
        // A VOD item with an unknown duration (0 or less) has no upper bound, so the target is
        // only kept from going below 0.
        if (durationSeconds <= 0) return max(0.0, positionMs / 1000.0)
        // The max keeps the range valid for items shorter than the margin. coerceIn throws when
        // its upper bound is below its lower one.
        val last = max(0.0, durationSeconds - END_MARGIN_SECONDS)
        return (positionMs / 1000.0).coerceIn(0.0, last)
    }

    /**
     * While paused or idle the position is frozen, so the system must not extrapolate
     * it: the reported speed is 0 then.
     */
    fun speed(paused: Boolean, coreIdle: Boolean, nativeSpeed: Double): Float =
        if (paused || coreIdle) 0f else nativeSpeed.toFloat()

    /**
     * Only the paused flag decides the state. An idle core is reported through a speed of 0
     * instead.
     */
    fun state(paused: Boolean): Int =
        if (paused) PlaybackState.STATE_PAUSED else PlaybackState.STATE_PLAYING
}
