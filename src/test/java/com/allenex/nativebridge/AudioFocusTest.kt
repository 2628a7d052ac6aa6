package com.allenex.nativebridge

import android.content.Intent
import android.media.AudioManager
import com.allenex.nativebridge.AudioFocusPolicy.Action
import com.allenex.nativebridge.AudioFocusPolicy.Companion.RESUME_WINDOW_MS
import com.allenex.nativebridge.AudioFocusPolicy.Outcome
import com.allenex.nativebridge.example.ExampleHost
import dev.jdtech.mpv.MPVLib
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioManager

@RunWith(RobolectricTestRunner::class)
class AudioFocusTest {
    private val server = LocalServer(mapOf("/movie/1.mkv" to (200 to byteArrayOf(1)), "/live/1.ts" to (200 to byteArrayOf(1))))
    private lateinit var host: ExampleHost
    private lateinit var audio: ShadowAudioManager

    @Before fun setUp() {
        host = ExampleHost {}
        audio = shadowOf(host.activity.getSystemService(AudioManager::class.java))
    }

    @After fun tearDown() = server.close()

    private fun play(path: String) = assertTrue(host.call("play", json("""{"url":"${server.base}$path"}""")).resolved)

    // The system tells the listener of the engine's focus request.
    private fun focus(change: Int) {
        audio.lastAudioFocusRequest.listener.onAudioFocusChange(change)
        host.idle()
    }

    private fun paused() = host.propertyValues("pause").last()

    @Test fun transientLossPausesAndGainResumes() {
        play("/movie/1.mkv")
        assertEquals(false, paused())
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) // a phone lets the system duck
        assertEquals(false, host.mpv().getPropertyBoolean("pause"))
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(true, paused())
        focus(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(false, paused())
    }

    @Test fun liveGainReopensAtTheEdge() {
        play("/live/1.ts")
        host.call("seek", json("""{"position":30}"""))
        var starts = 0
        host.mpv().addObserver(object : MPVLib.EventObserver {
            override fun eventProperty(property: String) {}
            override fun eventProperty(property: String, value: Long) {}
            override fun eventProperty(property: String, value: Boolean) {}
            override fun eventProperty(property: String, value: String) {}
            override fun eventProperty(property: String, value: Double) {}
            override fun event(eventId: Int) { if (eventId == 6) starts++ }
        })
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(true, paused())
        focus(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(1, starts)
        assertEquals(0.0, host.mpv().getPropertyDouble("time-pos")!!, 0.0)
        assertEquals(false, paused())
    }

    @Test fun permanentLossStaysPausedAfterGain() {
        play("/movie/1.mkv")
        focus(AudioManager.AUDIOFOCUS_LOSS)
        focus(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(true, paused())
        assertEquals(true, host.mpv().getPropertyBoolean("pause"))
    }

    @Test fun delayedGrantOpensPausedUntilGain() {
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED)
        play("/movie/1.mkv")
        assertEquals(true, paused())
        assertEquals("1.mkv", host.mpv().getPropertyString("filename"))
        focus(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(false, paused())
    }

    @Test fun unpluggedOutputPauses() {
        play("/movie/1.mkv")
        host.activity.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        host.idle()
        assertEquals(true, paused())
    }
}

@RunWith(RobolectricTestRunner::class)
class AudioFocusPolicyTest {
    private val policy = AudioFocusPolicy()

    @Test fun playRequestFollowsTheSystemsAnswer() {
        assertEquals(Action.PAUSE, policy.onPlayRequested(Outcome.DELAYED, 0))
        assertTrue(policy.resumePending)
        assertEquals(Action.PAUSE, policy.onPlayRequested(Outcome.FAILED, 0))
        assertFalse(policy.resumePending)
        policy.onPlayRequested(Outcome.DELAYED, 0)
        assertEquals(Action.NONE, policy.onPlayRequested(Outcome.GRANTED, 0))
        assertFalse(policy.resumePending)
    }

    @Test fun lossPausesOnlyPlaybackAndOnlyTransientWaitsForGain() {
        assertEquals(Action.PAUSE, policy.onLoss(transient = true, playing = true, nowMs = 0))
        assertEquals(Action.NONE, policy.onLoss(transient = true, playing = false, nowMs = 0))
        assertTrue(policy.resumePending)
        assertEquals(Action.NONE, policy.onLoss(transient = false, playing = false, nowMs = 0))
        assertFalse(policy.resumePending)
        policy.onLoss(transient = true, playing = true, nowMs = 0)
        assertEquals(Action.PAUSE, policy.onLoss(transient = false, playing = true, nowMs = 0))
        assertEquals(Action.NONE, policy.onGain(live = false, nowMs = 0))
    }

    @Test fun gainResumesOnceWithinTheWindow() {
        policy.onLoss(transient = true, playing = true, nowMs = 1_000)
        assertEquals(Action.RESUME, policy.onGain(live = false, nowMs = 1_000 + RESUME_WINDOW_MS))
        assertEquals(Action.NONE, policy.onGain(live = false, nowMs = 1_000))
        policy.onPlayRequested(Outcome.DELAYED, 1_000)
        assertEquals(Action.RELOAD_LIVE, policy.onGain(live = true, nowMs = 2_000))
        policy.onLoss(transient = true, playing = true, nowMs = 1_000)
        assertEquals(Action.NONE, policy.onGain(live = false, nowMs = 1_001 + RESUME_WINDOW_MS))
        assertFalse(policy.resumePending)
        policy.onLoss(transient = true, playing = true, nowMs = 1_000)
        policy.reset()
        assertEquals(Action.NONE, policy.onGain(live = false, nowMs = 1_000))
    }
}
