package com.allenex.nativebridge

import app.tauri.plugin.JSObject

/**
 * The fields every player error payload carries: `engine` and `code` always,
 * `httpStatus` and `detail` only when present.
 */
fun errorPayload(
    engine: String,
    code: String,
    httpStatus: Int? = null,
    detail: String? = null,
): JSObject =
    JSObject().apply {
        put("engine", engine)
        put("code", code)
        // A status of 0 is still sent; only null omits the field.
        if (httpStatus != null) put("httpStatus", httpStatus)
        // A blank detail is treated as absent.
        if (detail != null && detail.isNotBlank()) put("detail", detail)
    }

/** A playback engine, driven by the plug-in's player commands on the UI thread. */
interface PlayerEngine {
    /** The engine's name, reported as the `engine` property and in error payloads. */
    val id: String

    fun play(url: String, startSeconds: Double, userAgent: String?)

    fun stop()

    fun setPaused(paused: Boolean)

    fun seek(seconds: Double, relative: Boolean)

    fun setVolume(volume: Double)

    fun setMuted(muted: Boolean)

    fun setSpeed(speed: Double)

    fun selectTrack(type: String, trackId: Int)

    fun setVideoMargins(left: Double, right: Double, top: Double, bottom: Double)

    fun setResizeMode(mode: String)

    fun setSubtitleScale(scale: Double)

    fun getProperty(name: String): Any?

    fun onBackground()

    fun onForeground()

    fun release()
}
