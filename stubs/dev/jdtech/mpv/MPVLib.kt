// Stands in for libmpv for Android's MPVLib (dev.jdtech.mpv.MPVLib), which no registry serves here
// and whose native player can't run on this machine. A plain stand-in: it keeps options and
// properties, tells observers, and really requests http(s) URLs, but decodes and renders nothing.
package dev.jdtech.mpv

import android.content.Context
import android.view.Surface
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLException

/**
 * One player instance. Options and properties share one map of text values, as mpv's string
 * forms: flags are "yes"/"no". Events and log messages are delivered synchronously on the
 * calling thread.
 */
class MPVLib private constructor() {
    interface EventObserver {
        /** A change of a property observed with format 0, or one that is unavailable or not convertible. */
        fun eventProperty(property: String)

        fun eventProperty(
            property: String,
            value: Long,
        )

        fun eventProperty(
            property: String,
            value: Boolean,
        )

        fun eventProperty(
            property: String,
            value: String,
        )

        fun eventProperty(
            property: String,
            value: Double,
        )

        /** mpv event ids: 6 start-file, 7 end-file, 8 file-loaded, 17 video-reconfig, 21 playback-restart. */
        fun event(eventId: Int)
    }

    interface LogObserver {
        /** Levels are mpv's: 10 fatal, 20 error, 30 warn, 40 info, 50 v. */
        fun logMessage(
            prefix: String,
            level: Int,
            text: String,
        )
    }

    private val values = ConcurrentHashMap<String, String>()

    // Property name to the formats it is observed with.
    private val observed = ConcurrentHashMap<String, MutableSet<Int>>()
    private val observers = CopyOnWriteArrayList<EventObserver>()
    private val logObservers = CopyOnWriteArrayList<LogObserver>()

    // The current item's URL from start-file to end-file; loaded once file-loaded was sent.
    @Volatile private var item: String? = null

    @Volatile private var loaded = false

    fun init() {
        store("idle-active", "yes")
    }

    fun destroy() {
        observers.clear()
        logObservers.clear()
        observed.clear()
        values.clear()
        item = null
        loaded = false
    }

    fun setOptionString(
        name: String,
        value: String,
    ) = store(name, value)

    fun setPropertyString(
        name: String,
        value: String,
    ) = store(name, value)

    fun setPropertyBoolean(
        name: String,
        value: Boolean,
    ) = store(name, if (value) "yes" else "no")

    fun setPropertyDouble(
        name: String,
        value: Double,
    ) = store(name, value.toString())

    fun getPropertyString(name: String): String? = values[name]

    fun getPropertyInt(name: String): Int? =
        values[name]?.let(::toLong)?.takeIf { it >= Int.MIN_VALUE && it <= Int.MAX_VALUE }?.toInt()

    fun getPropertyDouble(name: String): Double? = values[name]?.toDoubleOrNull()

    fun getPropertyBoolean(name: String): Boolean? = values[name]?.let(::toFlag)

    /** Handles `loadfile <url> [replace]`, `seek <seconds> [relative|absolute]` and `stop`; others are ignored. */
    fun command(cmd: Array<String>) {
        when (cmd.firstOrNull()) {
            "loadfile" -> if (cmd.getOrElse(2) { "replace" } == "replace") cmd.getOrNull(1)?.let(::loadFile)
            "seek" -> seek(cmd.getOrNull(1), cmd.getOrElse(2) { "relative" })
            "stop" -> endItem(idle = true)
        }
    }

    fun observeProperty(
        name: String,
        format: Int,
    ) {
        observed.computeIfAbsent(name) { ConcurrentHashMap.newKeySet() }.add(format)
    }

    fun addObserver(observer: EventObserver) {
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: EventObserver) {
        observers.remove(observer)
    }

    fun addLogObserver(observer: LogObserver) {
        logObservers.addIfAbsent(observer)
    }

    fun removeLogObserver(observer: LogObserver) {
        logObservers.remove(observer)
    }

    /** Nothing is rendered, so the surface is not kept. */
    @Suppress("UNUSED_PARAMETER")
    fun attachSurface(surface: Surface?) {}

    fun detachSurface() {}

    private fun store(
        name: String,
        value: String,
    ) {
        values[name] = value
        tell(name)
    }

    private fun remove(name: String) {
        if (values.remove(name) != null) tell(name)
    }

