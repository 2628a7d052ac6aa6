package com.allenex.nativebridge

import android.content.Context
import com.allenex.nativebridge.example.ExampleHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureStoreTest {
    @Test
    fun setGetAndDeleteKeepValuesApartAndNeverInPlainText() {
        val host = ExampleHost {}
        fun get(key: String) = host.call("secureGet", json("""{"key":"$key"}""")).data!!.get("value")
        assertTrue(host.call("secureSet", json("""{"key":"token","value":"s3cret-token"}""")).resolved)
        assertTrue(host.call("secureSet", json("""{"key":"pin","value":"4321"}""")).resolved)
        assertEquals("s3cret-token", get("token"))
        assertEquals("4321", get("pin"))
        val stored = host.activity.getSharedPreferences("nyx_secure_store", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(stored.contains("s3cret") || stored.contains("4321"))

        assertTrue(host.call("secureDelete", json("""{"key":"token"}""")).resolved)
        assertEquals(JSONObject.NULL, get("token"))
        assertEquals("4321", get("pin"))
        assertEquals(JSONObject.NULL, get("never-set"))
        assertFalse(host.call("secureSet", json("""{"value":"v"}""")).resolved)
    }
}
