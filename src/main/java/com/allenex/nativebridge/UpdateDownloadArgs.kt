/*
 * Tauri command arguments for an update download; size defaults to 0, while url, sha256 and
 * version must be supplied.
 */
package com.allenex.nativebridge

import app.tauri.annotation.InvokeArg

@InvokeArg
class UpdateDownloadArgs {
  lateinit var url: String
  lateinit var sha256: String

  var size: Long = 0
  lateinit var version: String
}
