package com.allenex.nativebridge

/**
 * Playback decisions as pure functions, so the rules can be pinned by unit tests.
 */
object PlaybackPolicy {

    /** True for a libmpv log line reporting a TLS or certificate verification failure. */
    fun isTlsFailure(logLine: String): Boolean =
        TLS_FAILURE.containsMatchIn(logLine)

    /** URLs of the Xtream VOD shape (`/movie/` and `/series/` paths). */
    private val VOD_URL = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]+/(movie|series)/")

    /**
     * Case-insensitive. "^tls:" matches only at the line start, while the other alternatives match
     * anywhere.
     */
    private val TLS_FAILURE =
        Regex("^tls:|mbedtls|No CA chain|certificate (verification|is not correctly signed)", RegexOption.IGNORE_CASE)

    /**
     * The first path segment after the host must be exactly movie or series, so "/x?/movie/" does
     * not match. The match is case-sensitive.
     */
    fun isVodUrl(url: String): Boolean = VOD_URL.containsMatchIn(url)

    /**
     * A stream is live when the demuxer knows no duration AND the URL is not one
     * of the known VOD shapes.
     */
    fun isLive(
        streamUrl: String,
        durationSeconds: Double,
    ): Boolean = durationSeconds <= 0 && !isVodUrl(streamUrl)

    /**
     * The error code for a load that failed: TLS_CA_UNAVAILABLE for a TLS failure while no
     * CA bundle was available, MPV_LOAD_FAILED in every other case.
     */
    fun loadFailureCode(tlsFailure: Boolean, caBundleAvailable: Boolean): String =
        if (tlsFailure && !caBundleAvailable) TLS_CA_UNAVAILABLE else LOAD_FAILED

    /** Error codes for a failed load. */
    const val LOAD_FAILED = "MPV_LOAD_FAILED"
    const val TLS_CA_UNAVAILABLE = "TLS_CA_UNAVAILABLE"

    /**
     * Leading whitespace is ignored and the scheme is compared case-insensitively.
     */
    fun isHttps(url: String): Boolean =
        url.trimStart().startsWith("https://", ignoreCase = true)

    /**
     * The demuxer cache sizes: the smaller cache on a low-RAM device or one whose known
     * total RAM is below [LOW_MEMORY_BYTES], the larger one otherwise.
     */
    fun cacheSizes(
        totalRamBytes: Long,
        lowRam: Boolean,
    ): CacheSizes =
        if (!lowRam && totalRamBytes !in 1..<LOW_MEMORY_BYTES) {
            // An unknown total (0 or less) falls outside 1..<LOW_MEMORY_BYTES. Unless lowRam is
            // set, it gets the large caches, 64 MiB = 67108864 bytes forward.
            CacheSizes(forwardBytes = 64 * MIB, backBytes = 32 * MIB)
        } else {
            CacheSizes(forwardBytes = 32 * MIB, backBytes = 8 * MIB)
        }

    data class CacheSizes(
        val forwardBytes: Long,
        val backBytes: Long,
    )

    private const val MIB = 1024 * 1024L
    /**
     * 3 GiB = 3221225472. The Long literal keeps this product from overflowing Int.
     */
    private const val LOW_MEMORY_BYTES = 3L * 1024 * 1024 * 1024
}
