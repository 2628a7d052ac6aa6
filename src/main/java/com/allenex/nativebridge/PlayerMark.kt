package com.allenex.nativebridge

import android.content.Context
import android.content.SharedPreferences

/**
 * A persisted mark of the current playback: what was opened, its phase and, once
 * playing, the codec and hwdec in use.
 *
 * `commit` rather than `apply` on the opening write, so the mark is on disk even if
 * the process dies right after.
 */
object PlayerMark {

    private const val KEY_KIND = "player_kind"
    private const val KEY_EXTENSION = "player_extension"
    private const val KEY_PHASE = "player_phase"
    private const val KEY_CODEC = "player_codec"
    private const val KEY_HWDEC = "player_hwdec"
    private const val KEY_SINCE = "player_since"

    /**
     * These are the values stored under KEY_PHASE. read returns them unchanged.
     */
    const val PHASE_OPENING = "opening"
    const val PHASE_PLAYING = "playing"

    /**
     * Every key of the mark lives in this one private preferences file.
     */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(ExitReports.PREFS, Context.MODE_PRIVATE)

    fun opening(
        preferences: SharedPreferences,
        described: String,
        since: Long,
    ) {
        // Only the derived kind and extension are stored, never the described string itself.
        val (kind, extension) = ExitReportPolicy.kindAndExtension(described)
        preferences
            .edit()
            .putString(KEY_KIND, kind)
            .putString(KEY_EXTENSION, extension)
            .putString(KEY_PHASE, PHASE_OPENING)
            // A second open in one process must not vouch for the previous asset's decoder
            .remove(KEY_CODEC)
            .remove(KEY_HWDEC)
            .putLong(KEY_SINCE, since)
            .commit()
    }

    fun playing(
        preferences: SharedPreferences,
        codec: String?,
        hwdec: String?,
    ) {
        // The opening write failed or never ran: there is nothing honest to attach the
        // assertion to, so attach none
        if (!preferences.contains(KEY_PHASE)) return
        // This write uses apply, not commit. Only the opening write is made synchronous.
        preferences
            .edit()
            .putString(KEY_PHASE, PHASE_PLAYING)
            .putString(KEY_CODEC, ExitReportPolicy.safeToken(codec))
            .putString(KEY_HWDEC, ExitReportPolicy.safeToken(hwdec))
            .apply()
    }

    fun clear(preferences: SharedPreferences) {
        // With no mark present, nothing is written at all.
        if (!preferences.contains(KEY_PHASE)) return
        preferences
            .edit()
            .remove(KEY_KIND)
            .remove(KEY_EXTENSION)
            .remove(KEY_PHASE)
            .remove(KEY_CODEC)
            .remove(KEY_HWDEC)
            .remove(KEY_SINCE)
            .apply()
    }

    fun read(preferences: SharedPreferences): ExitReportPolicy.PlayerState? {
        // The phase key alone decides whether a mark exists. The other fields fall back to
        // "stream", "?", null and 0.
        val phase = preferences.getString(KEY_PHASE, null) ?: return null
        return ExitReportPolicy.PlayerState(
            kind = preferences.getString(KEY_KIND, null) ?: "stream",
            extension = preferences.getString(KEY_EXTENSION, null) ?: "?",
            phase = phase,
            codec = preferences.getString(KEY_CODEC, null),
            hwdec = preferences.getString(KEY_HWDEC, null),
            sinceMs = preferences.getLong(KEY_SINCE, 0L),
        )
    }
}
