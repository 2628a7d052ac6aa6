package com.allenex.nativebridge

import com.allenex.nativebridge.example.ExampleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    @Test
    fun playLogsTheKindAndExtensionButNeverTheAddress() {
        val host = ExampleHost {}
        host.call("play", json("""{"url":"http://user:pass@127.0.0.1:9/movie/user/pass/42.mkv"}"""))
        host.waitFor(1000)
        val lines = ShadowLog.getLogsForTag("AlleNexDiag").map { it.msg }
        assertTrue(lines.any { "play video · mkv" in it })
        assertTrue(lines.any { "Failed to open" in it })
        assertFalse(lines.any { "127.0.0.1" in it || "user:pass" in it || "/movie/" in it })
    }

    @Test
    fun describeUrlKeepsOnlyTheKindAndASafeExtension() {
        assertEquals("video · mkv", StreamDiagnostics.describeUrl("http://h:1/movie/u/p/42.MKV?token=x#t"))
        assertEquals("video · mp4", StreamDiagnostics.describeUrl("https://h/series/u/p/7.mp4"))
        assertEquals("live · ts", StreamDiagnostics.describeUrl("http://h/live/u/p/7.ts"))
        assertEquals("live · ?", StreamDiagnostics.describeUrl("rtmp://h.example"))
        assertEquals("live · ?", StreamDiagnostics.describeUrl("http://h.example/stream?name=a.mkv"))
        assertEquals("live · ?", StreamDiagnostics.describeUrl("http://h/x/clip.webm-hd"))
    }

    @Test
    fun redactMasksUrlsAndIpAddressesOnly() {
        assertEquals(
            "open [redacted] failed (code 5)",
            StreamDiagnostics.redact("open https://u:p@cdn.example/a.m3u8?k=1 failed (code 5)"),
        )
        assertEquals("from [redacted] and [redacted].", StreamDiagnostics.redact("from 192.168.1.20:8080 and 2001:db8::7."))
        assertEquals("at 00:01:02, v1.2", StreamDiagnostics.redact("at 00:01:02, v1.2"))
    }
}
