package com.allenex.nativebridge

import android.content.Context
import java.io.File
import kotlin.concurrent.thread

/**
 * Exports the device's system CA certificates as one PEM bundle file, for native TLS
 * code that cannot read the Android certificate store itself.
 *
 * The first non-empty store among [SYSTEM_CA_DIRS] is used. The file is written lazily,
 * on first demand, and then cached for the rest of the process.
 */
object SystemCaBundle {
    private const val BUNDLE_NAME = "system-cacerts.pem"

    private val SYSTEM_CA_DIRS = listOf(
        File("/apex/com.android.conscrypt/cacerts"),
        File("/system/etc/security/cacerts"),
    )

    @Volatile
    private var bundle: File? = null
    private val lock = Any()

    /**
     * Exports the bundle on a background daemon thread, so later callers of [ensure]
     * usually find it already cached.
     */
    fun prefetch(context: Context) {
        val appContext = context.applicationContext
        // The application context keeps the daemon thread from holding on to an Activity.
        thread(isDaemon = true, name = "nyx-ca-bundle") { ensure(appContext) }
    }

    /**
     * The exported bundle, or null when none could be produced.
     */
    fun ensure(context: Context): File? {
        // Fast path without the lock, relying on @Volatile. A failed export leaves the field null,
        // so every later call tries again.
        bundle?.let { return it }
        synchronized(lock) {
            // Re-read the field rather than trusting that the caller raced in before us.
            bundle?.let { return it }
            return export(context.filesDir).also { bundle = it }
        }
    }

    internal fun export(outDir: File, dirs: List<File> = SYSTEM_CA_DIRS): File? {
        return runCatching {
            val store = firstStore(dirs)
            if (store.isEmpty()) {
                StreamDiagnostics.warn("libmpv", "system CA bundle: no certificate found")
                // This returns from export itself, skipping getOrElse, so an empty store logs only
                // the warning above.
                return null
            }

            val target = File(outDir, BUNDLE_NAME)
            val partial = File(outDir, "$BUNDLE_NAME.tmp")
            // The postfix ends the file with a newline, e.g. blocks A and B become "A\nB\n".
            val pem = store.joinToString(separator = "\n", postfix = "\n")
            partial.writeText(pem)
            // Same directory, same filesystem -- the rename is atomic, so a concurrent
            // exporter can only ever observe a complete file.
            if (!partial.renameTo(target)) {
                partial.delete()
                // This throws IllegalStateException, which getOrElse logs by class name and turns
                // into null.
                error("rename failed")
            }
            StreamDiagnostics.log("libmpv", "system CA bundle exported: ${store.size} certificates")
            target
        }.getOrElse { t ->
            // Only the class name is logged: the exception's message can leak device paths.
            StreamDiagnostics.warn("libmpv", "system CA bundle export failed: ${t.javaClass.simpleName}")
            null
        }
    }

    internal fun firstStore(dirs: List<File>): List<String> {
        for (dir in dirs) {
            val certs = certificatesOf(dir)
            // The first directory with any certificate wins. Later directories are never merged
            // in.
            if (certs.isNotEmpty()) return certs
        }
        return emptyList()
    }

    /**
     * The PEM certificates found in [dir], in file-name order so the bundle is stable
     * between exports. Unreadable directories and non-PEM debris simply contribute nothing.
     */
    internal fun certificatesOf(dir: File): List<String> =
        runCatching { dir.listFiles()?.filter { it.isFile }.orEmpty() }
            .getOrDefault(emptyList())
            .sortedBy { it.name }
            .flatMap { runCatching { pemBlocks(it.readText()) }.getOrDefault(emptyList()) }

    /**
     * The `BEGIN`..`END` blocks of every certificate in [text]. Blocks of any other kind
     * are ignored.
     */
    internal fun pemBlocks(text: String): List<String> =
        PEM_BLOCK.findAll(text).map { it.value }.toList()

    /**
     * The lazy +? stops each match at the nearest END line, so adjacent certificates stay
     * separate. [\s\S] spans line breaks.
     */
    private val PEM_BLOCK =
        Regex("-----BEGIN CERTIFICATE-----[\\s\\S]+?-----END CERTIFICATE-----")
}
