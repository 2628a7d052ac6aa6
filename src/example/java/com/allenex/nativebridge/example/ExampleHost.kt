// The start: does the Tauri host's part and no more, under Robolectric (Android's host here).
// It builds an Activity whose content is a FrameLayout holding a WebView, sets up the device's
// stand-ins, creates the plug-in, calls load, then routes commands to its @Command methods,
// forwards lifecycle calls and prints every answer and event.
package com.allenex.nativebridge.example

import android.app.Activity
import android.graphics.PixelFormat
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import app.tauri.annotation.Command
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import com.allenex.nativebridge.NyxAndroidPlugin
import java.lang.reflect.InvocationTargetException
import java.security.Security
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import keystore.AndroidKeyStoreProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ExampleHost(private val print: (String) -> Unit = ::println) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val webView = WebView(activity)
    val plugin: NyxAndroidPlugin

    /** Every event the plug-in triggered, in order. */
    val events = CopyOnWriteArrayList<Pair<String, JSObject>>()

    // The video surfaces the window system has created.
    private val created = HashSet<SurfaceView>()

    init {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.insertProviderAt(AndroidKeyStoreProvider(), 1)
        }
        activity.setContentView(FrameLayout(activity).apply { addView(webView) })
        plugin = NyxAndroidPlugin(activity)
        plugin.eventListener = { event, payload ->
            events += event to payload
            print("  event $event $payload")
        }
        plugin.load(webView)
        idle()
    }

    /** Calls the command [name] as the page would, and waits for its one answer. */
    fun call(name: String, args: JSObject = JSObject()): Invoke.Answer {
        val answers = LinkedBlockingQueue<Invoke.Answer>()
        val invoke = Invoke(args) { answers.add(it) }
        val command = plugin.javaClass.methods.firstOrNull {
            it.name == name && it.isAnnotationPresent(Command::class.java)
        } ?: return Invoke.Answer(false, null, "no command $name")
        try {
            command.invoke(plugin, invoke)
        } catch (e: InvocationTargetException) {
            val cause = e.targetException
            invoke.reject(cause.message ?: cause.javaClass.simpleName)
        }
        // Commands answer on the main thread or from a worker thread of their own.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ANSWER_TIMEOUT_MS)
        while (true) {
            idle()
            answers.poll(POLL_MS, TimeUnit.MILLISECONDS)?.let {
                idle()
                return it
            }
            check(System.nanoTime() < deadline) { "$name gave no answer" }
        }
    }

    /** Forwards one of the Activity's lifecycle calls, as the host does. */
    fun lifecycle(name: String) {
        when (name) {
            "onStop" -> plugin.onStop()
            "onResume" -> plugin.onResume()
            "onDestroy" -> plugin.onDestroy()
        }
        idle()
    }

    /** Lets [ms] pass on the main looper, running what falls due. */
    fun waitFor(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        idle()
    }

    /** Runs the main looper's due work, playing the window system for the video surface. */
    fun idle() {
        do {
            shadowOf(Looper.getMainLooper()).idle()
        } while (updateSurfaces())
    }

    // Robolectric never creates a SurfaceView's surface: a visible one gets it here, and loses
    // it when hidden.
    private fun updateSurfaces(): Boolean {
        val parent = webView.parent as ViewGroup
        var changed = false
        for (view in (0 until parent.childCount).map(parent::getChildAt).filterIsInstance<SurfaceView>()) {
            val holder = shadowOf(view).fakeSurfaceHolder
            val visible = view.visibility == View.VISIBLE
            if (visible && created.add(view)) {
                holder.callbacks.toList().forEach {
                    it.surfaceCreated(holder)
                    it.surfaceChanged(holder, PixelFormat.RGBA_8888, SURFACE_WIDTH, SURFACE_HEIGHT)
                }
                changed = true
            } else if (!visible && created.remove(view)) {
                holder.callbacks.toList().forEach { it.surfaceDestroyed(holder) }
                changed = true
            }
        }
        return changed
    }

    /**
     * Runs a script: `name {json}` calls a command, `onStop` / `onResume` / `onDestroy` call the
     * lifecycle, `wait <ms>` lets time pass; blank lines and lines starting with `#` are skipped.
     */
    fun run(lines: List<String>) {
        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            print(line)
            val name = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            when (name) {
                "onStop", "onResume", "onDestroy" -> lifecycle(name)
                "wait" -> waitFor(rest.toLong())
                else -> {
                    val answer = call(name, JSObject(rest.ifEmpty { "{}" }))
                    print(if (answer.resolved) "  resolved ${answer.data}" else "  rejected: ${answer.message}")
                }
            }
        }
    }

    private companion object {
        const val ANSWER_TIMEOUT_MS = 60_000L
        const val POLL_MS = 5L
        const val SURFACE_WIDTH = 1920
        const val SURFACE_HEIGHT = 1080
    }
}
