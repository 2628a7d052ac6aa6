/*
 * Two Robolectric suites cover the app-update feature: UpdateTest drives the plug-in's update
 * commands through an ExampleHost against a loopback LocalServer, and UpdatePolicyTest calls
 * AppUpdatePolicy's pure checks directly. Each UpdateTest waits in setUp until load()'s clean-up
 * thread has removed the updates folder, so no clean-up can race a download. Package facts such as
 * version, signers and archive contents come from Robolectric's shadow package manager, set before
 * the command that reads them. Activities the plug-in starts are read back, in order, with
 * nextStartedActivity.
 */
package com.allenex.nativebridge

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import app.tauri.plugin.Invoke
import com.allenex.nativebridge.AppUpdatePolicy.RELEASE_APK_PREFIX
import com.allenex.nativebridge.AppUpdatePolicy.RELEASE_MANIFEST_PREFIX
import com.allenex.nativebridge.example.ExampleHost
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * The bytes cycle through all 256 values; 200,000 of them give many progress events.
     */
    private val body = ByteArray(200_000) { it.toByte() }
    /**
     * The manifest is 65,536 bytes and big.json is one byte more; infoAndManifest expects the
     * first to be fetched and the second to fail with "network".
     */
    private val manifest = ByteArray(65_536) { 'm'.code.toByte() }
    private val server = LocalServer(mapOf("/m.json" to (200 to manifest), "/big.json" to (200 to ByteArray(65_537)), "/app.apk" to (200 to body)))
    /**
     * Lowercase hex of the body's SHA-256, two digits per byte, so 64 characters.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
    private lateinit var host: ExampleHost
    private lateinit var archive: File

    @Before fun setUp() {
        archive = File(RuntimeEnvironment.getApplication().cacheDir, "updates/app-update.apk")
        // load() starts a clean-up thread that deletes this folder: once it is gone, no clean-up can hit a download.
        archive.parentFile!!.mkdirs()
        host = ExampleHost {}
        awaitDeleted(archive.parentFile!!)
        assertFalse(archive.parentFile!!.exists())
    }

    @After fun tearDown() = server.close()

    private fun download(sha256: String, size: Long): Invoke.Answer {
        val args = json("""{"url":"${server.base}/app.apk","sha256":"$sha256","size":$size,"version":"2.0"}""")
        // While the answer's code is "install" the call is retried, up to 100 times; any other
        // answer, success included, is returned at once.
        repeat(100) { host.call("downloadUpdate", args).let { if (it.data!!.optString("code") != "install") return it } }
        error("update lock never released")
    }

    /**
     * Asserts the answer is a failure (ok false) and returns its error code.
     */
    private fun code(answer: Invoke.Answer) = answer.data!!.let { assertFalse(it.getBoolean("ok")); it.getString("code") }

    private fun pm() = shadowOf(host.activity.packageManager)

    /**
     * The signer becomes the current signature; a lineage, when given, is stored as the past
     * signing certificates.
     */
    private fun signed(signer: Signature, vararg lineage: Signature) = SigningInfo().also {
        shadowOf(it).setSignatures(arrayOf(signer))
        if (lineage.isNotEmpty()) shadowOf(it).setPastSigningCertificates(arrayOf(*lineage))
    }

    @Test fun infoAndManifest() {
        pm().getInternalMutablePackageInfo(host.activity.packageName).versionName = "1.4.2"
        // The expected abi "arm64" is the last segment of this library folder.
        host.activity.applicationInfo.nativeLibraryDir = "/data/app/x/lib/arm64"
        assertEquals("""{"packageName":"com.allenex.nativebridge","versionName":"1.4.2","abi":"arm64"}""",
            host.call("updateInfo").data.toString())
        val fetched = host.call("fetchUpdateManifest", json("""{"url":"${server.base}/m.json"}""")).data!!
        assertTrue(fetched.getBoolean("ok"))
        assertEquals(String(manifest), fetched.getString("text"))
        for (path in listOf("/missing.json", "/big.json")) {
            assertEquals("network", code(host.call("fetchUpdateManifest", json("""{"url":"${server.base}$path"}"""))))
        }
    }

    @Test fun downloadChecks() {
        // An uppercase hash still passes the checksum, so the failure is "package": no archive
        // info is registered for the downloaded file.
        assertEquals("package", code(download(sha.uppercase(), body.size.toLong())))
        val progress = host.eventsNamed("updateProgress")
        assertTrue(progress.all { it.getLong("total") == body.size.toLong() })
        // The downloaded counts must already be in ascending order and end at the full size.
        assertEquals(progress.map { it.getLong("downloaded") }.sorted(), progress.map { it.getLong("downloaded") })
        assertEquals(body.size.toLong(), progress.last().getLong("downloaded"))
        // A rejected download leaves no archive behind.
        assertFalse(archive.exists())
        // Swapping the first hex digit for another one (0 becomes 1, anything else becomes 0)
        // keeps the hash well-formed but wrong.
        assertEquals("checksum", code(download(sha.replaceRange(0, 1, if (sha[0] == '0') "1" else "0"), body.size.toLong())))
        // A declared size of 0 disagrees with the 200,000 bytes received.
        assertEquals("checksum", code(download(sha, 0)))
        // A trailing 'g' makes the hash non-hex; the expected code for it is "network".
        assertEquals("network", code(download(sha.drop(1) + "g", body.size.toLong())))
        // Every earlier download failed, so there is nothing to install.
        assertEquals("missing", code(host.call("installUpdate")))
    }

    @Test fun requestInstallPermissionOpensSettings() {
        // Robolectric starts with package installs not allowed, so the answer is false and the
        // settings screen opens.
        assertEquals(false, host.call("requestInstallPermission").data!!.getBoolean("granted"))
        val shown = shadowOf(host.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shown.action)
        assertEquals("package:com.allenex.nativebridge", shown.dataString)
    }

    @Test fun verifiedUpdateInstallsThroughTheFileProvider() {
        val (old, new) = listOf(Signature(byteArrayOf(1)), Signature(byteArrayOf(2)))
        // The installed app's lineage rotated from old to new; only its newest signer must sign the update.
        pm().getInternalMutablePackageInfo(host.activity.packageName).apply {
            longVersionCode = 5
            signingInfo = signed(new, old, new)
        }
        // The archive matches the installed app: same package, version code 6 above 5, the version
        // name the download asks for, and the current signer.
        pm().setPackageArchiveInfo(archive.path, PackageInfo().apply {
            packageName = "com.allenex.nativebridge"
            longVersionCode = 6
            versionName = "2.0"
            signingInfo = signed(new)
        })
        assertEquals("{\"ok\":true}", download(sha, body.size.toLong()).data.toString())
        // Without install permission the first attempt stops at the "permission" step and opens
        // settings.
        assertEquals("permission", host.call("installUpdate").data!!.getString("step"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(host.activity).nextStartedActivity.action)
        pm().setCanRequestPackageInstalls(true)
        assertEquals("installer", host.call("installUpdate").data!!.getString("step"))
        val intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The APK is shared as a content URI under the package's fileprovider authority, never as
        // a file path.
        assertEquals("content://com.allenex.nativebridge.fileprovider/updates/app-update.apk", intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdatePolicyTest {
    /**
     * Defaults to release mode and the manifest prefix.
     */
    private fun allowed(url: String, release: Boolean = true, prefix: String = RELEASE_MANIFEST_PREFIX) =
        AppUpdatePolicy.isAllowedUrl(url, release, prefix)

    @Test fun releaseUrlsStayUnderTheirPrefix() {
        // The tests expect scheme and host to match regardless of case, dot segments to be
        // resolved before the prefix check, and a query to be allowed.
        assertTrue(allowed("HTTPS://Media-App.example/updates/a/../latest.json?x=1"))
        assertTrue(allowed("https://releases.media-app.example/app-2.0.apk", prefix = RELEASE_APK_PREFIX))
        // Rejected: another host, a look-alike suffix, an explicit port, plain http, paths that
        // escape the prefix (literal or percent-encoded), a prefix without its slash, user info
        // and a space.
        listOf(
            "https://releases.media-app.example/updates/latest.json", "https://media-app.example.evil/updates/x",
            "https://media-app.example:443/updates/x", "http://media-app.example/updates/x",
            "https://media-app.example/updates/../x", "https://media-app.example/../updates/x",
            "https://media-app.example/updates/%2e%2e/x", "https://media-app.example/updatesx",
            "https://u@media-app.example/updates/x", "https://media-app.example/updates/ x",
        ).forEach { assertFalse(it, allowed(it)) }
        // An APK must sit under the APK prefix, not the manifest prefix.
        assertFalse(allowed("https://media-app.example/updates/app.apk", prefix = RELEASE_APK_PREFIX))
    }

    @Test fun debugUrlsAllowPlainHttpOnlyLocally() {
        listOf("https://any.example/x", "http://127.0.0.1:8080/x", "http://localhost/x", "http://10.0.2.2/x",
            "http://192.168.1.5/x", "http://172.31.0.1/x").forEach { assertTrue(it, allowed(it, false)) }
        listOf("http://example.com/x", "http://172.32.0.1/x", "http://8.8.8.8/x", "http://127.0.0.2/x",
            "ftp://127.0.0.1/x", "http://u@127.0.0.1/x", "/relative").forEach { assertFalse(it, allowed(it, false)) }
    }

    @Test fun verdictAndHash() {
        // Fixed arguments: expected package "p", installed version code 5, installed signers
        // {"a"}, expected version "2.0"; null means the archive passes.
        val v = { pkg: String?, code: Long, offered: Set<String>?, name: String? ->
            AppUpdatePolicy.verdict("p", pkg, 5, code, setOf("a"), offered, "2.0", name)
        }
        // The offered signers need only include the installed one, so extra signers still pass.
        assertNull(v("p", 6, setOf("a", "b"), "2.0"))
        assertEquals("package", v("q", 6, setOf("a"), "2.0"))
        assertEquals("signature", v("p", 6, setOf("b"), "2.0"))
        assertEquals("signature", v("p", 6, null, "2.0"))
        assertEquals("version", v("p", 5, setOf("a"), "2.0"))
        assertEquals("version", v("p", 6, setOf("a"), null))
        assertTrue(AppUpdatePolicy.isSha256Hex("aB".repeat(32)))
        assertFalse(AppUpdatePolicy.isSha256Hex("a".repeat(63)))
        assertFalse(AppUpdatePolicy.isSha256Hex("g".repeat(64)))
    }

    @Test fun abiNames() {
        // The last path segment names the ABI, "arm" mapping to armv7; an unknown one gives null.
        assertEquals(listOf("arm64", "armv7", "x86", "x86_64", null),
            listOf("/lib/arm64/", "/lib/arm", "/lib/x86", "/lib/x86_64", "/lib/mips").map(AppUpdatePolicy::abiFromLibraryDir))
        // With true the first list's entry is mapped, with false the second's; an empty list gives
        // null.
        val s = listOf("arm64-v8a"); val t = listOf("armeabi-v7a")
        assertEquals(listOf("arm64", "armv7", "x86_64", "x86", null), listOf(
            AppUpdatePolicy.abiFromSupported(true, s, t), AppUpdatePolicy.abiFromSupported(false, s, t),
            AppUpdatePolicy.abiFromSupported(true, listOf("x86_64"), t), AppUpdatePolicy.abiFromSupported(false, s, listOf("x86")),
            AppUpdatePolicy.abiFromSupported(true, emptyList(), t)))
    }
}
