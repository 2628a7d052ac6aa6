package com.allenex.nativebridge

/** Where subtitles sit on screen, as a pure function. */
object TvSubtitlePolicy {

    /**
     * mpv's default margin (22) plus the 5 % title-safe band of its 720-line scale (36), so a
     * TV's overscan does not cut subtitles off.
     */
    private const val TV_MARGIN_Y = 58.0

    /** The `sub-margin-y` for a TV, or null to keep mpv's default elsewhere. */
    fun subtitleMarginY(television: Boolean): Double? = if (television) TV_MARGIN_Y else null
}
