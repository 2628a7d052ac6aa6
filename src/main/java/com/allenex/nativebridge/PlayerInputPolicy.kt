package com.allenex.nativebridge

/**
 * The allowlists guarding the JS -> native boundary, kept free of every Android
 * type so the rules are pinnable by unit tests.
 *
 * Every entry point here takes data straight from the webview, which must be
 * refused before it reaches libmpv unless it passes these checks.
 */
object PlayerInputPolicy {

    /** The only properties the webview may read. */
    val READABLE_PROPERTIES: Set<String> = setOf(
        "fullscreen", "engine", "pause", "time-pos", "duration", "volume", "mute", "speed",
        "seeking", "paused-for-cache", "core-idle", "idle-active", "eof-reached",
        "aid", "sid", "sub-scale", "track-list",
        "filename", "media-title", "video-params", "video-codec", "audio-codec-name",
        "audio-params", "container-fps", "video-bitrate", "audio-bitrate",
        "frame-drop-count", "decoder-frame-drop-count", "demuxer-cache-state", "hwdec-current",
    )

    /**
     * Compared against the lowercased scheme. Schemes such as file or content are not listed, so
     * those URLs are refused.
     */
    val STREAM_SCHEMES: Set<String> = setOf("http", "https", "rtmp", "rtmps", "rtsp", "rtsps")
    /** Longer values are rejected rather than truncated. */
    const val MAX_USER_AGENT_LENGTH = 300

    /**
     * An exact, case-sensitive match.
     */
    fun isReadableProperty(name: String): Boolean = name in READABLE_PROPERTIES

    /** Only network stream schemes, with something after `://` and no control characters. */
    fun isAllowedStreamUrl(url: String): Boolean {
        val separator = url.indexOf("://")
        if (separator <= 0 || separator + 3 >= url.length) {
            return false
        }
        val scheme = url.substring(0, separator).lowercase()
        // isISOControl covers CR and LF, so header or command injection through line breaks is
        // refused.
        return scheme in STREAM_SCHEMES && url.none { it.isISOControl() }
    }

    /**
     * An over-long or control-bearing value must never reach libmpv.
     * A null value is no header at all, and an innocent one.
     */
    fun isAllowedUserAgent(userAgent: String?): Boolean =
        userAgent == null ||
                (userAgent.length <= MAX_USER_AGENT_LENGTH && userAgent.none { it.isISOControl() })
}
