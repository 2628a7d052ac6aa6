/*
 * Tauri command arguments carrying a single required url string.
 */
package com.allenex.nativebridge

import app.tauri.annotation.InvokeArg

@InvokeArg
class UpdateManifestArgs {
  lateinit var url: String
}
