package com.allenex.nativebridge

import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.allenex.nativebridge.example.ExampleHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    @Test
    fun loadOnAPhoneLocksPortraitTurnsZoomOffAndCleansUpdates() {
        val stale = File(RuntimeEnvironment.getApplication().cacheDir, "updates/app-update.apk")
        stale.parentFile!!.mkdirs()
        stale.writeText("old")
        val host = ExampleHost {}
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.requestedOrientation)
        assertFalse(host.webView.settings.supportZoom())
        assertFalse(host.webView.settings.builtInZoomControls)
        awaitDeleted(stale)
        assertFalse(stale.exists())

        host.call("setFullscreen", json("""{"enabled":true}"""))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.requestedOrientation)
        host.call("setFullscreen", json("""{"enabled":false}"""))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.requestedOrientation)
        assertEquals(listOf<Any?>(true, false), host.propertyValues("fullscreen"))
    }

    @Test
    @Config(qualifiers = "television")
    fun aTvIsFreeToRotateAndHoldsRemoteFocus() {
        val host = ExampleHost {}
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.requestedOrientation)
        assertTrue(host.webView.isFocusableInTouchMode && host.webView.settings.useWideViewPort)
        assertEquals(true, host.call("deviceInfo").data!!.getBoolean("isTv"))
    }

    @Test
    @Config(qualifiers = "sw720dp")
    fun aTabletIsFreeToRotate() {
        val host = ExampleHost {}
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.requestedOrientation)
        val info = host.call("deviceInfo").data!!
        assertEquals(720, info.getInt("smallestWidthDp"))
        assertFalse(info.getBoolean("isTv"))
        assertTrue(info.getBoolean("hasTouchscreen"))
    }

    @Test
    fun networkStatusFollowsTheActiveNetwork() {
        val host = ExampleHost {}
        val manager = host.activity.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)
        assertEquals("""{"connected":true,"metered":false,"type":"wifi"}""", host.call("networkStatus").data.toString())

        shadowOf(manager).setActiveNetworkInfo(null)
        assertEquals("""{"connected":false,"metered":false,"type":"none"}""", host.call("networkStatus").data.toString())
    }

    @Test
    fun devicePolicyRules() {
        assertTrue(DevicePolicy.locksPortrait(599, television = false))
        assertFalse(DevicePolicy.locksPortrait(600, television = false))
        assertFalse(DevicePolicy.locksPortrait(320, television = true))
        fun type(wifi: Boolean, cellular: Boolean, ethernet: Boolean) =
            DevicePolicy.networkStatus(DevicePolicy.Capabilities(true, false, wifi, cellular, ethernet)).type
        assertEquals("cellular", type(wifi = false, cellular = true, ethernet = false))
        assertEquals("ethernet", type(wifi = false, cellular = false, ethernet = true))
        assertEquals("other", type(wifi = false, cellular = false, ethernet = false))
        val metered = DevicePolicy.networkStatus(DevicePolicy.Capabilities(false, false, false, true, false))
        assertEquals(DevicePolicy.NetworkStatus(connected = false, metered = true, type = "cellular"), metered)
    }
}
