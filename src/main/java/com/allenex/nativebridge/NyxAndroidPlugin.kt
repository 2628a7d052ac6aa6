/*
 * Exposes native commands to the web UI and routes each one to the right helper: player control,
 * fullscreen and orientation, app updates, secure storage, exit reports, and device and network
 * details. Player commands are checked first, then run on the UI thread through onUi, and each one
 * resolves or rejects its Invoke. The player engine is built on first play from the WebView that
 * load attaches, so load must run before play. Lifecycle hooks pass foreground and background
 * changes to the engine, and emitter pushes events back on the main thread. The cleanup at startup
 * and the update downloads share one updateBusy flag, so only one of them runs at a time.
 */
package com.allenex.nativebridge

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

// Native bridge between the web UI and the mpv player, the app updater,
// secure storage, exit reports and device/network information.
@TauriPlugin
class NyxAndroidPlugin(private val activity: Activity) : Plugin(activity) {
    /**
     * Set by load; playerEngine throws until this is non-null.
     */
    private var webView: WebView? = null
    // Created lazily on first playback.
    private var engine: PlayerEngine? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Tracked so that an engine built while the activity is stopped still gets the onBackground
     * call it would otherwise miss.
     */
    private var backgrounded = false
    /**
     * Remembered so that onResume can hide the system bars again, and so that getProperty can
     * answer "fullscreen" without an engine.
     */
    private var fullscreen = false

    /**
     * Each helper is built on first use; the secure commands call this one synchronously on
     * whatever thread delivers the Invoke.
     */
    private val secureStore by lazy { SecureStore(activity.applicationContext) }
    private val appUpdater by lazy { AppUpdater(activity) }
    private val exitReports by lazy { ExitReports(activity.applicationContext) }

    // Delivers events to the web UI, always from the main thread.
    private val emitter: (String, JSObject) -> Unit = { event, payload ->
        if (Looper.myLooper() == Looper.getMainLooper()) {
            trigger(event, payload)
        } else {
            main.post { trigger(event, payload) }
        }
    }

