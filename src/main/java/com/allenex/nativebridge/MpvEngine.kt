/*
 * Plays streams through libmpv on a SurfaceView placed behind the WebView, and reports playback
 * state, diagnostics and errors back to the page. play() creates and configures a single MPVLib
 * lazily and checks that HTTPS can be verified. requestLoad then resets the per-item state, asks
 * for audio focus, and either loads at once or parks the request in pendingLoad until
 * surfaceCreated. mpv's callbacks set volatile flags and post their work to the main Handler. A
 * load generation counter, bumped on a new load, stop, release and background close, lets delayed
 * failure reports and smoothness checks see that their item is gone.
 */
package com.allenex.nativebridge

import callbacks.EventEmitter

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

import app.tauri.plugin.JSObject

import dev.jdtech.mpv.MPVLib

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONArray
import org.json.JSONObject

/**
 * libmpv backend.
 *
 * The video surface sits below the WebView; while a video plays the page
 * is transparent, so its controls draw over the playback.
 */
class MpvEngine(
    private val activity: Activity,
    private val webView: WebView,
    private val emit: EventEmitter,
    duckingEnabled: Boolean,
    private val television: Boolean,
) : PlayerEngine,
    MPVLib.EventObserver,
    MPVLib.LogObserver,
    SurfaceHolder.Callback {
    /**
     * Tags every diagnostics line and error payload sent by this backend.
     */
    override val id = "libmpv"

    /**
     * mpv callbacks post here, so that emit.send, view changes and media-session updates run on
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Turns play requests, focus loss and focus gain into pause, resume or reload actions; its
     * state is reset whenever the user pauses, playback stops or the app goes to the background.
     */
    private val focusPolicy = AudioFocusPolicy()

    /**
     * Routes focus loss, focus gain and output-unplugged events to this engine's handlers; the
     * engine releases it on stop, release and background.
     */
    private val interruptions =
        AudioInterruptions(activity, main, duckingEnabled, ::onFocusLoss, ::onFocusGain, ::onBecomingNoisy)

    // Commands from the system media controls.
    private val mediaSession =
        PlayerMediaSession(
            activity,
            main,
            object : PlayerMediaSession.Commands {
                // Every system command is ignored while currentUrl is null, that is, when no item
                // is requested or playing.
                override fun onPauseCommand() {
                    if (currentUrl != null) setPaused(true)
                }

                override fun onPlayCommand() {
                    if (currentUrl != null) setPaused(false)
                }

                // Duration falls back to 0.0 when mpv is not created or reports none; a null
                // target from MediaSessionPolicy leaves playback untouched.
                override fun onSeekCommand(position: Long) {
                    val target =
                        MediaSessionPolicy.seekTarget(
                            sessionKind(),
                            position,
                            mpv?.getPropertyDouble("duration") ?: 0.0,
                        )
                    if (currentUrl != null && target != null) seek(target, false)
                }

                // Next and previous are handled only for live streams, and only by telling the
                // page: the engine does not change the stream itself.
                override fun onSkipCommand(next: Boolean) {
                    if (currentUrl != null && sessionKind() == MediaSessionPolicy.Kind.LIVE) {
                        emit.send(
                            "mediaCommand",
                            JSObject().apply { put("action", if (next) "next" else "previous") },
                        )
                    }
                }

                // Step commands apply only to VOD, as a relative seek of SEEK_STEP_SECONDS forward
                // or back.
                override fun onStepCommand(forward: Boolean) {
                    if (currentUrl != null && sessionKind() == MediaSessionPolicy.Kind.VOD) {
                        seek(if (forward) MediaSessionPolicy.SEEK_STEP_SECONDS else -MediaSessionPolicy.SEEK_STEP_SECONDS, true)
                    }
                }
            },
        )

    /**
     * Created on the first play by ensureMpv and destroyed only in release; stop keeps it for
     * reuse.
     */
    private var mpv: MPVLib? = null
    private var surfaceView: SurfaceView? = null

    /**
     * True between surfaceCreated and surfaceDestroyed; loadfile and vo changes wait for it.
     */
    private var surfaceReady = false
    /**
     * A request waiting for the surface; isPlaying, pauseForSystem and setPaused edit its paused
     * flag in place of mpv's.
     */
    private var pendingLoad: LoadRequest? = null
    /**
     * The last request handed to mpv; onBackground reuses it when that item never reached
     * file-loaded.
     */
    private var lastLoad: LoadRequest? = null
    /**
     * The request that onForeground reopens; play and setPaused update it while the app is in the
     * background.
     */
    private var backgroundResume: LoadRequest? = null
    /**
     * Non-null while an item is requested or playing; stop, release and a reported load failure
     * clear it.
     */
    private var currentUrl: String? = null
    private var inBackground = false

    /**
     * True from start-file until end-file or file-loaded; an end-file that arrives while it is
     * still true marks a failed open.
     */
    @Volatile private var loading = false
    /**
     * The vo to use, kept so that surfaceCreated can apply it when setVideoOutput ran without a
     * surface.
     */
    private var videoOutput: String = "gpu"
    private var dolbyVisionMode = false

    // Load outcome, written from mpv's event and log callbacks and read on
    // the main thread.
    @Volatile private var loadGeneration = 0

    // The generation current at the last start-file, so an end-file belongs to the item it ends.
    @Volatile private var openingGeneration = 0

    /**
     * Set by file-loaded and cleared by each load; sessionKind, markPlaying and onBackground
     * depend on it.
     */
    @Volatile private var fileLoaded = false

    /**
     * Set by stop, release and background close, and cleared by requestLoad; it marks an end-file
     * as requested rather than failed, and suppresses reports.
     */
    @Volatile private var stopRequested = false

    /**
     * These three flags come from log lines, are reset at requestLoad and at start-file, and are
     * read by reportLoadFailure.
     */
    @Volatile private var openFailed = false

    @Volatile private var lastHttpStatus: Int? = null

    @Volatile private var tlsFailed = false
    /**
     * Once the CA bundle has been exported, ensureCertificates returns at once.
     */
    private var caFile: File? = null

    // Decoder-failure error sent at most once per opened item.
    @Volatile private var decoderFailureReported = false
    /**
     * These hold the last logged text, so that unchanged track or decoding lines are not logged
     * twice; both are cleared at start-file.
     */
    private var lastTracksLog = ""
    private var lastDecodingLog = ""

    // Set when buffering or seeking happened during a smoothness window:
    // such waiting is not a device limit.
    @Volatile private var stalledInWindow = false

    // Audio trouble reported in mpv's log, sampled once per smoothness window.
    private val audioTrouble = AtomicInteger(0)

    /**
     * Each startSmoothnessCheck increments this token, which ends any earlier check chain for the
     * same item.
     */
    private var smoothnessToken = 0
    /**
     * Allows one too-slow report per item; it is cleared at start-file.
     */
    private var tooSlowReported = false

    // time-pos is forwarded at most every TIME_POS_INTERVAL_MS.
    private var lastTimePosEmit = 0L

    /**
     * Runs once on a fresh instance from ensureMpv. Options before lib.init() are start-up
     * options; the three after it and the observers are set on the running player. If the CA
     * bundle is missing, caFile stays null and play refuses HTTPS until a later export succeeds.
     */
    private fun configure(
        lib: MPVLib,
        userAgent: String,
    ) {
        lib.setOptionString("profile", "fast")
        // A null margin leaves mpv's default; any other value is truncated to an integer, so 36.7
        // becomes "36".
        TvSubtitlePolicy.subtitleMarginY(television)?.let {
            lib.setOptionString("sub-margin-y", it.toInt().toString())
        }
        lib.setOptionString("vo", DEFAULT_VO)
        lib.setOptionString("gpu-context", "android")
        lib.setOptionString("opengl-es", "yes")
        lib.setOptionString("hwdec", DEFAULT_HWDEC)
        lib.setOptionString("hwdec-codecs", "h264,hevc,mpeg4,mpeg2video,vp8,vp9,av1")
        lib.setOptionString("ao", "audiotrack,opensles")
        lib.setOptionString("audio-set-media-role", "yes")
        lib.setOptionString("user-agent", userAgent)
        lib.setOptionString("network-timeout", "30")

        lib.setOptionString(
            "stream-lavf-o",
            "multiple_requests=0",
        )

        // The cache limits come from device memory through cacheSizes().
        lib.setOptionString("cache", "yes")
        val cache = cacheSizes()
        lib.setOptionString("demuxer-max-bytes", cache.forwardBytes.toString())
        lib.setOptionString(
            "demuxer-max-back-bytes",
            cache.backBytes.toString(),
        )
        // keep-open makes mpv stay on the last frame at the end of a file instead of closing it,
        // so the end shows up as eof-reached.
        lib.setOptionString("keep-open", "yes")
        lib.setOptionString("ytdl", "no")
        lib.setOptionString("load-unsafe-playlists", "no")
        lib.setOptionString("input-default-bindings", "no")
        // Verify HTTPS against the exported system CA bundle.
        lib.setOptionString("tls-verify", "yes")
        // A failed export is retried by ensureCertificates on every later play.
        SystemCaBundle.ensure(activity)?.let {
            lib.setOptionString("tls-ca-file", it.absolutePath)
            caFile = it
        } ?: StreamDiagnostics.warn(
            id,
            "system CA bundle unavailable: HTTPS streams refused until it is exported",
        )
        lib.init()

        lib.setOptionString("save-position-on-quit", "no")

        lib.setOptionString("force-window", "no")
        // With idle on, mpv keeps running with no file loaded, so stop() can leave the instance
        // alive.
        lib.setOptionString("idle", "yes")

        lib.addObserver(this)
        lib.addLogObserver(this)
        // Each change arrives through the eventProperty overload that matches its format.
        OBSERVED.forEach { (name, format) -> lib.observeProperty(name, format) }
    }

    // Demuxer cache sized from the device's memory.
    private fun cacheSizes(): PlaybackPolicy.CacheSizes {
        // Without the service, the total memory is passed as 0 and the device counts as not
        // low-RAM; PlaybackPolicy chooses the sizes from that.
        val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val info = ActivityManager.MemoryInfo()
        manager?.getMemoryInfo(info)
        val sizes =
            PlaybackPolicy.cacheSizes(
                if (manager != null) info.totalMem else 0L,
                manager?.isLowRamDevice == true,
            )
        // Integer division truncates: 100663296 forward bytes log as 96 MiB.
        StreamDiagnostics.log(
            id,
            "demuxer cache ${sizes.forwardBytes / MIB}+${sizes.backBytes / MIB} MiB (RAM ${info.totalMem / MIB} MiB)",
        )
        return sizes
    }

    // Converts mpv's text form of a property into a flag, track id, number,
    // JSON value or plain string.
    private fun convert(
        prop: String,
        text: String,
    ): Any? =
        if (prop in FLAG_PROPERTIES) {
            // The name sets are checked before the shape of the text, so a listed string property
            // that starts with "{" stays text. Examples: pause "yes" gives true, aid "2" gives 2,
            // aid "no" gives false, "12.5" gives 12.5, and a malformed "[x" stays a string.
            text == "yes"
        } else if (prop == "aid" || prop == "sid") {
            text.toIntOrNull() ?: false
        } else if (prop in STRING_PROPERTIES) {
            text
        } else if (text.startsWith("{")) {
            runCatching { JSONObject(text) }.getOrDefault(text)
        } else if (text.startsWith("[")) {
            runCatching { JSONArray(text) }.getOrDefault(text)
        } else {
            text.toDoubleOrNull() ?: text
        }

    /**
     * Safe to call from mpv's threads because it posts; a null value reaches the page as JSON
     * null.
     */
    private fun emitProp(
        name: String,
        value: Any?,
    ) {
        main.post {
            emit.send(
                "property",
                JSObject().apply {
                    put("name", name)
                    put("data", value ?: JSONObject.NULL)
                },
            )
        }
    }

    /** True when HTTPS streams can be verified against the exported bundle. */
    private fun ensureCertificates(lib: MPVLib): Boolean {
        // A false result leaves caFile null, so the next play tries the export again.
        if (caFile != null) return true
        val file = SystemCaBundle.ensure(activity) ?: return false
        lib.setOptionString("tls-ca-file", file.absolutePath)
        caFile = file
        return true
    }

    /**
     * Returns the existing instance when there is one. The user agent is used only at creation;
     * play sets it again on every call. If configure or the view setup throws, the library is
     * destroyed and the error is rethrown with mpv still null, so a later play starts over.
     */
    private fun ensureMpv(userAgent: String): MPVLib {
        mpv?.let { return it }

        val parent =
            webView.parent as? ViewGroup
                ?: throw IllegalStateException("WebView has no parent layout")

        val lib =
            MPVLib.create(activity)
                ?: throw IllegalStateException("libmpv could not be created")

        val view =
            try {
                configure(lib, userAgent)

                // Below the WebView. It is kept GONE until a file is loaded,
                // and hidden again on stop.
                SurfaceView(activity)
                    .apply {
                        keepScreenOn = false
                        visibility = View.GONE
                        holder.addCallback(this@MpvEngine)
                    }.also {
                        // Index 0 makes the surface the first child of the WebView's parent, so it
                        // draws beneath the WebView.
                        parent.addView(
                            it,
                            0,
                            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                        )
                    }
            } catch (error: Exception) {
                runCatching { lib.destroy() }
                throw error
            }

        mpv = lib
        surfaceView = view
        StreamDiagnostics.log(
            id,
            "libmpv created (hwdec=$DEFAULT_HWDEC then software)",
        )
        return lib
    }

    /**
     * Does nothing without mpv, when already in this mode, or after a stop. Restarting the
     * smoothness check with DV_WARMUP_MS judges the new software decoding on its own terms;
     * restoreDecodingDefaults undoes it at the next requestLoad.
     */
    private fun enterDolbyVisionMode(reason: String) {
        val lib = mpv ?: return
        if (dolbyVisionMode || stopRequested) return
        dolbyVisionMode = true
        StreamDiagnostics.log(id, "$reason: software decoding + gpu-next (Dolby Vision reshaping)")
        lib.setPropertyString("vd-lavc-skiploopfilter", "nonref")
        lib.setPropertyString("hwdec", "no")
        setVideoOutput(DOLBY_VISION_VO)
        startSmoothnessCheck(DV_WARMUP_MS)
    }

    /**
     * Returns an empty string without mpv; the text is used in too-slow warnings and as the error
     * detail.
     */
    private fun formatDetail(): String {
        val lib = mpv ?: return ""
        return SmoothnessPolicy.formatDetail(
            lib.getPropertyString("video-format"),
            lib.getPropertyInt("width"),
            lib.getPropertyInt("height"),
            lib.getPropertyString("hwdec-current"),
            dolbyVisionMode,
        )
    }

    /**
     * Returns null until mpv reports a video-format; an unknown height counts as 0. The result is
     * the key used in slowFormats.
     */
    private fun formatSignature(): String? {
        val lib = mpv ?: return null
        val format = lib.getPropertyString("video-format") ?: return null
        return SmoothnessPolicy.formatSignature(
            format,
            lib.getPropertyInt("height") ?: 0,
            lib.getPropertyString("hwdec-current"),
            dolbyVisionMode,
        )
    }

    /**
     * Does nothing without mpv. Start and pause are set before loadfile so that the new item opens
     * with them, and "replace" drops whatever was playing.
     */
    private fun load(request: LoadRequest) {
        val lib = mpv ?: return

        // Reset to "none" when absent: an option set for one item would
        // otherwise apply to the next.
        lib.setOptionString(
            "start",
            if (request.startSeconds > 0) request.startSeconds.toString() else "none",
        )
        // For example, startSeconds 90.0 sets start to "90.0", while 0 or a negative value sets it
        // to "none".
        lib.setPropertyBoolean("pause", request.paused)

        lastLoad = request
        fileLoaded = false
        lib.command(arrayOf("loadfile", request.url, "replace"))
    }

    /**
     * Returns early until mpv reports a video-codec. A missing hwdec-current logs as "no", and the
     * hardware pixel format is preferred over the software one.
     */
    private fun logDecoding() {
        val lib = mpv ?: return
        val codec = lib.getPropertyString("video-codec") ?: return
        val after = lib.getPropertyString("hwdec-current") ?: "no"
        val pixel =
            lib.getPropertyString("video-params/hw-pixelformat")
                ?: lib.getPropertyString("video-params/pixelformat")
                ?: "?"
        val line = "video decoding: $codec · hwdec=$after · pixfmt=$pixel · vo=${lib.getPropertyString("current-vo") ?: "?"}"
        // Video-reconfig also calls this. An unchanged line returns early, so the slow-format
        // check below runs only when the decoding line changes.
        if (line == lastDecodingLog) return
        lastDecodingLog = line
        StreamDiagnostics.log(id, line)

        // A format already found too slow on this device is reported at once.
        formatSignature()?.let { signature ->
            if (slowFormats.contains(signature)) {
                // A stored value that cannot be read as a long counts as 0; entries that are no
                // longer remembered are deleted so they are not checked again.
                val since = runCatching { slowFormats.getLong(signature, 0L) }.getOrDefault(0L)
                if (SmoothnessPolicy.remembers(signature) &&
                    SmoothnessPolicy.stillRemembered(since, System.currentTimeMillis())
                ) {
                    reportTooSlow(alreadyKnown = true)
                } else {
                    slowFormats.edit().remove(signature).apply()
                }
            }
        }
    }

    /**
     * Runs on the main thread from the track-list event, and skips parsing when the raw list is
     * unchanged or is not valid JSON.
     */
    private fun logTracks() {
        val lib = mpv ?: return
        val tracks = lib.getPropertyString("track-list") ?: return
        if (tracks == lastTracksLog) return
        lastTracksLog = tracks
        val array = runCatching { JSONArray(tracks) }.getOrNull() ?: return
        for (i in 0 until array.length()) {
            val t = array.optJSONObject(i) ?: continue
            // Blank fields are dropped by filterNotNull; a selected 1920x1080 video at 23.976 fps
            // ends with "1920x1080 · 24 fps · selected", since %.0f rounds the rate.
            val parts =
                mutableListOf(
                    "track ${t.optString("type")} #${t.optInt("id")}",
                    t.optString("codec"),
                    t.optString("codec-desc").takeIf { it.isNotBlank() },
                    t.optString("codec-profile").takeIf { it.isNotBlank() },
                )
            // A missing profile reads as 0 and is not logged.
            val profile = t.optInt("dolby-vision-profile", 0)
            if (profile > 0) parts += "Dolby Vision $profile"
            if (t.optInt("demux-w") > 0) parts += "${t.optInt("demux-w")}x${t.optInt("demux-h")}"
            if (t.optDouble("demux-fps", 0.0) > 0) parts += "%.0f fps".format(t.optDouble("demux-fps"))
            if (t.optInt("demux-channel-count") > 0) parts += "${t.optInt("demux-channel-count")} ch"
            if (t.optBoolean("selected")) parts += "selected"
            StreamDiagnostics.log(id, parts.filterNotNull().joinToString(" · "))

            // A selected Dolby Vision profile 5 video switches to software
            // decoding with gpu-next.
            if (t.optString("type") == "video" && t.optBoolean("selected") && profile == 5) {
                enterDolbyVisionMode(
                    "Dolby Vision 5 · ${t.optInt("demux-w")}x${t.optInt("demux-h")}",
                )
            }
        }
    }

    /**
     * Records the format and decoder in the playerMark preferences only for a loaded item that was
     * not stopped; file-loaded and video-reconfig call it.
     */
    private fun markPlaying() {
        if (stopRequested) return
        currentUrl ?: return
        if (!fileLoaded) return
        val lib = mpv ?: return
        PlayerMark.playing(playerMark, lib.getPropertyString("video-format"), lib.getPropertyString("hwdec-current"))
    }

    /**
     * Sends at most one report per item, since tooSlowReported is cleared only at start-file. When
     * logDecoding finds a remembered format, alreadyKnown is true, so the timestamp is not
     * rewritten.
     */
    private fun reportTooSlow(alreadyKnown: Boolean) {
        if (tooSlowReported || stopRequested) return
        tooSlowReported = true
        val detail = formatDetail()
        StreamDiagnostics.warn(id, "$detail: device too slow${if (alreadyKnown) " (already seen on this device)" else ""}")
        // Remember the format so that its next playback is reported at once.
        if (!alreadyKnown) {
            // Only signatures that SmoothnessPolicy.remembers are stored, keyed to the current
            // time in milliseconds.
            formatSignature()
                ?.takeIf { SmoothnessPolicy.remembers(it) }
                ?.let {
                    slowFormats.edit().putLong(it, System.currentTimeMillis()).apply()
                }
        }
        emit.send(
            "error",
            errorPayload(id, "DEVICE_TOO_SLOW", detail = detail).apply {
                put("continuable", true)
                if (alreadyKnown) put("known", true)
            },
        )
    }

    /**
     * The generation is bumped first, so failure reports and smoothness checks still pending for
     * the previous item become no-ops. Showing the layer matters: a SurfaceView creates its
     * surface only while VISIBLE, so this is what lets a parked request reach surfaceCreated.
     */
    private fun requestLoad(request: LoadRequest) {
        loadGeneration += 1
        restoreDecodingDefaults()
        stopRequested = false
        openFailed = false
        lastHttpStatus = null
        tlsFailed = false
        currentUrl = request.url
        fileLoaded = false

        // The opening mark keeps a described form of the URL and the wall-clock time.
        PlayerMark.opening(playerMark, StreamDiagnostics.describeUrl(request.url), System.currentTimeMillis())

        val playAt = withAudioFocus(request)
        interruptions.watchNoisy()

        setVideoLayerVisible(true)

        if (surfaceReady) {
            load(playAt)
        } else {
            pendingLoad = playAt
        }
        refreshMediaSession()
    }

    // A Dolby Vision item's decoding settings are set back to the defaults
    // at the next file: the mode is per-stream.
    private fun restoreDecodingDefaults() {
        // A no-op unless the DV mode was entered for the previous item.
        if (!dolbyVisionMode) return
        dolbyVisionMode = false
        mpv?.setPropertyString("vd-lavc-skiploopfilter", "default")
        mpv?.setPropertyString("hwdec", DEFAULT_HWDEC)
        setVideoOutput(DEFAULT_VO)
    }

    /**
     * Always remembers the output, but applies it only while a surface exists; otherwise
     * surfaceCreated applies it.
     */
    private fun setVideoOutput(output: String) {
        videoOutput = output
        if (surfaceReady) mpv?.setPropertyString("vo", output)
    }

    // While audio focus is withheld (a call in progress) the item opens paused.
    private fun withAudioFocus(request: LoadRequest): LoadRequest {
        // A request that is already paused asks for no focus and resets the policy.
        if (request.paused) {
            focusPolicy.reset()
            return request
        }
        return when (
            focusPolicy.onPlayRequested(
                interruptions.requestFocus(),
                SystemClock.elapsedRealtime(),
            )
        ) {
            AudioFocusPolicy.Action.PAUSE -> {
                StreamDiagnostics.log(id, "audio focus delayed (call in progress): opened paused")
                request.copy(paused = true)
            }
            else -> request
        }
    }

    /** Audio output unplugged: pause playback. */
    private fun onBecomingNoisy() {
        // Ignored in the background, with nothing current, or when already paused.
        if (inBackground || currentUrl == null || !isPlaying()) return
        focusPolicy.reset()
        pauseForSystem()
        StreamDiagnostics.log(id, "audio output unplugged: paused")
    }

    private fun onFocusGain() {
        if (inBackground) return
        val url = currentUrl ?: return
        // A parked or still-opening item never counts as live, so it is resumed rather than
        // reloaded.
        val live = pendingLoad == null && !loading && PlaybackPolicy.isLive(url, mpv?.getPropertyDouble("duration") ?: 0.0)
        when (focusPolicy.onGain(live, SystemClock.elapsedRealtime())) {
            AudioFocusPolicy.Action.RESUME -> {
                // A parked request only has its paused flag cleared; otherwise mpv is unpaused
                // directly.
                pendingLoad?.let { pendingLoad = it.copy(paused = false) } ?: mpv?.setPropertyBoolean("pause", false)
                StreamDiagnostics.log(id, "audio focus regained: resumed")
            }
            AudioFocusPolicy.Action.RELOAD_LIVE -> {
                // Live streams return at the live edge instead of where they paused.
                requestLoad(LoadRequest(url, 0.0, paused = false))
                StreamDiagnostics.log(id, "audio focus regained: live reopened at the live edge")
            }
            else -> Unit
        }
    }

    private fun onFocusLoss(transient: Boolean) {
        if (inBackground || currentUrl == null) return
        // The policy is told whether playback is running, and only its PAUSE action acts.
        if (focusPolicy.onLoss(transient, isPlaying(), SystemClock.elapsedRealtime()) == AudioFocusPolicy.Action.PAUSE) {
            pauseForSystem()
            StreamDiagnostics.log(id, "audio focus lost (transient=$transient): paused")
        }
    }

    private fun forwardLog(
        prefix: String,
        text: String,
    ) {
        // admit returns null for a line it suppresses as a repeat, and otherwise the text to log.
        logRepeats.admit(prefix, text, SystemClock.elapsedRealtime())?.let {
            StreamDiagnostics.log(id, it)
        }
    }

    /**
     * A parked request's flag wins. Otherwise pause must be exactly false, so a missing mpv or an
     * unreadable property counts as not playing.
     */
    private fun isPlaying(): Boolean =
        pendingLoad?.let { !it.paused }
            ?: (mpv?.getPropertyBoolean("pause") == false)

    /** Pause on audio focus loss or an unplugged output. */
    private fun pauseForSystem() {
        // Unlike setPaused(true), this leaves focusPolicy's state in place for onFocusGain to
        // consult.
        pendingLoad = pendingLoad?.copy(paused = true)
        mpv?.setPropertyBoolean("pause", true)
    }

    /**
     * Updates the media session, or deactivates it when nothing plays in
     * the foreground.
     */
    private fun refreshMediaSession() {
        // The engine reports buffering while a request is parked or not yet loaded. Missing values
        // fall back to not paused, position 0, speed 1.0 and duration 0.
        val lib = mpv
        if (inBackground || currentUrl == null || lib == null) {
            surfaceView?.keepScreenOn = false
            mediaSession.deactivate()
            return
        }
        val stale = pendingLoad != null || !fileLoaded
        val paused = pendingLoad?.paused ?: (lib.getPropertyBoolean("pause") ?: false)

        // A playing stream keeps the screen on.
        surfaceView?.keepScreenOn = !paused

        mediaSession.update(
            sessionKind(),
            paused = paused,
            buffering = stale || lib.getPropertyBoolean("paused-for-cache") == true,
            position = lib.getPropertyDouble("time-pos") ?: 0.0,
            speed = lib.getPropertyDouble("speed") ?: 1.0,
            duration = lib.getPropertyDouble("duration") ?: 0.0,
        )
    }

    // Each check schedules the next; a changed token or load generation
    // ends the chain.
    private fun scheduleSmoothnessCheck(
        token: Int,
        generation: Int,
        previous: SmoothnessPolicy.Sample?,
        badWindows: Int,
        delayMs: Long,
    ) {
        // Each tick samples the drop counters, position, clock and audio-trouble count, then
        // judges them against the previous sample; a null window means no verdict this tick. The
        // bad-window count is carried from tick to tick. Example: after file-loaded at 0 s, the
        // first sample is taken at 8 s with no previous sample, and the tick at 14 s judges the 8
        // to 14 s window.
        main.postDelayed({
            if (token != smoothnessToken || generation != loadGeneration || stopRequested || tooSlowReported) {
                return@postDelayed
            }
            val lib = mpv ?: return@postDelayed
            // Read and cleared together, so each window sees only the stalls flagged since the
            // previous tick by the Boolean property callback.
            val stalled = stalledInWindow.also { stalledInWindow = false }
            val playing =
                !stalled &&
                    lib.getPropertyBoolean("pause") == false &&
                    lib.getPropertyBoolean("paused-for-cache") != true &&
                    lib.getPropertyBoolean("seeking") != true
            // Drops from the output and from the decoder are summed; a missing counter counts as
            // 0.
            val sample =
                SmoothnessPolicy.Sample(
                    (lib.getPropertyInt("frame-drop-count") ?: 0).toLong() +
                        (lib.getPropertyInt("decoder-frame-drop-count") ?: 0).toLong(),
                    lib.getPropertyDouble("time-pos") ?: 0.0,
                    SystemClock.elapsedRealtime(),
                    audioTrouble.get(),
                    playing,
                )
            var bad = badWindows
            val window =
                SmoothnessPolicy.judge(
                    previous,
                    sample,
                    lib.getPropertyDouble("speed"),
                    lib.getPropertyDouble("container-fps"),
                )
            if (window != null) {
                bad = SmoothnessPolicy.badWindowsAfter(window, bad)
                StreamDiagnostics.log(
                    id,
                    "smoothness: video at %.0f %% of real time, %.0f %% frames dropped, audio trouble %d".format(
                        window.progress * 100,
                        window.dropRatio * 100,
                        window.audioTrouble,
                    ),
                )
                // A report ends the chain, so no further checks run for this item.
                if (SmoothnessPolicy.tooSlow(bad)) {
                    reportTooSlow(alreadyKnown = false)
                    return@postDelayed
                }
            }
            scheduleSmoothnessCheck(token, generation, sample, bad, SMOOTH_CHECK_INTERVAL_MS)
        }, delayMs)
    }

    /**
     * While a request is parked the item counts as not loaded, and a null URL is passed as an
     * empty string.
     */
    private fun sessionKind(): MediaSessionPolicy.Kind =
        MediaSessionPolicy.kind(
            loaded = fileLoaded && pendingLoad == null,
            durationSeconds = mpv?.getPropertyDouble("duration") ?: 0.0,
            url = currentUrl.orEmpty(),
        )

    /** Shows or hides the video layer behind the WebView. */
    private fun setVideoLayerVisible(visible: Boolean) {
        // The WebView is transparent over the video and opaque otherwise.
        surfaceView?.visibility = if (visible) View.VISIBLE else View.GONE
        webView.setBackgroundColor(if (visible) Color.TRANSPARENT else APP_BACKGROUND)
    }

    /**
     * Called on file-loaded and when the DV mode starts; the new token ends any chain still
     * scheduled.
     */
    private fun startSmoothnessCheck(delay: Long) {
        smoothnessToken += 1
        scheduleSmoothnessCheck(smoothnessToken, loadGeneration, null, 0, delay)
    }

    // HTTPS without a CA bundle cannot be verified: refuse instead of playing.
    private fun refuseUnverifiedHttps(url: String) {
        // stop() clears the current item first; the error is posted so that it reaches the page
        // after the stop's work.
        stop()
        StreamDiagnostics.warn(
            id,
            "play ${StreamDiagnostics.describeUrl(url)} refused: system CA bundle unavailable, HTTPS not verifiable",
        )
        main.post {
            emit.send(
                "error",
                errorPayload(id, PlaybackPolicy.TLS_CA_UNAVAILABLE),
            )
        }
    }

    /**
     * Runs LATE_LOG_GRACE_MS after the end-file on the main thread. It returns early without a
     * report when there is no evidence: no open failure, no HTTP status and an ordinary code; in
     * that case currentUrl is kept, but the mark is already cleared. Example: with code
     * LOAD_FAILED and a logged 404, the warning reads "load failed http=404" and the payload
     * carries 404.
     */
    private fun reportLoadFailure(generation: Int) {
        if (generation != loadGeneration || stopRequested) return
        PlayerMark.clear(playerMark)
        val code = PlaybackPolicy.loadFailureCode(tlsFailed, caBundleAvailable = caFile != null)
        if (!openFailed && lastHttpStatus == null && code == PlaybackPolicy.LOAD_FAILED) return
        // The HTTP status is reported only for an ordinary load failure.
        val status = lastHttpStatus.takeIf { code == PlaybackPolicy.LOAD_FAILED }
        currentUrl = null
        mediaSession.deactivate()
        surfaceView?.keepScreenOn = false
        val statusDetail = status?.let { " http=$it" } ?: ""
        val cause = if (code == PlaybackPolicy.TLS_CA_UNAVAILABLE) ": HTTPS not verifiable (system CA bundle unavailable)" else ""
        StreamDiagnostics.warn(id, "load failed$statusDetail$cause")
        emit.send("error", errorPayload(id, code, httpStatus = status))
    }

    /**
     * Called for properties observed with no format. A track-list change is logged on the main
     * thread and sent with a null value, so the page reads the list itself; any other name is
     * dropped unless it is eof-reached.
     */
    override fun eventProperty(property: String) {
        if (property == "track-list") {
            main.post { logTracks() }
            emitProp(property, null)
            return
        }
        if (property == "eof-reached") {
            emitProp(property, null)
        }
    }

    /**
     * Integer values are forwarded unchanged.
     */
    override fun eventProperty(
        property: String,
        value: Long,
    ) {
        emitProp(property, value)
    }

    /**
     * Every observed double change posts a session refresh before any time-pos throttling, so
     * throttling never delays the system controls.
     */
    override fun eventProperty(
        property: String,
        value: Double,
    ) {
        if (property in SESSION_PROPERTIES) {
            main.post { refreshMediaSession() }
        }
        if (property == "time-pos") {
            val now = SystemClock.elapsedRealtime()
            // Only time-pos is throttled, after the session refresh above is posted, and only while
            // playing. With updates every 100 ms, about every third is forwarded at a 250 ms
            // interval. Paused, a change (a seek) may be the last for a while, so each is forwarded.
            if (now - lastTimePosEmit < TIME_POS_INTERVAL_MS && mpv?.getPropertyBoolean("pause") == false) return
            lastTimePosEmit = now
        }
        emitProp(property, value)
    }

    /**
     * Buffering or seeking marks the current smoothness window as stalled, so that window does not
     * count against the device.
     */
    override fun eventProperty(
        property: String,
        value: Boolean,
    ) {
        if (value && (property == "paused-for-cache" || property == "seeking")) {
            stalledInWindow = true
        }
        if (property in SESSION_PROPERTIES) {
            main.post { refreshMediaSession() }
        }
        emitProp(property, value)
    }

    /**
     * Text values go through the same conversion as getProperty.
     */
    override fun eventProperty(
        property: String,
        value: String,
    ) {
        emitProp(property, convert(property, value))
    }

    // mpv event ids: 6 start-file, 7 end-file, 8 file-loaded, 17 video-reconfig.
    override fun event(eventId: Int) {
        when (eventId) {
            6 -> {
                // The outcome fields are reset here, on mpv's thread; the fields used only on the
                // main thread are reset through a post.
                loading = true
                openingGeneration = loadGeneration
                openFailed = false
                lastHttpStatus = null
                tlsFailed = false
                decoderFailureReported = false
                main.post {
                    lastTracksLog = ""
                    lastDecodingLog = ""
                    tooSlowReported = false
                }
            }
            7 -> {
                // End-file while still loading, with no stop requested, means the item never
                // reached file-loaded, so the open failed. The report waits LATE_LOG_GRACE_MS and
                // carries the generation of the item's start-file, so a new load, stop or
                // background close since then makes it a no-op.
                val failed = loading && !stopRequested
                loading = false
                if (failed) {
                    val generation = openingGeneration
                    main.postDelayed({ reportLoadFailure(generation) }, LATE_LOG_GRACE_MS)
                }
            }
            8 -> {
                // Once the file is loaded, the main thread records the mark, logs decoding, starts
                // the smoothness check after SMOOTH_WARMUP_MS and refreshes the session.
                loading = false
                fileLoaded = true
                main.post {
                    markPlaying()
                    logDecoding()
                    startSmoothnessCheck(SMOOTH_WARMUP_MS)
                    refreshMediaSession()
                }
            }
            // A reconfiguration logs the decoding again but does not restart the smoothness check.
            17 -> {
                main.post {
                    markPlaying()
                    logDecoding()
                }
            }
        }
    }

    /**
     * Returns null without mpv or when the property cannot be read; values are converted as for
     * events.
     */
    override fun getProperty(name: String): Any? {
        val text = mpv?.getPropertyString(name) ?: return null
        return convert(name, text)
    }

    /**
     * Called on mpv's log thread. An HTTP error status overwrites any earlier status, while a
     * "server returned" status only fills an empty one. Only lines at level 30 or more severe can
     * mark a TLS failure; mpv's levels grow less severe as the number rises.
     */
    override fun logMessage(
        prefix: String,
        level: Int,
        text: String,
    ) {
        val line = text.trimEnd()
        MpvLogPolicy.httpErrorStatus(line)?.let { lastHttpStatus = it.toInt() }
        MpvLogPolicy.serverReturnedStatus(line)?.let { lastHttpStatus = lastHttpStatus ?: it.toInt() }
        if (MpvLogPolicy.isOpenFailure(line)) {
            openFailed = true
        }
        if (level <= 30 && PlaybackPolicy.isTlsFailure(line)) {
            tlsFailed = true
        }
        if (MpvLogPolicy.isAudioTrouble(line)) {
            audioTrouble.incrementAndGet()
        }
        val codec = MpvLogPolicy.decoderFailureCodec(line)
        // Reported at most once per item, since the flag is cleared at start-file; the detail
        // carries the codec read from the log line.
        if (codec != null && !decoderFailureReported && !stopRequested) {
            decoderFailureReported = true
            main.post {
                emit.send("error", errorPayload(id, "NO_DECODER", detail = codec))
            }
        }
        // Warnings and worse are forwarded; info only from the main sources.
        if (level > 30 && (level > 40 || prefix !in INFO_PREFIXES)) return
        forwardLog(prefix, line)
    }

    /**
     * Chooses what to reopen: a parked request, then an item that never loaded, then a snapshot of
     * position and pause (live streams restart at 0). Bumping the generation and setting
     * stopRequested make the end-file from this stop count as requested. currentUrl and the
     * surface stay in place; with nothing to resume, only focus, noisy watching and the session
     * are released.
     */
    override fun onBackground() {
        if (inBackground) return
        inBackground = true
        val lib = mpv
        val url = currentUrl
        // A load that has not opened yet is reopened as it was requested.
        val unopened = lastLoad?.takeIf { !fileLoaded && it.url == url }
        val resume =
            pendingLoad ?: unopened ?: if (lib != null && url != null) {
                val duration = lib.getPropertyDouble("duration") ?: 0.0
                val position = lib.getPropertyDouble("time-pos") ?: 0.0
                LoadRequest(
                    url,
                    if (!PlaybackPolicy.isLive(url, duration)) position else 0.0,
                    lib.getPropertyBoolean("pause") ?: false,
                )
            } else {
                null
            }
        // Captured before reset(), so a resume the policy was still waiting for reopens unpaused.
        val resumePending = focusPolicy.resumePending
        focusPolicy.reset()
        interruptions.release()
        mediaSession.deactivate()
        surfaceView?.keepScreenOn = false
        if (resume != null) {
            pendingLoad = null
            backgroundResume = if (resumePending) resume.copy(paused = false) else resume
            loadGeneration += 1
            stopRequested = true
            lib?.command(arrayOf("stop"))
            PlayerMark.clear(playerMark)
            StreamDiagnostics.log(id, "background: stream closed (resume at ${resume.startSeconds}s)")
        }
    }

    /**
     * requestLoad bumps the generation and clears stopRequested, so the reopened item is tracked
     * afresh.
     */
    override fun onForeground() {
        if (!inBackground) return
        inBackground = false
        val resume = backgroundResume ?: return
        backgroundResume = null
        requestLoad(resume)
        StreamDiagnostics.log(id, "foreground: stream reopened (start=${resume.startSeconds}s)")
    }

    /**
     * ensureMpv can throw, without a parent layout or when creation fails, and the exception
     * reaches the caller. Certificates are checked on every play, but only HTTPS URLs are refused.
     * In the background the request is stored rather than loaded.
     */
    override fun play(
        url: String,
        startSeconds: Double,
        userAgent: String?,
    ) {
        val verifiable = ensureCertificates(ensureMpv(userAgent ?: DEFAULT_USER_AGENT))
        // The instance outlives this play, so each play sets its own user agent.
        mpv?.setPropertyString("user-agent", userAgent ?: DEFAULT_USER_AGENT)
        if (PlaybackPolicy.isHttps(url) && !verifiable) {
            refuseUnverifiedHttps(url)
            return
        }
        val request = LoadRequest(url, startSeconds, false)
        if (inBackground) {
            backgroundResume = request
            StreamDiagnostics.log(id, "play ${StreamDiagnostics.describeUrl(url)} deferred until foreground")
            return
        }
        backgroundResume = null
        StreamDiagnostics.log(id, "play ${StreamDiagnostics.describeUrl(url)} start=${startSeconds}s")
        requestLoad(request)
    }

    /**
     * Removes the observers before destroy, so no callback reaches a torn-down engine. With mpv
     * and surfaceView null, a later play builds everything again through ensureMpv.
     */
    override fun release() {
        loadGeneration += 1
        stopRequested = true
        pendingLoad = null
        currentUrl = null
        backgroundResume = null
        focusPolicy.reset()
        interruptions.release()
        mediaSession.release()
        surfaceView?.let { view ->
            view.holder.removeCallback(this)
            (view.parent as? ViewGroup)?.removeView(view)
        }
        surfaceView = null
        surfaceReady = false
        mpv?.let { lib ->
            lib.removeObserver(this)
            lib.removeLogObserver(this)
            lib.destroy()
        }
        mpv = null
        PlayerMark.clear(playerMark)
        webView.setBackgroundColor(APP_BACKGROUND)
        StreamDiagnostics.log(id, "released")
    }

    /**
     * Does nothing without mpv; seek(-10.0, true) sends "seek -10.0 relative".
     */
    override fun seek(
        seconds: Double,
        relative: Boolean,
    ) {
        mpv?.command(arrayOf("seek", seconds.toString(), if (relative) "relative" else "absolute"))
    }

    /**
     * PlayerSettings maps the page's track type and id to the mpv property and its value.
     */
    override fun selectTrack(
        type: String,
        trackId: Int,
    ) {
        val lib = mpv ?: return
        lib.setPropertyString(PlayerSettings.trackProperty(type), PlayerSettings.trackValue(trackId))
    }

    override fun setMuted(muted: Boolean) {
        mpv?.setPropertyBoolean("mute", muted)
    }

    /**
     * In the background only the stored request changes. Pausing resets the focus policy. If
     * unpausing is refused while focus is withheld, playback stays paused and the page is sent
     * pause=true so its control matches.
     */
    override fun setPaused(paused: Boolean) {
        if (inBackground) {
            backgroundResume?.let { backgroundResume = it.copy(paused = paused) }
            return
        }
        if (paused) {
            focusPolicy.reset()
        } else if (currentUrl != null &&
            focusPolicy.onPlayRequested(interruptions.requestFocus(), SystemClock.elapsedRealtime()) ==
            AudioFocusPolicy.Action.PAUSE
        ) {
            emitProp("pause", true)
            return
        }
        pendingLoad?.let { pendingLoad = it.copy(paused = paused) }
        mpv?.setPropertyBoolean("pause", paused)
    }

    /**
     * The resize mode is mapped to a keepaspect and panscan pair by PlayerSettings.
     */
    override fun setResizeMode(mode: String) {
        val lib = mpv ?: return
        val resize = PlayerSettings.resize(mode)
        lib.setPropertyString("keepaspect", resize.keepAspect)
        lib.setPropertyDouble("panscan", resize.panscan)
    }

    override fun setSpeed(speed: Double) {
        mpv?.setPropertyDouble("speed", PlayerSettings.speed(speed))
    }

    override fun setSubtitleScale(scale: Double) {
        mpv?.setPropertyDouble("sub-scale", PlayerSettings.subtitleScale(scale))
    }

    /**
     * Ratios of the view for each edge; stop() resets all four to 0.
     */
    override fun setVideoMargins(
        left: Double,
        right: Double,
        top: Double,
        bottom: Double,
    ) {
        val lib = mpv ?: return
        lib.setPropertyDouble("video-margin-ratio-left", left)
        lib.setPropertyDouble("video-margin-ratio-right", right)
        lib.setPropertyDouble("video-margin-ratio-top", top)
        lib.setPropertyDouble("video-margin-ratio-bottom", bottom)
    }

    override fun setVolume(volume: Double) {
        mpv?.setPropertyDouble("volume", PlayerSettings.volume(volume))
    }

    /**
     * Keeps the mpv instance for reuse. stopRequested makes the resulting end-file count as
     * requested, and hiding the layer makes the WebView opaque again.
     */
    override fun stop() {
        loadGeneration += 1
        stopRequested = true
        pendingLoad = null
        currentUrl = null
        backgroundResume = null
        focusPolicy.reset()
        interruptions.release()
        mediaSession.deactivate()
        surfaceView?.keepScreenOn = false
        mpv?.command(arrayOf("stop"))
        PlayerMark.clear(playerMark)
        setVideoMargins(0.0, 0.0, 0.0, 0.0)
        setVideoLayerVisible(false)
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int,
    ) {
        // Passes the new size as WIDTHxHEIGHT, for example "1920x1080".
        mpv?.setPropertyString("android-surface-size", "${width}x$height")
    }

    /**
     * Attaches the surface and applies the remembered output before opening any parked request, so
     * that the new item renders into this surface.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        val lib = mpv ?: return
        lib.attachSurface(holder.surface)
        lib.setOptionString("force-window", "yes")
        surfaceReady = true
        lib.setPropertyString("vo", videoOutput)
        // A load parked while the surface was missing opens now.
        val parked = pendingLoad
        pendingLoad = null
        parked?.let { load(it) }
    }

    /**
     * Switches vo to null and turns off force-window before detaching, so mpv no longer draws into
     * the surface being removed.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        val lib = mpv ?: return
        surfaceReady = false
        lib.setPropertyString("vo", "null")
        lib.setPropertyString("force-window", "no")
        lib.detachSurface()
    }

    /** Formats found too slow on this device, with the time they were seen. */
    private val slowFormats by lazy { activity.getSharedPreferences(SLOW_PREFS, Context.MODE_PRIVATE) }

    /**
     * Preferences that PlayerMark writes on opening and playing, and clears on stop, failure and
     * background.
     */
    private val playerMark by lazy { PlayerMark.prefs(activity) }

    /**
     * Filters repeated log lines before forwardLog logs them.
     */
    private val logRepeats = LogRepeatFilter()

    companion object {
        // Sent as the HTTP user agent whenever play receives none.
        const val DEFAULT_USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

        // Observation formats are mpv's: 0 none, 1 string, 3 flag, 5 double.
        private val OBSERVED =
            listOf(
                "time-pos" to 5,
                "duration" to 5,
                "pause" to 3,
                "paused-for-cache" to 3,
                "seeking" to 3,
                "core-idle" to 3,
                "eof-reached" to 3,
                "volume" to 5,
                "mute" to 3,
                "speed" to 5,
                "sub-scale" to 5,
                // Track ids arrive as text; anything but a number means none.
                "aid" to 1,
                "sid" to 1,
                // Only the change is observed; the list is read in logTracks.
                "track-list" to 0,
            )

        // A change on any of these refreshes the media session.
        private val SESSION_PROPERTIES =
            setOf("pause", "paused-for-cache", "seeking", "speed", "duration")

        // Properties whose text form is yes/no.
        private val FLAG_PROPERTIES =
            setOf("pause", "mute", "seeking", "paused-for-cache", "core-idle", "eof-reached", "idle-active")

        // Kept as text even when the text looks numeric, so a media-title of "1984" stays a
        // string.
        private val STRING_PROPERTIES =
            setOf(
                "hwdec-current",
                "video-codec",
                "audio-codec-name",
                "filename",
                "media-title",
            )

        // Log sources whose info-level messages are forwarded.
        private val INFO_PREFIXES = setOf("cplayer", "vd", "ad", "demux")
        // Name of the preferences file that holds the slow-format signatures.
        private const val SLOW_PREFS = "nyx_slow_formats"
        private const val TIME_POS_INTERVAL_MS = 250L
        // MediaCodec decoding is tried first, then its copy-back mode; the creation log calls
        // software the last resort.
        private const val DEFAULT_HWDEC = "mediacodec,mediacodec-copy"
        private const val DOLBY_VISION_VO = "gpu-next,gpu"
        private const val DEFAULT_VO = "gpu"
        // Wait before the first smoothness sample after file-loaded; later samples follow every
        // SMOOTH_CHECK_INTERVAL_MS.
        private const val SMOOTH_WARMUP_MS = 8_000L
        private const val SMOOTH_CHECK_INTERVAL_MS = 6_000L

        // Log messages arriving after end-file may still explain the failure.
        private const val LATE_LOG_GRACE_MS = 500L
        // Bytes per MiB, used only to make the cache log readable.
        private const val MIB = 1024L * 1024L
        private const val DV_WARMUP_MS = 5_000L

        // The page background shown while no video plays.
        val APP_BACKGROUND = Color.rgb(0x02, 0x0A, 0x19)
    }

    /**
     * An immutable request; pause changes are made with copy(paused = ...) and the new value
     * replaces the stored one.
     */
    data class LoadRequest(
        val url: String,
        val startSeconds: Double,
        val paused: Boolean,
    )
}