    // Tells observers of name its value in each observed format: 0 none, 1/2 string, 3 flag,
    // 4 int64, 5 double. A value missing or not convertible is told without a value, as mpv does.
    private fun tell(name: String) {
        val formats = observed[name] ?: return
        val text = values[name]
        for (format in formats) {
            val value: Any? =
                text?.let {
                    when (format) {
                        1, 2 -> it
                        3 -> toFlag(it)
                        4 -> toLong(it)
                        5 -> it.toDoubleOrNull()
                        else -> null
                    }
                }
            for (observer in observers) {
                when (value) {
                    is String -> observer.eventProperty(name, value)
                    is Boolean -> observer.eventProperty(name, value)
                    is Long -> observer.eventProperty(name, value)
                    is Double -> observer.eventProperty(name, value)
                    else -> observer.eventProperty(name)
                }
            }
        }
    }

    private fun send(eventId: Int) = observers.forEach { it.event(eventId) }

    private fun log(
        prefix: String,
        level: Int,
        text: String,
    ) = logObservers.forEach { it.logMessage(prefix, level, text) }

    private fun loadFile(url: String) {
        // A replaced item ends first, without passing through idle.
        endItem(idle = false)
        item = url
        send(START_FILE)
        if (!open(url)) {
            log("stream", ERROR, "Failed to open $url.")
            endItem(idle = true)
            return
        }
        store("filename", fileName(url))
        store("path", url)
        store("time-pos", clampTime(values["start"]?.toDoubleOrNull() ?: 0.0).toString())
        store("pause", values["pause"] ?: "no")
        store("idle-active", "no")
        store("eof-reached", "no")
        loaded = true
        send(FILE_LOADED)
        send(VIDEO_RECONFIG)
        send(PLAYBACK_RESTART)
    }

    // True when the URL answered with a status below 400. Only http(s) can be opened here.
    private fun open(url: String): Boolean {
        val scheme = url.substringBefore(':', "").lowercase()
        if (scheme != "http" && scheme != "https") return false
        val connection =
            try {
                URI(url).toURL().openConnection() as HttpURLConnection
            } catch (error: Exception) {
                return false
            }
        return try {
            connection.requestMethod = "GET"
            values["user-agent"]?.takeIf { it.isNotEmpty() }?.let { connection.setRequestProperty("User-Agent", it) }
            values["network-timeout"]?.toDoubleOrNull()?.takeIf { it > 0 }?.let {
                connection.connectTimeout = (it * 1000).toInt()
                connection.readTimeout = (it * 1000).toInt()
            }
            val status = connection.responseCode
            if (status >= 400) {
                log("ffmpeg", ERROR, "http: HTTP error $status ${connection.responseMessage.orEmpty()}".trimEnd())
            }
            status in 0..399
        } catch (error: SSLException) {
            log("ffmpeg", ERROR, "tls: ${error.message ?: error.javaClass.simpleName}")
            false
        } catch (error: Exception) {
            // Unreachable host, timeout, or a request Java refuses.
            false
        } finally {
            connection.disconnect()
        }
    }

    private fun seek(
        amount: String?,
        mode: String,
    ) {
        if (!loaded) return
        val seconds = amount?.toDoubleOrNull()?.takeIf { it.isFinite() } ?: return
        val target =
            when (mode) {
                "relative" -> (values["time-pos"]?.toDoubleOrNull() ?: 0.0) + seconds
                "absolute" -> seconds
                else -> return
            }
        store("time-pos", clampTime(target).toString())
        send(PLAYBACK_RESTART)
    }

    // Ends the current item, if any: end-file, then its properties are removed.
    private fun endItem(idle: Boolean) {
        item ?: return
        item = null
        loaded = false
        send(END_FILE)
        ITEM_PROPERTIES.forEach(::remove)
        if (idle) store("idle-active", "yes")
    }

    private fun clampTime(seconds: Double): Double {
        val duration = values["duration"]?.toDoubleOrNull()?.takeIf { it >= 0 }
        val start = seconds.coerceAtLeast(0.0)
        return if (duration != null) start.coerceAtMost(duration) else start
    }

    private fun fileName(url: String): String {
        val path = runCatching { URI(url).path }.getOrNull() ?: url.substringBefore('?')
        return path.substringAfterLast('/').ifEmpty { url }
    }

    // A double's text converts to int64 by truncation, as mpv converts doubles.
    private fun toLong(text: String): Long? =
        text.toLongOrNull() ?: text.toDoubleOrNull()?.takeIf { it.isFinite() }?.toLong()

    private fun toFlag(text: String): Boolean? =
        when (text) {
            "yes" -> true
            "no" -> false
            else -> null
        }

    companion object {
        private const val START_FILE = 6
        private const val END_FILE = 7
        private const val FILE_LOADED = 8
        private const val VIDEO_RECONFIG = 17
        private const val PLAYBACK_RESTART = 21
        private const val ERROR = 20
        private val ITEM_PROPERTIES = listOf("filename", "path", "time-pos")

        fun create(
            @Suppress("UNUSED_PARAMETER") context: Context,
        ): MPVLib? = MPVLib()
    }
}
