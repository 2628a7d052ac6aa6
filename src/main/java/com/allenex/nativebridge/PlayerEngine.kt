package com.allenex.nativebridge

import app.tauri.plugin.JSObject

/**
 * The fields every player error payload carries: `engine` and `code` always,
 * `httpStatus` and `detail` only when present.
 */
fun errorPayload(
    engine: String,
    code: String,
    httpStatus: Int? = null,
    detail: String? = null,
): JSObject =
    JSObject().apply {
        put("engine", engine)
        put("code", code)
        // A status of 0 is still sent; only null omits the field.
        if (httpStatus != null) put("httpStatus", httpStatus)
        // A blank detail is treated as absent.
        if (detail != null && detail.isNotBlank()) put("detail", detail)
    }
