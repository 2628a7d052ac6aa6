package com.allenex.nativebridge

import app.tauri.annotation.InvokeArg

@InvokeArg
class VolumeArgs {
    var volume: Double = 100.0
}
