package com.allenex.nativebridge

import app.tauri.annotation.InvokeArg

@InvokeArg
class PausedArgs {
    var paused: Boolean = false
}
