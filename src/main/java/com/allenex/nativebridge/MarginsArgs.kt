package com.allenex.nativebridge

import app.tauri.annotation.InvokeArg

@InvokeArg
class MarginsArgs {
    var left: Double = 0.0
    var right: Double = 0.0
    var top: Double = 0.0
    var bottom: Double = 0.0
}