    /**
     * Pads the WebView's parent by the system bar and cutout insets so web content never sits
     * under them. The bottom padding takes the larger of the bar and keyboard insets, so a 48 px
     * navigation bar with a 300 px keyboard open gives 300 px. The insets are returned unconsumed
     * so children still receive them. Nothing happens if the parent is not a View.
     */
    private fun fitWebViewInsideSystemBars(view: WebView) {
        val window = activity.window
        window.decorView.setBackgroundColor(APP_BACKGROUND)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        (view.parent as? View)?.let { parent ->
            parent.setBackgroundColor(APP_BACKGROUND)
            // The listener runs again on every inset change, such as the keyboard opening or
            // closing or a rotation, so the padding follows those changes.
            ViewCompat.setOnApplyWindowInsetsListener(parent) { container, insets ->
                val bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
                )
                val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
                container.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, ime.bottom))
                insets
            }
            // Asks for an inset pass now, so the padding applies before the first change arrives.
            ViewCompat.requestApplyInsets(parent)
        }
    }

    /**
     * On TV devices this keeps D-pad input on the WebView and hides the default focus highlight.
     * The focus request is posted so it runs on a later pass of the view's message queue instead
     * of inside load.
     */
    private fun holdRemoteFocusOnWebView(view: WebView) {
        view.defaultFocusHighlightEnabled = false
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.post { view.requestFocus() }
    }

    private fun playerEngine(): PlayerEngine {
        engine?.let { return it }
        val webview = webView ?: throw IllegalStateException("WebView not attached yet")
        // The two flags come from the same TV check, one negated and one as is, so they are always
        // opposite.
        val built: PlayerEngine = MpvEngine(activity, webview, emitter, !isTelevision(), isTelevision())
        engine = built
        // A new engine created while stopped is moved to the background state at once, matching
        // what onStop would have done.
        if (backgrounded) built.onBackground()
        return built
    }

    private fun isTelevision(): Boolean {
        val packageManager = activity.packageManager
        // Any one signal is enough: a television UI mode, the leanback feature or the television
        // feature.
        return (activity.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    }

    /**
     * DevicePolicy.locksPortrait decides from the smallest screen width and the TV flag; otherwise
     * UNSPECIFIED lets the system choose.
     */
    private fun defaultOrientation(): Int {
        val configuration = activity.resources.configuration
        return if (
            DevicePolicy.locksPortrait(configuration.smallestScreenWidthDp, isTelevision())
        ) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /**
     * Must run on the UI thread, which its callers ensure through onUi, onResume and
     * runOnUiThread. Entering hides the bars, lets a swipe show them briefly and locks to sensor
     * landscape. Leaving shows the bars and restores the default orientation. Either way it stores
     * the state and emits a "fullscreen" property event so the UI can follow.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private fun applyFullscreen(enabled: Boolean) {
        val window = activity.window
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (enabled) {
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
            activity.requestedOrientation = defaultOrientation()
        }
        fullscreen = enabled
        emitter("property", JSObject().apply {
            put("name", "fullscreen")
            put("data", enabled)
        })
    }

    // Runs the action on the UI thread and resolves or rejects the invoke
    // with its outcome.
    private fun onUi(invoke: Invoke, action: () -> Unit) {
        activity.runOnUiThread {
            try {
                action()
                invoke.resolve()
            } catch (error: Exception) {
                // Unlike the error below, this branch is not logged to StreamDiagnostics before
                // rejecting.
                invoke.reject(error.message ?: "Player command failed", error)
            } catch (error: LinkageError) {
                StreamDiagnostics.warn("app", "player unavailable: ${error.javaClass.simpleName}")
                invoke.reject(error.message ?: "Player unavailable", RuntimeException(error))
            }
        }
    }

    /**
     * Nullable fields become JSONObject.NULL so their keys stay present as null. The television
     * flag reflects the current device, not a value stored in the report.
     */
    private fun exitReportJson(report: ExitReportPolicy.Report) = JSObject().apply {
        put("reason", report.reason)
        put("status", report.status)
        put("foreground", report.foreground)
        put("timestamp", report.timestampMs)
        put("description", report.description ?: JSONObject.NULL)
        put("pssKb", report.pssKb)
        put("rssKb", report.rssKb)
        put("television", isTelevision())
        put("player", report.player?.let {
            JSObject().apply {
                put("kind", it.kind)
                put("extension", it.extension)
                put("phase", it.phase)
                put("codec", it.codec ?: JSONObject.NULL)
                put("hwdec", it.hwdec ?: JSONObject.NULL)
            }
        } ?: JSONObject.NULL)
    }

    /**
     * Each lifecycle hook posts to the UI thread so it is ordered with commands that touch engine.
     * Returning to the foreground can bring the bars back, so fullscreen is applied again.
     */
    override fun onResume() {
        activity.runOnUiThread {
            backgrounded = false
            engine?.onForeground()
            if (fullscreen) applyFullscreen(true)
        }
    }

    override fun onStop() {
        activity.runOnUiThread {
            backgrounded = true
            engine?.onBackground()
        }
    }

    override fun onDestroy() {
        activity.runOnUiThread {
            // Clearing the field after release means a later play builds a new engine instead of
            // reusing a released one.
            engine?.release()
            engine = null
        }
    }

    override fun load(webView: WebView) {
        this.webView = webView
        // Takes the snapshot of the previous session here in load, before any command can run.
        exitReports.snapshotPreviousSession()
        SystemCaBundle.prefetch(activity)
        // Skips the clean-up while a download holds the update lock.
        Thread {
            // If a download already holds the flag, the cleanup is skipped instead of waiting. The
            // finally block releases the flag even when cleanUp throws.
            if (updateBusy.compareAndSet(false, true)) {
                try {
                    appUpdater.cleanUp()
                } finally {
                    updateBusy.set(false)
                }
            }
        }.start()
        // Zoom is turned off in every form, including pinch and on-screen controls.
        webView.settings.setSupportZoom(false)
        webView.settings.builtInZoomControls = false
        webView.settings.displayZoomControls = false
        // On TV the page is laid out at its wide viewport and scaled to fit the screen.
        if (isTelevision()) {
            webView.settings.useWideViewPort = true
            webView.settings.loadWithOverviewMode = true
            holdRemoteFocusOnWebView(webView)
        }
        fitWebViewInsideSystemBars(webView)
        activity.requestedOrientation = defaultOrientation()
    }

    // --- Player commands ---

    @Command
    fun play(invoke: Invoke) {
        val args = invoke.parseArgs(PlayArgs::class.java)
        // Both checks run before any thread hop or engine creation, so rejected input never
        // reaches the player.
        if (!PlayerInputPolicy.isAllowedStreamUrl(args.url)) {
            invoke.reject("stream URL not allowed")
            return
        }
        if (!PlayerInputPolicy.isAllowedUserAgent(args.userAgent)) {
            invoke.reject("user agent not allowed")
            return
        }
        onUi(invoke) { playerEngine().play(args.url, args.start, args.userAgent) }
    }

    @Command
    fun stop(invoke: Invoke) =
        onUi(invoke) {
            // Leaves fullscreen even when no engine exists yet.
            engine?.stop()
            applyFullscreen(false)
        }

    @Command
    fun setPaused(invoke: Invoke) {
        val args = invoke.parseArgs(PausedArgs::class.java)
        // These setters use engine?., so before the first play they do nothing and still resolve.
        onUi(invoke) { engine?.setPaused(args.paused) }
    }

    @Command
    fun seek(invoke: Invoke) {
        val args = invoke.parseArgs(SeekArgs::class.java)
        onUi(invoke) { engine?.seek(args.position, args.relative) }
    }

    @Command
    fun setVolume(invoke: Invoke) {
        val args = invoke.parseArgs(VolumeArgs::class.java)
        onUi(invoke) { engine?.setVolume(args.volume) }
    }

    @Command
    fun setMuted(invoke: Invoke) {
        val args = invoke.parseArgs(MutedArgs::class.java)
        onUi(invoke) { engine?.setMuted(args.muted) }
    }

    @Command
    fun setSpeed(invoke: Invoke) {
        val args = invoke.parseArgs(SpeedArgs::class.java)
        onUi(invoke) { engine?.setSpeed(args.speed) }
    }

    @Command
    fun selectTrack(invoke: Invoke) {
        val args = invoke.parseArgs(TrackArgs::class.java)
        onUi(invoke) { engine?.selectTrack(args.type, args.id) }
    }

    @Command
    fun setVideoMargins(invoke: Invoke) {
        val args = invoke.parseArgs(MarginsArgs::class.java)
        onUi(invoke) { engine?.setVideoMargins(args.left, args.right, args.top, args.bottom) }
    }

    @Command
    fun setResizeMode(invoke: Invoke) {
        val args = invoke.parseArgs(ResizeArgs::class.java)
        onUi(invoke) { engine?.setResizeMode(args.mode) }
    }

    @Command
    fun setSubtitleScale(invoke: Invoke) {
        val args = invoke.parseArgs(ScaleArgs::class.java)
        onUi(invoke) { engine?.setSubtitleScale(args.scale) }
    }

    @Command
    fun setFullscreen(invoke: Invoke) {
        val args = invoke.parseArgs(FullscreenArgs::class.java)
        onUi(invoke) { applyFullscreen(args.enabled) }
    }

    @Command
    fun getProperty(invoke: Invoke) {
        val args = invoke.parseArgs(PropertyArgs::class.java)
        // Names that fail the allow-list are rejected before any engine lookup.
        if (!PlayerInputPolicy.isReadableProperty(args.name)) {
            invoke.reject("property not allowed")
            return
        }
        activity.runOnUiThread {
            try {
                // "fullscreen" and "engine" are answered here. Other names go to the engine, and
                // when no engine exists the null value is sent as JSONObject.NULL.
                val value = when (args.name) {
                    "fullscreen" -> fullscreen
                    "engine" -> engine?.id
                    else -> engine?.getProperty(args.name)
                }
                invoke.resolve(JSObject().apply { put("value", value ?: JSONObject.NULL) })
            } catch (e: Exception) {
                invoke.reject(e.message ?: "getProperty failed", e)
            }
        }
    }

    @Command
    fun requestInstallPermission(invoke: Invoke) {
        activity.runOnUiThread {
            val granted = try {
                appUpdater.requestInstallPermission()
            } catch (_: Exception) {
                true
            }
            invoke.resolve(JSObject().apply { put("granted", granted) })
        }
    }

    @Command
    fun updateInfo(invoke: Invoke) {
        // Runs synchronously on the thread that delivers the Invoke.
        try {
            val info = appUpdater.info()
            invoke.resolve(JSObject().apply {
                put("packageName", info.packageName)
                put("versionName", info.versionName)
                put("abi", info.abi ?: JSONObject.NULL)
            })
        } catch (e: Exception) {
            invoke.reject(e.message ?: "updateInfo failed", e)
        }
    }

    @Command
    fun noteExitRequested(invoke: Invoke) {
        // Failures are only logged, and the command always resolves, so the UI's exit is never
        // blocked by this call.
        try {
            exitReports.noteExitRequested(System.currentTimeMillis())
        } catch (e: Exception) {
            StreamDiagnostics.warn("app", "exit note failed: ${e.javaClass.simpleName}")
        }
        invoke.resolve()
    }

    @Command
    fun lastExitReport(invoke: Invoke) {
        // Runs on a new thread so the report work stays off the calling thread. A failure is
        // logged and answered as a null report, never as a rejection.
        Thread {
            val report = try {
                exitReports.takeLastReport()
            } catch (e: Exception) {
                StreamDiagnostics.warn("app", "exit report failed: ${e.javaClass.simpleName}")
                null
            }
            invoke.resolve(JSObject().apply {
                put("report", report?.let(::exitReportJson) ?: JSONObject.NULL)
            })
        }.start()
    }

    @Command
    fun networkStatus(invoke: Invoke) {
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // With no connectivity service or no active network, null reaches
        // DevicePolicy.networkStatus, which decides the status for that case.
        val capabilities = manager?.let { m -> m.activeNetwork?.let(m::getNetworkCapabilities) }
        val status =
            DevicePolicy.networkStatus(
                capabilities?.let {
                    DevicePolicy.Capabilities(
                        internet = it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                        notMetered = it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
                        wifi = it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                        cellular = it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                        ethernet = it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
                    )
                },
            )
        invoke.resolve(
            JSObject().apply {
                put("connected", status.connected)
                put("metered", status.metered)
                put("type", status.type)
            },
        )
    }

    @Command
    fun deviceInfo(invoke: Invoke) {
        val configuration = activity.resources.configuration
        // Reads a declared system feature, not whether touch input is active right now.
        val touch = activity.packageManager.hasSystemFeature(
            PackageManager.FEATURE_TOUCHSCREEN,
        )
        invoke.resolve(
            JSObject().apply {
                put("isTv", isTelevision())
                put("hasTouchscreen", touch)
                put("smallestWidthDp", configuration.smallestScreenWidthDp)
            },
        )
    }

    @Command
    fun fetchUpdateManifest(invoke: Invoke) {
        val args = invoke.parseArgs(UpdateManifestArgs::class.java)
        // The manifest fetch runs on its own thread.
        Thread { runFetchUpdateManifest(args, invoke) }.start()
    }

    @Command
    fun downloadUpdate(invoke: Invoke) {
        val args = invoke.parseArgs(UpdateDownloadArgs::class.java)
        // When the flag is already taken by the startup cleanup or another download, this resolves
        // with ok false and code "install" and starts nothing. runDownloadUpdate releases the
        // flag.
        if (!updateBusy.compareAndSet(false, true)) {
            invoke.resolve(JSObject().apply {
                put("ok", false)
                put("code", "install")
            })
            return
        }
        Thread { runDownloadUpdate(args, invoke) }.start()
    }

    @Command
    fun installUpdate(invoke: Invoke) {
        // The install step runs on the UI thread.
        activity.runOnUiThread { runInstallUpdate(invoke) }
    }

    @Command
    fun secureGet(invoke: Invoke) {
        val args = invoke.parseArgs(SecureKeyArgs::class.java)
        try {
            // The key is passed to SecureStore as is, and a missing value comes back as
            // JSONObject.NULL.
            val value = secureStore.get(args.key)
            invoke.resolve(JSObject().apply { put("value", value ?: JSONObject.NULL) })
        } catch (e: Exception) {
            invoke.reject(e.message ?: "secureGet failed", e)
        }
    }

    @Command
    fun secureSet(invoke: Invoke) {
        val args = invoke.parseArgs(SecureSetArgs::class.java)
        try {
            secureStore.set(args.key, args.value)
            invoke.resolve()
        } catch (e: Exception) {
            invoke.reject(e.message ?: "secureSet failed", e)
        }
    }

    @Command
    fun secureDelete(invoke: Invoke) {
        val args = invoke.parseArgs(SecureKeyArgs::class.java)
        try {
            secureStore.delete(args.key)
            invoke.resolve()
        } catch (e: Exception) {
            invoke.reject(e.message ?: "secureDelete failed", e)
        }
    }

    private fun runFetchUpdateManifest(args: UpdateManifestArgs, invoke: Invoke) {
        // Any exception turns into a "network" code; otherwise the manifest text is returned as
        // is.
        val text = try {
            appUpdater.fetchManifest(args.url)
        } catch (_: Exception) {
            null
        }
        invoke.resolve(JSObject().apply {
            put("ok", text != null)
            if (text != null) put("text", text) else put("code", "network")
        })
    }

    private fun runDownloadUpdate(args: UpdateDownloadArgs, invoke: Invoke) {
        val code = try {
            // download returns null on success or a failure code. Its progress callbacks go
            // through emitter, which moves them to the main thread.
            appUpdater.download(args.url, args.sha256, args.size, args.version) {
                    downloaded, total ->
                emitter("updateProgress", JSObject().apply {
                    put("downloaded", downloaded)
                    put("total", total)
                })
            }
        } catch (_: Exception) {
            "network"
        } finally {
            // The flag is released before the result is sent, so the UI can start another download
            // as soon as it sees the outcome.
            updateBusy.set(false)
        }
        // For example, a null code gives {ok: true}, and "network" gives {ok: false, code:
        // "network"}.
        invoke.resolve(JSObject().apply {
            put("ok", code == null)
            if (code != null) put("code", code)
        })
    }

    private fun runInstallUpdate(invoke: Invoke) {
        // install returns null once the installer has started, "permission" when a permission
        // request was shown, or another code; an exception counts as "install".
        val step = try {
            appUpdater.install()
        } catch (_: Exception) {
            "install"
        }
        invoke.resolve(JSObject().apply {
            if (step == null) {
                put("ok", true)
                put("step", "installer")
            } else if (step == "permission") {
                put("ok", true)
                put("step", "permission")
            } else {
                put("ok", false)
                put("code", step)
            }
        })
    }

    private companion object {
        /**
         * The background color for the decor view and the WebView's parent, shown around the
         * padded WebView.
         */
        val APP_BACKGROUND = Color.rgb(0x02, 0x0a, 0x19)
        /**
         * Held in the companion so every plugin instance in the process shares one flag for the
         * startup cleanup and for downloads.
         */
        val updateBusy = AtomicBoolean(false)
    }
}
