package com.allenex.nativebridge

import app.tauri.annotation.InvokeArg

@InvokeArg
class MutedArgs {
    var muted: Boolean = false
}
