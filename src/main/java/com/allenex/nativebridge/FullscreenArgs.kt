package com.allenex.nativebridge

import app.tauri.annotation.InvokeArg

@InvokeArg
class FullscreenArgs {
    var enabled: Boolean = false
}
