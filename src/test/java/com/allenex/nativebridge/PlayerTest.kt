package com.allenex.nativebridge

import android.content.pm.ActivityInfo
import android.media.session.MediaSession
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import app.tauri.plugin.JSObject
import com.allenex.nativebridge.example.ExampleHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val body = ByteArray(64) { it.toByte() }
    private val server = LocalServer(mapOf("/movie/u/p/42.mkv" to (200 to body), "/live/u/p/7.ts" to (200 to body)))
    private val vod = "${server.base}/movie/u/p/42.mkv"
    private val live = "${server.base}/live/u/p/7.ts"
    private lateinit var h: ExampleHost

    @Before fun setUp() { h = ExampleHost {} }

    @After fun tearDown() = server.close()

    private fun ok(name: String, args: String = "{}"): JSObject? =
        h.call(name, json(args)).also { assertTrue("$name $args: ${it.message}", it.resolved) }.data

    private fun play(url: String) = ok("play", """{"url":"$url"}""")

    private fun prop(name: String): Any? = ok("getProperty", """{"name":"$name"}""")!!.get("value")

    private fun errors() = h.eventsNamed("error")

    private fun surfaces() = (h.webView.parent as ViewGroup).let { p ->
        (0 until p.childCount).map(p::getChildAt).filterIsInstance<SurfaceView>()
    }

    @Test fun playResolvesAndRejectsBadInput() {
        for (args in listOf(
            """{"url":"file:///x"}""",
            """{"url":"http://h/a\nb"}""",
            """{"url":"$vod","userAgent":"${"a".repeat(301)}"}""",
        )) {
            val answer = h.call("play", json(args))
            assertFalse(answer.resolved)
            assertTrue(answer.message!!.contains("not allowed"))
        }
        assertNull(fieldOf(h.plugin, "engine"))
        h.waitFor(1000)
        play(vod)
        assertEquals(false, h.propertyValues("pause").last())
        assertEquals(0.0, h.propertyValues("time-pos").last())
        assertEquals("libmpv", prop("engine"))
        assertEquals(View.VISIBLE, surfaces().single().visibility)
        // The engine outlives a play: each play sends its own user agent, or the default.
        ok("play", """{"url":"$live","userAgent":"Second/2"}""")
        assertEquals("Second/2", h.mpv().getPropertyString("user-agent"))
        play(vod)
        assertEquals(MpvEngine.DEFAULT_USER_AGENT, h.mpv().getPropertyString("user-agent"))
    }

    @Test fun transport() {
        play(vod)
        ok("setVolume", """{"volume":150}""")
        assertEquals(100.0, prop("volume"))
        ok("setSpeed", """{"speed":9}""")
        assertEquals(4.0, prop("speed"))
        ok("setPaused", """{"paused":true}""")
        assertEquals(true, h.propertyValues("pause").last())
        ok("seek", """{"position":30}""")
        assertEquals(30.0, prop("time-pos"))
        ok("seek", """{"position":-10,"relative":true}""")
        assertEquals(20.0, prop("time-pos"))
        // Paused, the page learns of each seek, however close together.
        assertEquals(20.0, h.propertyValues("time-pos").last())
        ok("setMuted", """{"muted":true}""")
        assertEquals(true, prop("mute"))
        ok("stop")
        assertEquals(false, h.propertyValues("fullscreen").last())
        assertEquals(View.GONE, surfaces().single().visibility)
    }

    @Test fun tracksAndSubtitles() {
        play(vod)
        ok("selectTrack", """{"type":"audio","id":2}""")
        assertEquals(2, prop("aid"))
        ok("setSubtitleScale", """{"scale":9}""")
        assertEquals(3.0, prop("sub-scale"))
    }

    @Test fun videoLayout() {
        play(vod)
        ok("setVideoMargins", """{"left":0.1,"right":0.2,"top":0.3,"bottom":0.4}""")
        val margins = listOf("left", "right", "top", "bottom").map { h.mpv().getPropertyDouble("video-margin-ratio-$it") }
        assertEquals(listOf(0.1, 0.2, 0.3, 0.4), margins)
        ok("setResizeMode", """{"mode":"fill"}""")
        assertEquals("yes", h.mpv().getPropertyString("keepaspect"))
        assertEquals(1.0, h.mpv().getPropertyDouble("panscan"))
        ok("setFullscreen", """{"enabled":true}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, h.activity.requestedOrientation)
        assertEquals(true, h.propertyValues("fullscreen").last())
        assertEquals(true, prop("fullscreen"))
        ok("setFullscreen", """{"enabled":false}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, h.activity.requestedOrientation)
    }

    @Test fun getPropertyBeforePlay() {
        assertFalse(h.call("getProperty", json("""{"name":"nope"}""")).resolved)
        assertEquals(false, prop("fullscreen"))
        for (name in listOf("engine", "pause", "time-pos")) assertEquals(name, JSONObject.NULL, prop(name))
    }

    @Test fun loadErrors() {
        play(vod)
        // As libmpv may: the first item is still opening when the next replaces it, and its
        // end-file comes after the new play. Only the new item's failure is reported, once.
        h.engine().event(6)
        play("${server.base}/missing.ts")
        h.waitFor(600)
        val failed = errors().single()
        assertEquals("MPV_LOAD_FAILED", failed.getString("code"))
        assertEquals(404, failed.getInt("httpStatus"))
        assertNull(SystemCaBundle.ensure(h.activity))
        play(live.replace("http:", "https:"))
        assertEquals("TLS_CA_UNAVAILABLE", errors().last().getString("code"))
        assertEquals(2, errors().size)
    }

    @Test fun noDecoderOncePerItem() {
        play(vod)
        repeat(2) { h.engine().logMessage("vd", 20, "Failed to initialize a decoder for codec 'hevc'.") }
        h.idle()
        val error = errors().single()
        assertEquals("NO_DECODER", error.getString("code"))
        assertEquals("hevc", error.getString("detail"))
        play(live)
        h.engine().logMessage("vd", 20, "Failed to initialize a decoder for codec 'av1'.")
        h.idle()
        assertEquals("av1", errors().last().getString("detail"))
    }

    @Test fun backgroundReopensWhereItWas() {
        for ((url, expected) in listOf(vod to 30.0, live to 0.0)) {
            play(url)
            ok("seek", """{"position":30}""")
            h.lifecycle("onStop")
            assertNull(h.mpv().getPropertyString("time-pos"))
            h.lifecycle("onResume")
            assertEquals(url, expected, prop("time-pos"))
        }
        h.lifecycle("onDestroy")
        assertTrue(surfaces().isEmpty())
        assertNull(fieldOf(h.plugin, "engine"))
    }

    // Robolectric's controller binder reaches no session: the command enters where the system calls it.
    private fun system(command: String) {
        val session = fieldOf(fieldOf(h.engine(), "mediaSession")!!, "session") as MediaSession
        assertEquals(session.sessionToken, h.activity.mediaController.sessionToken)
        val stub = fieldOf(session, "mCbStub")!!
        stub.javaClass.methods.single { it.name == command }.invoke(stub, "system", 0, 0)
        h.idle()
    }

    @Test fun mediaSessionCommands() {
        play(vod)
        system("onPause")
        assertEquals(true, prop("pause"))
        ok("seek", """{"position":30}""")
        system("onFastForward")
        assertEquals(40.0, prop("time-pos"))
        play(live)
        system("onNext")
        assertEquals("next", h.eventsNamed("mediaCommand").single().getString("action"))
    }

    private fun setFormat() = h.mpv().apply {
        setPropertyString("video-format", "hevc")
        setPropertyString("width", "3840")
        setPropertyString("height", "2160")
        setPropertyString("hwdec-current", "mediacodec")
        setPropertyString("video-codec", "hevc")
        setPropertyDouble("container-fps", 25.0)
        setPropertyDouble("speed", 1.0)
    }

    // Six 6 s steps, the position advancing by [rate] of real time and the drop count by [drops] a step.
    private fun runFor(rate: Double, drops: Int) {
        var pos = 0.0
        for (step in 1..6) {
            h.waitFor(6000)
            pos += 6 * rate
            h.mpv().setPropertyDouble("time-pos", pos)
            h.mpv().setPropertyString("frame-drop-count", (step * drops).toString())
        }
        h.idle()
    }

    @Test fun deviceTooSlowIsReportedOnceAndRemembered() {
        play(vod)
        setFormat()
        runFor(0.5, 50)
        val error = errors().single()
        assertEquals("DEVICE_TOO_SLOW", error.getString("code"))
        assertTrue(error.getBoolean("continuable"))
        assertTrue(error.getString("detail").contains("hevc"))
        assertFalse(error.has("known"))
        play(vod)
        assertEquals(2, errors().size)
        assertTrue(errors().last().getBoolean("known"))
    }

    @Test fun streamThatKeepsUpReportsNothing() {
        play(vod)
        setFormat()
        runFor(1.0, 0)
        assertTrue(errors().isEmpty())
    }

    @Test fun dolbyVisionSwitchesToSoftwareUntilNextItem() {
        play(vod)
        h.mpv().setPropertyString(
            "track-list",
            """[{"id":1,"type":"video","selected":true,"codec":"hevc","dolby-vision-profile":5}]""",
        )
        h.idle()
        assertEquals("no", h.mpv().getPropertyString("hwdec"))
        assertEquals("gpu-next,gpu", h.mpv().getPropertyString("vo"))
        play(live)
        assertEquals("mediacodec,mediacodec-copy", h.mpv().getPropertyString("hwdec"))
        assertEquals("gpu", h.mpv().getPropertyString("vo"))
    }
}
