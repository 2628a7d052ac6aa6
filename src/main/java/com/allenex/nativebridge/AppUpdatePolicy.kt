package com.allenex.nativebridge

import java.net.URI
import java.util.Locale

/**
 * Pure, Android-free policy for the app-update gate, so every trust decision
 * can be unit-tested without a device.
 */
object AppUpdatePolicy {

    /** SHA-256 (lowercase hex, no colons) of the expected release signing cert. */
    const val RELEASE_CERT_SHA256 =
        "acf30887eaecc988bc9cf59217c3d54a6d79e78f0e090a49eb481a7c504a9d28"

    /** The only APK download host/path allowed in release builds. */
    const val RELEASE_APK_PREFIX = "https://releases.media-app.example/"

    /** The only manifest host/path allowed in release builds. */
    const val RELEASE_MANIFEST_PREFIX = "https://media-app.example/updates/"

    /** 300 MB APK ceiling. */
    const val MAX_APK_BYTES = 300L * 1024 * 1024

    /** Extra free space required on top of the APK size. */
    const val FREE_SPACE_MARGIN_BYTES = 20L * 1024 * 1024

    /** Upper bound for the update manifest size. */
    const val MAX_MANIFEST_BYTES = 64 * 1024

    /** Maps the last segment of the native library dir (e.g. `.../lib/arm64`) to an ABI name. */
    fun abiFromLibraryDir(libraryDir: String?): String? =
        when (libraryDir?.trimEnd('/')?.substringAfterLast('/')) {
            "x86_64" -> "x86_64"
            "arm" -> "armv7"
            "x86" -> "x86"
            "arm64" -> "arm64"
            else -> null
        }

    /** Maps the device's preferred supported ABI to an ABI name. */
    fun abiFromSupported(is64Bit: Boolean, abis64: List<String>, abis32: List<String>): String? =
        when ((if (is64Bit) abis64 else abis32).firstOrNull()) {
            "x86_64" -> "x86_64"
            "x86" -> "x86"
            "armeabi-v7a" -> "armv7"
            "arm64-v8a" -> "arm64"
            else -> null
        }

    /** The strict permitted-host allow-list for an asset url. */
    fun isAllowedUrl(url: String, releaseBuild: Boolean, releasePrefix: String): Boolean {
        // Any malformed URL is rejected rather than thrown; normalize() collapses "." and inner
        // ".." segments before the checks below.
        val uri = try {
            URI(url).normalize()
        } catch (_: Exception) {
            return false
        }
        // Relative or opaque URLs have no host and are rejected; lowercasing makes the host
        // comparison case-insensitive.
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        // Rejects "user@host" forms.
        if (uri.userInfo != null) return false
        val scheme = uri.scheme?.lowercase(Locale.ROOT)

        if (releaseBuild) {
            // The prefix is parsed without a catch, so a malformed releasePrefix throws to the
            // caller.
            val expectedPrefix = URI(releasePrefix)
            // Any explicit port, even ":443", is rejected.
            if (scheme != "https" || host != expectedPrefix.host || uri.port != -1) return false
            val path = uri.rawPath ?: ""
            if (!path.startsWith(expectedPrefix.rawPath)) return false
            // normalize() keeps a leading ".." it cannot collapse, e.g. "/../x".
            if (path.contains("..")) return false
            // Percent-escapes stay encoded in rawPath, so "%2e%2e" would pass the ".." check
            // unless rejected here.
            if (path.indexOf('%') >= 0) return false
            return true
        }

        // Non-release builds accept any https host; plain http only for local hosts.
        return when (scheme) {
            "https" -> true
            "http" -> host.isLocalHost()
            else -> false
        }
    }

    /** Loopback, emulator host or a private IPv4 address. */
    private fun String.isLocalHost(): Boolean {
        if (this == "localhost" || this == "10.0.2.2" || this == "127.0.0.1") return true
        // A non-numeric segment returns false from the whole function.
        val parts = split('.').map { it.toIntOrNull() ?: return false }
        if (parts.size != 4 || parts.any { it !in 0..255 }) return false
        return parts[0] == 10 ||
            (parts[0] == 192 && parts[1] == 168) ||
            (parts[0] == 172 && parts[1] in 16..31)
    }

    /** True when [signers] contains the expected release certificate. */
    fun isReleaseSigned(signers: Set<String>): Boolean =
        signers.contains(RELEASE_CERT_SHA256)

    /** Structural hex sha256 validation. */
    fun isSha256Hex(value: String): Boolean =
        value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

    /**
     * The offered signer set must contain every installed signer. A missing or empty
     * offered set never matches; an empty installed set is not checked here.
     */
    fun signersMatch(installed: Set<String>, offered: Set<String>?): Boolean {
        if (offered.isNullOrEmpty()) return false
        if (installed.isEmpty()) return true
        return offered.containsAll(installed)
    }

    /**
     * Offer only a package-identical, signer-compatible, strictly newer build.
     * Returns the reason for rejection, or null when the update may be offered.
     */
    fun verdict(
        expectedPackage: String,
        latestPackage: String?,
        installedVersionCode: Long,
        latestVersionCode: Long,
        installedSigners: Set<String>,
        offeredSigners: Set<String>?,
        expectedVersionName: String? = null,
        latestVersionName: String? = null
    ): String? = when {
        latestPackage != expectedPackage -> "package"
        !signersMatch(installedSigners, offeredSigners) -> "signature"
        // An equal version code is rejected, so only strictly newer builds are offered.
        latestVersionCode <= installedVersionCode -> "version"
        // A null latestVersionName fails this check when a name is expected.
        expectedVersionName != null && latestVersionName != expectedVersionName -> "version"
        else -> null
    }
}
