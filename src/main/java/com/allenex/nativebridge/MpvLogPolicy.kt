package com.allenex.nativebridge

/**
 * Classifies mpv log lines: HTTP statuses, open failures, audio trouble and decoder
 * failures.
 */
object MpvLogPolicy {

    /**
     * Only three digits are captured, so "HTTP error 4041" yields 404.
     */
    private val HTTP_ERROR = Regex("HTTP error (\\d{3})")
    private val SERVER_RETURNED = Regex("Server returned (\\d{3})")
    /**
     * A case-sensitive match of any one of these phrases, anywhere in the line, counts.
     */
    private val OPEN_FAILURE = Regex(
        "Failed to open|Opening failed|Failed to recognize file format|No such file",
    )
    private val AUDIO_TROUBLE = Regex("Audio device underrun|Audio/Video desynchronisation")
    private val DECODER_FAILURE = Regex("Failed to initialize a decoder for codec")

    /** The codec name out of mpv's `Failed to initialize a decoder for codec '…'`. */
    fun decoderFailureCodec(line: String): String? =
        DECODER_FAILURE.find(line)?.let {
            // Takes everything after the first "codec" and trims spaces, quotes and dots. For
            // example, "...for codec 'hevc'." gives hevc. It can give an empty string.
            line.substringAfter("codec", "").trim(' ', '\'', '.')
        }

    /** The status of an `HTTP error nnn` line, or null when this is not one. */
    fun httpErrorStatus(line: String): Int? = HTTP_ERROR.find(line)?.groups?.get(1)?.value?.toIntOrNull()

    /** True for mpv's own audio complaints (underrun or A/V desynchronisation). */
    fun isAudioTrouble(line: String): Boolean = AUDIO_TROUBLE.containsMatchIn(line)

    /** True when the line says the source could not be opened at all. */
    fun isOpenFailure(line: String): Boolean = OPEN_FAILURE.containsMatchIn(line)

    /** The status of a `Server returned nnn` line, or null when this is not one. */
    fun serverReturnedStatus(line: String): Int? = SERVER_RETURNED.find(line)?.groups?.get(1)?.value?.toIntOrNull()
}
