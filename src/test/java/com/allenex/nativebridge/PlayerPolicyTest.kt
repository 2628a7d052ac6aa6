package com.allenex.nativebridge

import com.allenex.nativebridge.MediaSessionPolicy.Kind
import com.allenex.nativebridge.SmoothnessPolicy.Sample
import com.allenex.nativebridge.SmoothnessPolicy.Window
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerPolicyTest {
    private val vod = "http://h/movie/u/p/1.mkv"
    private val live = "http://h/live/u/p/7.ts"

    @Test fun smoothnessJudge() {
        val start = Sample(100, 10.0, 1000, 2, true)
        assertNull(SmoothnessPolicy.judge(null, start, 1.0, 25.0))
        assertNull(SmoothnessPolicy.judge(start.copy(playing = false), start.copy(elapsedMs = 7000), 1.0, 25.0))
        assertNull(SmoothnessPolicy.judge(start, start.copy(elapsedMs = 7000, playing = false), 1.0, 25.0))
        assertNull(SmoothnessPolicy.judge(start, start.copy(positionSeconds = 12.0), 1.0, 25.0))
        assertEquals(Window(1.0, 0.05, 1), SmoothnessPolicy.judge(start, Sample(130, 22.0, 7000, 3, true), 2.0, 50.0))
        assertEquals(Window(0.5, 0.1, 0), SmoothnessPolicy.judge(start, Sample(115, 13.0, 7000, 2, true), 0.0, null))
        assertEquals(Window(1.0, 0.0, 0), SmoothnessPolicy.judge(start, Sample(0, 16.0, 7000, 0, true), null, -1.0))
    }

    @Test fun smoothnessBadWindows() {
        assertEquals(0, SmoothnessPolicy.badWindowsAfter(Window(0.8, 0.1, 0), 2))
        assertEquals(3, SmoothnessPolicy.badWindowsAfter(Window(0.79, 0.0, 0), 2))
        assertEquals(1, SmoothnessPolicy.badWindowsAfter(Window(1.0, 0.11, 0), 0))
        assertEquals(1, SmoothnessPolicy.badWindowsAfter(Window(1.0, 0.0, 1), 0))
        assertFalse(SmoothnessPolicy.tooSlow(2))
        assertTrue(SmoothnessPolicy.tooSlow(3))
    }

    @Test fun smoothnessFormats() {
        assertEquals(
            "hevc · 3840x2160 · hwdec mediacodec · Dolby Vision",
            SmoothnessPolicy.formatDetail("hevc", 3840, 2160, "mediacodec", true),
        )
        assertEquals("software decoding", SmoothnessPolicy.formatDetail(" ", 0, 2160, "no", false))
        assertEquals("", SmoothnessPolicy.formatDetail(null, 1920, null, " ", false))
        val known = SmoothnessPolicy.formatSignature(" HEVC", 2160, "MediaCodec ", true)
        assertEquals("hevc|2160|mediacodec|dv", known)
        assertTrue(SmoothnessPolicy.remembers(known))
        assertFalse(SmoothnessPolicy.remembers(SmoothnessPolicy.formatSignature("h264", 1080, null, false)))
        assertFalse(SmoothnessPolicy.remembers(SmoothnessPolicy.formatSignature("h264", 0, "no", false)))
        assertFalse(SmoothnessPolicy.remembers(SmoothnessPolicy.formatSignature("", 1080, "no", false)))
        val now = 5 * SmoothnessPolicy.MEMORY_MS
        assertFalse(SmoothnessPolicy.stillRemembered(0, now))
        assertFalse(SmoothnessPolicy.stillRemembered(now + 1, now))
        assertFalse(SmoothnessPolicy.stillRemembered(now - SmoothnessPolicy.MEMORY_MS, now))
        assertTrue(SmoothnessPolicy.stillRemembered(now - SmoothnessPolicy.MEMORY_MS + 1, now))
        assertTrue(SmoothnessPolicy.stillRemembered(now, now))
    }

    @Test fun playbackPolicy() {
        assertFalse(PlaybackPolicy.isLive(vod, 0.0))
        assertFalse(PlaybackPolicy.isLive("https://h:8080/series/u/p/9.mp4", 0.0))
        assertTrue(PlaybackPolicy.isLive(live, 0.0))
        assertFalse(PlaybackPolicy.isLive(live, 3600.0))
        assertTrue(PlaybackPolicy.isLive("http://h/x/movie/1.mkv", 0.0))
        assertTrue(PlaybackPolicy.isLive("http://h/Movie/1.mkv", 0.0))
        assertEquals("TLS_CA_UNAVAILABLE", PlaybackPolicy.loadFailureCode(true, caBundleAvailable = false))
        assertEquals("MPV_LOAD_FAILED", PlaybackPolicy.loadFailureCode(true, caBundleAvailable = true))
        assertEquals("MPV_LOAD_FAILED", PlaybackPolicy.loadFailureCode(false, caBundleAvailable = false))
        for (line in listOf("tls: handshake failed", "MBEDTLS: x", "No CA chain set", "certificate verification failed")) {
            assertTrue(line, PlaybackPolicy.isTlsFailure(line))
        }
        assertFalse(PlaybackPolicy.isTlsFailure("ffmpeg: tls: x"))
        assertFalse(PlaybackPolicy.isTlsFailure("HTTP error 404"))
        val gib = 1024L * 1024 * 1024
        val large = PlaybackPolicy.CacheSizes(64L shl 20, 32L shl 20)
        val small = PlaybackPolicy.CacheSizes(32L shl 20, 8L shl 20)
        assertEquals(large, PlaybackPolicy.cacheSizes(0, false))
        assertEquals(large, PlaybackPolicy.cacheSizes(3 * gib, false))
        assertEquals(small, PlaybackPolicy.cacheSizes(3 * gib - 1, false))
        assertEquals(small, PlaybackPolicy.cacheSizes(1, false))
        assertEquals(small, PlaybackPolicy.cacheSizes(8 * gib, true))
    }

    @Test fun mediaSessionPolicy() {
        assertEquals(Kind.OPENING, MediaSessionPolicy.kind(false, 100.0, vod))
        assertEquals(Kind.LIVE, MediaSessionPolicy.kind(true, 0.0, live))
        assertEquals(Kind.VOD, MediaSessionPolicy.kind(true, 0.0, vod))
        assertEquals(Kind.VOD, MediaSessionPolicy.kind(true, 100.0, live))
        assertNull(MediaSessionPolicy.seekTarget(Kind.LIVE, 5000, 100.0))
        assertNull(MediaSessionPolicy.seekTarget(Kind.OPENING, 5000, 100.0))
        assertEquals(119.0, MediaSessionPolicy.seekTarget(Kind.VOD, 200_000, 120.0)!!, 0.0)
        assertEquals(0.0, MediaSessionPolicy.seekTarget(Kind.VOD, -5000, 120.0)!!, 0.0)
        assertEquals(0.0, MediaSessionPolicy.seekTarget(Kind.VOD, 5000, 0.5)!!, 0.0)
        assertEquals(500.0, MediaSessionPolicy.seekTarget(Kind.VOD, 500_000, 0.0)!!, 0.0)
    }

    @Test fun playerInputPolicy() {
        for (url in listOf("http://h/a", "HTTPS://h/a", "rtmp://h/a", "rtsps://h/a")) {
            assertTrue(url, PlayerInputPolicy.isAllowedStreamUrl(url))
        }
        for (url in listOf(
            "file:///x", "content://x/y", "ftp://h/a", "javascript:alert(1)", "http://", "://h/a",
            "http://h/a\nb", "http://h/a\rb", "http://h/\u0000", "http://h/\u007f",
        )) {
            assertFalse(url, PlayerInputPolicy.isAllowedStreamUrl(url))
        }
        assertTrue(PlayerInputPolicy.isAllowedUserAgent(null))
        assertTrue(PlayerInputPolicy.isAllowedUserAgent("a".repeat(300)))
        assertFalse(PlayerInputPolicy.isAllowedUserAgent("a".repeat(301)))
        assertFalse(PlayerInputPolicy.isAllowedUserAgent("UA\r\nX-Evil: 1"))
        assertTrue(PlayerInputPolicy.isReadableProperty("time-pos"))
        assertFalse(PlayerInputPolicy.isReadableProperty("Pause"))
        assertFalse(PlayerInputPolicy.isReadableProperty("stream-open-filename"))
    }

    @Test fun playerSettings() {
        assertEquals(listOf(0.25, 1.5, 4.0), listOf(0.1, 1.5, 9.0).map(PlayerSettings::speed))
        assertEquals(listOf(0.0, 55.0, 100.0), listOf(-5.0, 55.0, 150.0).map(PlayerSettings::volume))
        assertEquals(listOf(0.3, 1.2, 3.0), listOf(0.0, 1.2, 9.0).map(PlayerSettings::subtitleScale))
        assertEquals(PlayerSettings.Resize("yes", 1.0), PlayerSettings.resize("fill"))
        assertEquals(PlayerSettings.Resize("no", 0.0), PlayerSettings.resize("stretch"))
        assertEquals(PlayerSettings.Resize("yes", 0.0), PlayerSettings.resize("zoom"))
        assertEquals(listOf("aid", "sid", "sid"), listOf("audio", "Audio", "sub").map(PlayerSettings::trackProperty))
        assertEquals(listOf("auto", "no", "3"), listOf(-1, 0, 3).map(PlayerSettings::trackValue))
    }

    @Test fun mpvLogPolicy() {
        assertEquals(404, MpvLogPolicy.httpErrorStatus("http: HTTP error 404 Not Found"))
        assertNull(MpvLogPolicy.httpErrorStatus("Server returned 403 Forbidden"))
        assertEquals(403, MpvLogPolicy.serverReturnedStatus("Server returned 403 Forbidden"))
        assertNull(MpvLogPolicy.serverReturnedStatus("HTTP error 404"))
        assertTrue(MpvLogPolicy.isOpenFailure("Failed to open http://h/a."))
        assertTrue(MpvLogPolicy.isOpenFailure("Failed to recognize file format."))
        assertFalse(MpvLogPolicy.isOpenFailure("failed to open"))
        assertTrue(MpvLogPolicy.isAudioTrouble("Audio device underrun detected."))
        assertFalse(MpvLogPolicy.isAudioTrouble("Audio: 2 ch"))
        assertEquals("hevc", MpvLogPolicy.decoderFailureCodec("Failed to initialize a decoder for codec 'hevc'."))
        assertNull(MpvLogPolicy.decoderFailureCodec("Using software decoding for codec 'hevc'."))
    }

    @Test fun logRepeatFilter() {
        val filter = LogRepeatFilter(windowMs = 2000)
        assertEquals("vd: drop 12 frames", filter.admit("vd", "drop 12 frames", 0))
        assertNull(filter.admit("vd", "drop 340 frames", 1000))
        assertEquals("ad: drop 1 frames", filter.admit("ad", "drop 1 frames", 1000))
        assertNull(filter.admit("vd", "drop 5 frames", 1999))
        assertEquals("vd: drop 7 frames (+2 identiques)", filter.admit("vd", "drop 7 frames", 2000))
        assertEquals("vd: drop 8 frames", filter.admit("vd", "drop 8 frames", 4000))
    }
}
