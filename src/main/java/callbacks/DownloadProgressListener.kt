package callbacks

import app.tauri.plugin.JSObject

/** Hands an event and its payload on to the web UI. */
fun interface DownloadProgressListener {
    fun send(event: String, payload: JSObject)
}
