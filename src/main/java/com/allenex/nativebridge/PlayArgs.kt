package com.allenex.nativebridge

import app.tauri.annotation.InvokeArg

@InvokeArg
class PlayArgs {
    /**
     * Required. A lateinit read before the invoke parsing sets it throws.
     */
    lateinit var url: String
    var start: Double = 0.0

    /** Optional User-Agent for the stream; null when none is given. */
    var userAgent: String? = null
}
