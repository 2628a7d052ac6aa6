/*
 * Tauri command arguments for a track: an integer id defaulting to 0, plus a required type string.
 */
package com.allenex.nativebridge

import app.tauri.annotation.InvokeArg

@InvokeArg
class TrackArgs {
  var id: Int = 0
  lateinit var type: String
}
