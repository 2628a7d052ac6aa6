package com.allenex.nativebridge

/**
 * Anti-spam : une même ligne répétée dans la fenêtre `windowMs` n'est
 * écrite qu'une fois. Les chiffres sont remplacés par "#" pour former la
 * clé, afin que des lignes qui ne diffèrent que par leurs nombres comptent
 * comme identiques. À la prochaine écriture, le nombre de répétitions
 * supprimées est ajouté à la ligne.
 */
internal class LogRepeatFilter(
    private val windowMs: Long = 2000,
    private val maxKeys: Int = 200,
) {
    private class Seen(val lastLoggedAt: Long, var suppressed: Int = 0)

    private val seen = HashMap<String, Seen>()

    /** La ligne à écrire, ou `null` si elle est supprimée comme répétition. */
    fun admit(prefix: String, line: String, now: Long): String? {
        /**
         * Digits become "#", so "drop 12 frames" and "drop 340 frames" share a key. The prefix
         * keeps keys apart.
         */
        val key = "$prefix|${DIGITS.replace(line, "#")}"
        val previous = seen[key]
        /**
         * The window counts from the last written line, so a steady repeat is written once every
         * windowMs.
         */
        if (previous != null && now - previous.lastLoggedAt < windowMs) {
            previous.suppressed++
            return null
        }
        val marker = if (previous != null && previous.suppressed > 0) " (+${previous.suppressed} identiques)" else ""
        /**
         * Once the map goes past maxKeys, every key is forgotten, along with its pending count.
         */
        if (seen.size > maxKeys) seen.clear()
        seen[key] = Seen(now)
        return "$prefix: $line$marker"
    }

    private companion object {
        val DIGITS = Regex("\\d+")
    }
}
