package com.allenex.nativebridge

import app.tauri.annotation.InvokeArg

@InvokeArg
class SecureSetArgs {
    /**
     * Required. A lateinit read before the invoke parsing sets it throws.
     */
    lateinit var key: String
    lateinit var value: String
}
