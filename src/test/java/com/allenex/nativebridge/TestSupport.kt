package com.allenex.nativebridge

import app.tauri.plugin.JSObject
import com.allenex.nativebridge.example.ExampleHost
import com.sun.net.httpserver.HttpServer
import dev.jdtech.mpv.MPVLib
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** An HTTP server on this machine's loopback, answering each path with a status and a body. */
class LocalServer(private val routes: Map<String, Pair<Int, ByteArray>>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val (status, body) = routes[exchange.requestURI.path] ?: (404 to ByteArray(0))
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

fun json(text: String) = JSObject(text)

/** Waits, for up to 10 s, until the update clean-up thread that load() starts has deleted [file]. */
fun awaitDeleted(file: File) = repeat(2_000) { if (file.exists()) Thread.sleep(5) }

/** The payloads of the events named [name], in order. */
fun ExampleHost.eventsNamed(name: String) = events.filter { it.first == name }.map { it.second }

/** The values of the `property` events for [property]. */
fun ExampleHost.propertyValues(property: String) =
    eventsNamed("property").filter { it.getString("name") == property }.map { it.opt("data") }

/** A private field's value, for what the host can't reach otherwise. */
fun fieldOf(owner: Any, name: String): Any? =
    owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

/** The plug-in's engine, as it created it on the first play. */
fun ExampleHost.engine(): MpvEngine = fieldOf(plugin, "engine") as MpvEngine

/** The libmpv stand-in the engine drives. */
fun ExampleHost.mpv(): MPVLib = fieldOf(engine(), "mpv") as MPVLib
