/*
 * Holds the resize mode string that a Tauri invoke call from the webview supplies as its argument.
 */
package com.allenex.nativebridge

import app.tauri.annotation.InvokeArg

@InvokeArg
class ResizeArgs {
    lateinit var mode: String
}
