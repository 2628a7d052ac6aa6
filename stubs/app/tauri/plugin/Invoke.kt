// Stand-in for the Tauri host's Invoke (app.tauri.plugin): one call from the page, with its
// JSON arguments, answered once by resolve or reject.
package app.tauri.plugin

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.concurrent.atomic.AtomicBoolean

class Invoke(
    private val args: JSObject,
    private val answer: (Answer) -> Unit,
) {
    /** The outcome handed back to the page: resolved with [data], or rejected with [message]. */
    data class Answer(val resolved: Boolean, val data: JSObject?, val message: String?)

    private val answered = AtomicBoolean(false)

    /**
     * The arguments as an instance of [cls]. Unknown fields are ignored, and a lateinit field
     * with no value stays unset.
     */
    fun <T> parseArgs(cls: Class<T>): T = MAPPER.readValue(args.toString(), cls)

    fun resolve() = resolve(JSObject())

    fun resolve(data: JSObject) = send(Answer(true, data, null))

    fun reject(message: String) = send(Answer(false, null, message))

    fun reject(message: String, exception: Exception) = reject(message)

    private fun send(outcome: Answer) {
        if (answered.compareAndSet(false, true)) answer(outcome)
    }

    private companion object {
        val MAPPER: ObjectMapper =
            ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
}
