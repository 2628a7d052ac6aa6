package com.allenex.nativebridge

import app.tauri.annotation.InvokeArg

@InvokeArg
class ScaleArgs {
    var scale: Double = 1.0
}
