package callbacks

import app.tauri.plugin.JSObject

/** Hands an event and its payload on to the web UI. */
fun interface EventEmitter {
    fun send(event: String, payload: JSObject)
}
