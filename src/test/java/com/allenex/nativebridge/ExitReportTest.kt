package com.allenex.nativebridge

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import com.allenex.nativebridge.example.ExampleHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class ExitReportTest {
    private fun recordExit(host: ExampleHost, reason: Int, description: String? = null) {
        val manager = host.activity.getSystemService(ActivityManager::class.java)
        shadowOf(manager).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(host.activity.packageName)
                .setReason(reason)
                .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                .setTimestamp(System.currentTimeMillis())
                .setDescription(description)
                .build(),
        )
    }

    private fun report(host: ExampleHost) = host.call("lastExitReport").data!!.get("report")

    @Test
    fun aCrashDuringPlaybackIsReportedOnceWithThePlayersState() {
        LocalServer(mapOf("/movie/u/p/42.mkv" to (200 to ByteArray(16)))).use { server ->
            val first = ExampleHost {}
            assertEquals(JSONObject.NULL, report(first))
            first.call("play", json("""{"url":"${server.base}/movie/u/p/42.mkv"}"""))
            Thread.sleep(2)
            recordExit(first, ApplicationExitInfo.REASON_CRASH, "died at ${server.base}/movie/u/p/42.mkv")

            val next = ExampleHost {}
            val report = report(next) as JSONObject
            assertEquals("crash", report.getString("reason"))
            assertEquals("died at [redacted]", report.getString("description"))
            val player = report.getJSONObject("player")
            assertEquals(listOf("video", "mkv", "playing"), listOf("kind", "extension", "phase").map(player::getString))
            assertEquals(JSONObject.NULL, report(next))
        }
    }

    @Test
    fun anExitTheAppAskedForIsNotReported() {
        val first = ExampleHost {}
        first.call("noteExitRequested")
        recordExit(first, ApplicationExitInfo.REASON_SIGNALED)
        assertEquals(JSONObject.NULL, report(ExampleHost {}))
    }

    @Test
    fun policyRules() {
        val now = 10_000_000L
        val crash = ExitReportPolicy.Exit(ExitReportPolicy.REASON_CRASH, 0, 0, now - 1000, null, 0, 0)
        val state = ExitReportPolicy.PlayerState("live", "ts", "opening", null, null, now - 5000)
        fun report(exit: ExitReportPolicy.Exit, last: Long = 0L, requested: Long = 0L, player: ExitReportPolicy.PlayerState? = null) =
            ExitReportPolicy.report(exit, player, last, now, requested)
        assertEquals("crash", report(crash)!!.reason)
        assertNull(report(crash, last = crash.timestampMs))
        assertNull(report(crash, requested = crash.timestampMs - ExitReportPolicy.REQUESTED_EXIT_WINDOW_MS))
        assertEquals("crash", report(crash, requested = crash.timestampMs + 1)!!.reason)
        assertNull(report(crash.copy(timestampMs = now + 1)))
        assertNull(report(crash.copy(timestampMs = now - ExitReportPolicy.MAX_AGE_MS - 1)))
        assertNull(report(crash.copy(reason = ExitReportPolicy.REASON_OTHER, importance = 100, description = " Remove Task ")))
        assertNull(report(crash.copy(reason = ExitReportPolicy.REASON_USER_REQUESTED, importance = 100)))
        // A low-memory kill counts only while in use: in the foreground or with the player open.
        val lowMemory = crash.copy(reason = ExitReportPolicy.REASON_LOW_MEMORY, importance = 400)
        assertNull(report(lowMemory))
        assertEquals(state, report(lowMemory, player = state)!!.player)
        assertNull(report(lowMemory, player = state.copy(sinceMs = now)))

        assertEquals("video" to "mkv", ExitReportPolicy.kindAndExtension("video · mkv"))
        assertEquals("stream" to "?", ExitReportPolicy.kindAndExtension("video"))
        assertEquals("video" to "?", ExitReportPolicy.kindAndExtension("video · subrip"))
        assertEquals("?", ExitReportPolicy.safeToken("a b"))
        assertNull(ExitReportPolicy.safeToken("  "))
    }
}
