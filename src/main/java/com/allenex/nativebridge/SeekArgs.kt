package com.allenex.nativebridge

import app.tauri.annotation.InvokeArg

@InvokeArg
class SeekArgs {
    var position: Double = 0.0

    /** True to move by [position] seconds from the current one. */
    var relative: Boolean = false
}
