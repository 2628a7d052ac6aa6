// Stand-in for the Tauri host's Plugin base class (app.tauri.plugin): the lifecycle calls the
// host forwards, and trigger, which hands an event to the page through the host's listener.
package app.tauri.plugin

import android.app.Activity
import android.webkit.WebView

abstract class Plugin(private val activity: Activity) {
    /** Set by the host: delivers a triggered event and its payload to the page. */
    var eventListener: ((event: String, payload: JSObject) -> Unit)? = null

    open fun load(webView: WebView) {}

    open fun onResume() {}

    open fun onStop() {}

    open fun onDestroy() {}

    fun trigger(event: String, payload: JSObject) {
        eventListener?.invoke(event, payload)
    }
}
