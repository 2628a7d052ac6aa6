package com.allenex.nativebridge

import android.util.Log

/**
 * Diagnostics of every part, one line each to the system log under one tag. The lines
 * never carry stream addresses or device paths: every message goes out through [redact].
 */
object StreamDiagnostics {

    private const val TAG = "AlleNexDiag"

    /** Stands in for a masked URL or IP address. */
    private const val MASK = "[redacted]"

    private val URL = Regex("[a-zA-Z][a-zA-Z0-9+.-]*://\\S+")
    private val IPV4 = Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}(:\\d+)?\\b")

    /** A full IPv6 address, or a compressed one with at least one group before `::`. */
    private val IPV6 = Regex(
        "\\b([0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}\\b|\\b([0-9a-fA-F]{1,4}:){1,6}:([0-9a-fA-F]{1,4}(:[0-9a-fA-F]{1,4}){0,5})?",
    )

    /** An extension is a short alphanumeric word; anything else is not told. */
    private val EXTENSION = Regex("^[A-Za-z0-9]{1,5}$")

    fun log(source: String, message: String) {
        Log.i(TAG, "$source: ${redact(message)}")
    }

    fun warn(source: String, message: String) {
        Log.w(TAG, "$source: ${redact(message)}")
    }

    /**
     * The safe short form of a stream URL, `kind · extension`: "video" for the VOD shapes
     * PlaybackPolicy knows, "live" for anything else, and the extension of the path's last
     * segment ("?" when there is none). Never the host, credentials, path or query.
     */
    fun describeUrl(url: String): String {
        val kind = if (PlaybackPolicy.isVodUrl(url)) "video" else "live"
        val path = url.substringAfter("://").substringBefore('?').substringBefore('#')
        val segment = path.substringAfter('/', "").substringAfterLast('/')
        val extension = segment.substringAfterLast('.', "").lowercase()
        return "$kind · ${if (EXTENSION.matches(extension)) extension else "?"}"
    }

    /** The text with every URL and IP address masked, the rest left as it is. */
    fun redact(text: String): String =
        text.replace(URL, MASK).replace(IPV4, MASK).replace(IPV6, MASK)
}
