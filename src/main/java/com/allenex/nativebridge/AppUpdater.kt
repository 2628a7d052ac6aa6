/*
 * Fetches an update manifest, downloads an update APK for the running package, checks it, and
 * hands it to a package installer. fetchManifest and download check each URL before the request
 * and again after redirects, against rules that depend on whether the installed app is
 * release-signed. download streams into a ".part" file while hashing it, renames it only after the
 * size and SHA-256 match, then compares package name, version codes and signer digests through
 * AppUpdatePolicy. Only then is the verified flag set, which install requires. Failures come back
 * as short string codes; null means success.
 */
package com.allenex.nativebridge

import progress.DownloadProgressListener
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest

class AppUpdater(private val activity: Activity) {

    private companion object {
        const val UPDATE_DIR = "updates"
        const val APK_NAME = "app-update.apk"
        const val APK_MIME = "application/vnd.android.package-archive"
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 30_000
    }

    /**
     * Computed once, from the installed package's current signer digests, and passed to every
     * isAllowedUrl check, so URL rules cannot change during the object's lifetime.
     */
    private val releaseSigned: Boolean by lazy {
        AppUpdatePolicy.isReleaseSigned(
            currentSigners(packageManager.getPackageInfo(activity.packageName, signingFlags())),
        )
    }

    private val packageManager get() = activity.packageManager

    /**
     * Both paths are rebuilt on each access and live under the app cache directory, which cleanUp
     * deletes as a whole.
     */
    private val updateDir get() = File(activity.cacheDir, UPDATE_DIR)
    private val apkFile get() = File(updateDir, APK_NAME)

    /**
     * True only after a completed, checked download and false again after cleanUp. Volatile, so a
     * write from one thread is seen by reads on another.
     */
    @Volatile
    private var verified = false

    data class Info(
        val packageName: String,
        val versionName: String,
        val abi: String?,
    )

    fun info(): Info {
        val info = packageManager.getPackageInfo(activity.packageName, 0)
        /**
         * The ABI is read from the native library directory first; only when that gives null is it
         * guessed from the device's supported ABI lists for this process's bitness.
         */
        val abi = AppUpdatePolicy.abiFromLibraryDir(activity.applicationInfo.nativeLibraryDir)
            ?: AppUpdatePolicy.abiFromSupported(
                Process.is64Bit(),
                Build.SUPPORTED_64_BIT_ABIS.toList(),
                Build.SUPPORTED_32_BIT_ABIS.toList(),
            )
        /**
         * A null versionName becomes an empty string.
         */
        return Info(activity.packageName, info.versionName ?: "", abi)
    }

