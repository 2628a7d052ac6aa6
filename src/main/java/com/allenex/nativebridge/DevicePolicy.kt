package com.allenex.nativebridge

/**
 * Device and network decisions, kept free of every Android type so the rules are
 * pinnable by unit tests.
 */
object DevicePolicy {

    /** Android's tablet line: a smallest width from here up is a tablet's. */
    private const val TABLET_MIN_WIDTH_DP = 600

    /** What the active network offers, read from its NetworkCapabilities. */
    data class Capabilities(
        val internet: Boolean,
        val notMetered: Boolean,
        val wifi: Boolean,
        val cellular: Boolean,
        val ethernet: Boolean,
    )

    data class NetworkStatus(val connected: Boolean, val metered: Boolean, val type: String)

    /** Phones are locked to portrait; tablets and TVs are not. */
    fun locksPortrait(smallestWidthDp: Int, television: Boolean): Boolean =
        !television && smallestWidthDp < TABLET_MIN_WIDTH_DP

    /** Null capabilities (no service or no active network) is no connection at all. */
    fun networkStatus(capabilities: Capabilities?): NetworkStatus {
        if (capabilities == null) return NetworkStatus(connected = false, metered = false, type = "none")
        val type = when {
            capabilities.wifi -> "wifi"
            capabilities.cellular -> "cellular"
            capabilities.ethernet -> "ethernet"
            else -> "other"
        }
        return NetworkStatus(capabilities.internet, !capabilities.notMetered, type)
    }
}
