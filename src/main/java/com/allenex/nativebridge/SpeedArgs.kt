package com.allenex.nativebridge

import app.tauri.annotation.InvokeArg

@InvokeArg
class SpeedArgs {
    var speed: Double = 1.0
}