    /**
     * Returns the manifest text, or null on a rejected URL, connection error, non-200 status,
     * redirect to a rejected URL, or oversized body.
     */
    fun fetchManifest(url: String): String? {
        if (!AppUpdatePolicy.isAllowedUrl(
                url,
                releaseSigned,
                AppUpdatePolicy.RELEASE_MANIFEST_PREFIX,
            )
        ) return null
        val connection = try {
            open(url)
        } catch (_: IOException) {
            return null
        }
        return try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            // Redirects are followed by open, so the URL actually reached is checked again.
            val finalUrl = connection.url.toString()
            if (!AppUpdatePolicy.isAllowedUrl(
                    finalUrl,
                    releaseSigned,
                    AppUpdatePolicy.RELEASE_MANIFEST_PREFIX,
                )
            ) return null
            connection.inputStream.use { input ->
                // One byte more than allowed, so an oversized manifest can be detected.
                val buffer = ByteArray(AppUpdatePolicy.MAX_MANIFEST_BYTES + 1)
                var read = 0
                // A single read may return fewer bytes than asked for, so reading repeats until
                // end of stream or until the buffer is full.
                while (read < buffer.size) {
                    val count = input.read(buffer, read, buffer.size - read)
                    if (count < 0) break
                    read += count
                }
                // With a limit of N bytes, a body of exactly N passes, and one of N+1 or more
                // fills the buffer and is rejected.
                if (read > AppUpdatePolicy.MAX_MANIFEST_BYTES) return null
                String(buffer, 0, read, Charsets.UTF_8)
            }
        } catch (_: IOException) {
            null
        } finally {
            // Runs on every return path inside the try, including the early null returns.
            connection.disconnect()
        }
    }

    /**
     * Returns null when a checked APK is in place, or one of "network", "checksum", "storage" or
     * "package".
     */
    fun download(
        url: String,
        sha256: String,
        size: Long,
        version: String,
        onProgress: DownloadProgressListener,
    ): String? {
        if (!AppUpdatePolicy.isAllowedUrl(
                url,
                releaseSigned,
                AppUpdatePolicy.RELEASE_APK_PREFIX,
            )
        ) return "network"
        // A hash string rejected by isSha256Hex is reported as "network", like a rejected URL.
        if (!AppUpdatePolicy.isSha256Hex(sha256)) return "network"
        if (size <= 0L || size > AppUpdatePolicy.MAX_APK_BYTES) {
            return "checksum"
        }

        // Removes any earlier APK and clears the verified flag first, so a failed download leaves
        // nothing install can use.
        cleanUp()
        // && binds tighter than ||: this fails if the directory is missing and cannot be made, or
        // if free space is below the expected size plus the margin.
        if (!updateDir.isDirectory && !updateDir.mkdirs() ||
            updateDir.usableSpace < size + AppUpdatePolicy.FREE_SPACE_MARGIN_BYTES
        ) return "storage"

        val part = File(updateDir, "$APK_NAME.part")
        val digest = MessageDigest.getInstance("SHA-256")
        val connection = try {
            open(url)
        } catch (_: IOException) {
            part.delete()
            // A failure is blamed on storage only when free space has dropped below the margin;
            // otherwise it counts as a network error.
            return if (updateDir.usableSpace < AppUpdatePolicy.FREE_SPACE_MARGIN_BYTES) {
                "storage"
            } else {
                "network"
            }
        }
        return try {
            transfer(connection, part, digest, size, sha256, version, onProgress)
        } catch (_: IOException) {
            part.delete()
            if (updateDir.usableSpace < AppUpdatePolicy.FREE_SPACE_MARGIN_BYTES) {
                "storage"
            } else {
                "network"
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Streams the response into the part file, hashing each chunk, then promotes and checks the
     * result; IOExceptions propagate to download.
     */
    private fun transfer(
        connection: HttpURLConnection,
        part: File,
        digest: MessageDigest,
        size: Long,
        sha256: String,
        version: String,
        onProgress: DownloadProgressListener,
    ): String? {
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            return "network"
        }
        val finalUrl = connection.url.toString()
        if (!AppUpdatePolicy.isAllowedUrl(
                finalUrl,
                releaseSigned,
                AppUpdatePolicy.RELEASE_APK_PREFIX,
            )
        ) return "network"

        var downloaded = 0L
        connection.inputStream.use { input ->
            part.outputStream().use { output ->
                val buffer = ByteArray(65_536)
                // Starting at -1 makes the first chunk always report progress.
                var reported = -1L
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    downloaded += count
                    // The declared size is a hard cap, so an overlong response stops at once,
                    // before more is written.
                    if (downloaded > size) {
                        part.delete()
                        return "checksum"
                    }
                    digest.update(buffer, 0, count)
                    output.write(buffer, 0, count)
                    // Integer percent, e.g. size 200 and 3 bytes so far gives 1; the listener
                    // fires only when this number changes, at most 101 times.
                    val percent = downloaded * 100 / size
                    if (percent != reported) {
                        reported = percent
                        onProgress.update(downloaded, size)
                    }
                }
            }
        }

        // Lowercase hex; the expected hash is compared without regard to case.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        // A short response is caught here, since the loop only guards against too many bytes.
        if (downloaded != size || !actual.equals(sha256, ignoreCase = true)) {
            part.delete()
            return "checksum"
        }

        // The final file name appears only after size and hash match.
        if (!part.renameTo(apkFile)) {
            part.delete()
            return "storage"
        }
        val failure = verify(apkFile, version)
        if (failure != null) {
            apkFile.delete()
            return failure
        }
        // Set last, after verify, so install never sees a half-checked file.
        verified = true
        return null
    }

    /**
     * Returns null once the installer activity has been started, or "missing", "permission" or
     * "install".
     */
    fun install(): String? {
        if (!verified || !apkFile.isFile) return "missing"
        // If the settings screen cannot be opened, installation is tried anyway.
        if (!packageManager.canRequestPackageInstalls() && openInstallSettings()) {
            return "permission"
        }
        return try {
            // The URI is served by a FileProvider under the authority
            // "<packageName>.fileprovider".
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apkFile,
            )
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_MIME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // With no system installer found, the intent stays open to any matching activity.
            systemInstaller(intent)?.let { intent.setPackage(it) }
            activity.startActivity(intent)
            null
        } catch (_: ActivityNotFoundException) {
            "install"
        } catch (_: IllegalArgumentException) {
            "install"
        } catch (_: SecurityException) {
            "install"
        }
    }

    /**
     * True when installs are already allowed, and also when the settings screen could not be
     * opened; false means the user was sent to settings.
     */
    fun requestInstallPermission(): Boolean {
        if (packageManager.canRequestPackageInstalls()) return true
        return !openInstallSettings()
    }

    fun cleanUp() {
        verified = false
        updateDir.deleteRecursively()
    }

    /**
     * Redirects are followed, which is why callers recheck connection.url after the response
     * arrives.
     */
    private fun open(url: String): HttpURLConnection {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.instanceFollowRedirects = true
        connection.useCaches = false
        return connection
    }

    /**
     * Returns "package" for an unreadable archive, otherwise AppUpdatePolicy's verdict on the
     * installed versus downloaded package name, version codes, signers and version name.
     */
    private fun verify(file: File, expectedVersion: String): String? {
        val current = packageManager.getPackageInfo(activity.packageName, signingFlags())
        val candidate = archiveInfo(file) ?: return "package"
        return AppUpdatePolicy.verdict(
            activity.packageName,
            candidate.packageName,
            if (Build.VERSION.SDK_INT >= 28) {
                // longVersionCode exists from API 28; older releases use the int versionCode.
                current.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                current.versionCode.toLong()
            },
            if (Build.VERSION.SDK_INT >= 28) {
                candidate.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                candidate.versionCode.toLong()
            },
            currentSigners(current),
            allSigners(candidate),
            expectedVersion,
            candidate.versionName,
        )
    }

    // Some archives come back without signing info; fall back to the legacy signatures then.
    @Suppress("DEPRECATION")
    private fun archiveInfo(file: File): PackageInfo? {
        val flags = signingFlags()
        val info = packageManager.getPackageArchiveInfo(file.path, flags) ?: return null
        // The second lookup asks only for legacy signatures, and the first result is kept if it
        // fails.
        if (Build.VERSION.SDK_INT < 28 || info.signingInfo != null) return info
        return packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES) ?: info
    }

    @Suppress("DEPRECATION")
    private fun signingFlags(): Int =
        if (Build.VERSION.SDK_INT >= 28) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }

    // Of a rotated signing lineage only the newest certificate counts for the installed app.
    @Suppress("DEPRECATION")
    private fun currentSigners(info: PackageInfo): Set<String> {
        // With several signers, all APK content signers count; with one, the last entry of the
        // certificate history.
        val signingInfo = if (Build.VERSION.SDK_INT >= 28) info.signingInfo else null
        return signatureDigests(
            if (signingInfo == null) {
                info.signatures
            } else if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                // An empty or null history yields no array and therefore an empty signer set.
                signingInfo.signingCertificateHistory?.takeIf { signers ->
                    signers.isNotEmpty()
                }?.let { signers ->
                    arrayOf(signers[signers.lastIndex])
                }
            },
        )
    }

    // The archive's whole signing lineage is taken into account.
    @Suppress("DEPRECATION")
    private fun allSigners(info: PackageInfo): Set<String> {
        val signingInfo = if (Build.VERSION.SDK_INT >= 28) info.signingInfo else null
        return signatureDigests(
            if (signingInfo == null) {
                info.signatures
            } else if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            },
        )
    }

    /**
     * Hex SHA-256 of each certificate; null input gives an empty set, and duplicate certificates
     * collapse into one entry.
     */
    private fun signatureDigests(signatures: Array<Signature>?): Set<String> =
        (signatures ?: emptyArray()).map { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()

    /**
     * True when the unknown-sources settings activity was started, false when no activity handles
     * it.
     */
    private fun openInstallSettings(): Boolean =
        try {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                ),
            )
            true
        } catch (_: ActivityNotFoundException) {
            false
        }

    // Prefers an installer that ships with the system image.
    @Suppress("DEPRECATION")
    private fun systemInstaller(intent: Intent): String? =
        packageManager
            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .firstOrNull { resolved ->
                resolved.activityInfo.applicationInfo.flags and
                    ApplicationInfo.FLAG_SYSTEM != 0
            }
            ?.activityInfo
            ?.packageName
}
