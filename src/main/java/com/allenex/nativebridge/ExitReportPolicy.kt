package com.allenex.nativebridge

/**
 * Politique pure (sans dépendance Android) : quel exit du processus et quel
 * état de lecture méritent d'être rapportés en diagnostic.
 *
 * Les constantes `REASON_*` reprennent les valeurs entières de
 * `ApplicationExitInfo.getReason()`.
 */
object ExitReportPolicy {
    /**
     * The numbers 0 to 16 must match the integers that reasonName maps, one to one.
     */
    const val REASON_UNKNOWN = 0
    const val REASON_EXIT_SELF = 1
    const val REASON_SIGNALED = 2
    const val REASON_LOW_MEMORY = 3
    const val REASON_CRASH = 4
    const val REASON_CRASH_NATIVE = 5
    const val REASON_ANR = 6
    const val REASON_INITIALIZATION_FAILURE = 7
    const val REASON_PERMISSION_CHANGE = 8
    const val REASON_EXCESSIVE_RESOURCE_USAGE = 9
    const val REASON_USER_REQUESTED = 10
    const val REASON_USER_STOPPED = 11
    const val REASON_DEPENDENCY_DIED = 12
    const val REASON_OTHER = 13
    const val REASON_FREEZER = 14
    const val REASON_PACKAGE_STATE_CHANGE = 15
    const val REASON_PACKAGE_UPDATED = 16

    /** Âge maximal (3 jours) d'un exit encore rapporté. */
    const val MAX_AGE_MS = 3L * 24 * 60 * 60 * 1000

    /** Un exit survenu dans cette fenêtre après un arrêt demandé par l'app est attendu. */
    const val REQUESTED_EXIT_WINDOW_MS = 10000L

    /**
     * An importance from 1 up to this value counts as foreground in report; 0 never does.
     */
    const val IMPORTANCE_VISIBLE = 200

    const val MAX_DESCRIPTION_CHARS = 200

    /** Au-delà, le texte après le séparateur n'est pas pris pour une extension. */
    private const val MAX_EXTENSION_CHARS = 5

    data class Exit(
        val reason: Int,
        val status: Int,
        val importance: Int,
        val timestampMs: Long,
        val description: String?,
        val pssKb: Long,
        val rssKb: Long,
    )

    /** Dernier état connu du lecteur ; [sinceMs] est le moment où cet état a commencé. */
    data class PlayerState(
        val kind: String,
        val extension: String,
        val phase: String,
        val codec: String?,
        val hwdec: String?,
        val sinceMs: Long,
    )

    data class Report(
        val reason: String,
        val status: Int,
        val foreground: Boolean,
        val timestampMs: Long,
        val description: String?,
        val pssKb: Long,
        val rssKb: Long,
        val player: PlayerState?,
    )

    /** Le nom ASCII d'un entier `reason`. */
    fun reasonName(reason: Int): String = when (reason) {
        /**
         * Any value outside 0..16 falls back to "unknown", the same name as 0.
         */
        0 -> "unknown"; 1 -> "exit_self"; 2 -> "signaled"; 3 -> "low_memory"
        4 -> "crash"; 5 -> "crash_native"; 6 -> "anr"; 7 -> "initialization_failure"
        8 -> "permission_change"; 9 -> "excessive_resource_usage"; 10 -> "user_requested"
        11 -> "user_stopped"; 12 -> "dependency_died"; 13 -> "other"
        14 -> "freezer"; 15 -> "package_state_change"; 16 -> "package_updated"
        else -> "unknown"
    }

    // Jeton court et sûr : `null` si vide, "?" s'il contient autre chose que
    // `[A-Za-z0-9_.,-]`, sinon tronqué à [maxLength].
    fun safeToken(value: String?, maxLength: Int = 32): String? {
        val trimmed = value?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        // The whole trimmed text must match before truncation, so one bad character anywhere gives
        // "?". Callers treat "?" as a rejected token.
        return if (trimmed.matches(Regex("^[A-Za-z0-9_.,\\-]+$"))) trimmed.take(maxLength) else "?"
    }

    /**
     * Description de l'exit sur une seule ligne, masquée par
     * [StreamDiagnostics.redact] et tronquée ; `null` si vide.
     */
    fun cleanDescription(raw: String?): String? {
        // Runs of spaces, tabs and newlines become one space, so the description stays on one
        // line. Redaction sees the full text, and the length cap is applied afterwards.
        val collapsed = raw?.replace(Regex("\\s+"), " ")?.trim().orEmpty()
        if (collapsed.isEmpty()) return null
        return StreamDiagnostics.redact(collapsed).take(MAX_DESCRIPTION_CHARS)
    }

    /**
     * Découpe "genre · extension" en deux jetons passés par [safeToken].
     * Sans séparateur ou jeton invalide → "stream" et "?".
     */
    fun kindAndExtension(described: String): Pair<String, String> {
        // For example, "video · mkv" gives ("video", "mkv"), and "video" with no separator gives
        // ("stream", "?").
        if (" · " !in described) return "stream" to "?"
        val raw = described.substringBefore(" · ", described)
        val kind = safeToken(raw).takeUnless { it == "?" } ?: "stream"
        // Only the first separator splits. "a · b · c" leaves "b · c", which fails safeToken and
        // gives "?".
        val rawExt = described.substringAfter(" · ", described)
        // The length is measured before trimming, so an extension such as "subrip" (6 characters)
        // becomes "?".
        val extension = safeToken(rawExt).takeUnless { it == "?" || rawExt.length > MAX_EXTENSION_CHARS } ?: "?"
        return kind to extension
    }

    /**
     * Le rapport à produire pour [exit], ou `null` si l'exit n'est pas plus
     * récent que [lastExitMs], est trop vieux, suit de près un arrêt demandé
     * ([requestedExitMs]), vient d'une suppression de tâche ou n'est pas anormal.
     *
     * [playerState] n'est gardé que si l'exit est postérieur au début de cet état.
     */
    fun report(
        exit: Exit?,
        playerState: PlayerState?,
        lastExitMs: Long,
        nowMs: Long,
        requestedExitMs: Long = 0L,
    ): Report? {
        if (exit == null) return null
        // An exit with a timestamp equal to lastExitMs was already seen, so it is also dropped.
        if (exit.timestampMs <= lastExitMs) return null
        // Both ends of the window are inclusive. With a request at 1000, exits from 1000 to 11000
        // are skipped, while an exit before 1000 is still checked. A value of 0 means no request.
        if (requestedExitMs > 0L && requestedExitMs <= exit.timestampMs &&
            exit.timestampMs <= requestedExitMs + REQUESTED_EXIT_WINDOW_MS
        ) return null
        // A timestamp in the future is rejected. An exit older than 259,200,000 ms (3 days) is
        // also rejected.
        if (exit.timestampMs > nowMs || nowMs - exit.timestampMs > MAX_AGE_MS) return null

        // Retrait de la tâche depuis la liste des tâches récentes : pas un problème.
        if (
            exit.reason == REASON_OTHER &&
            exit.description?.trim()?.contains("remove task", ignoreCase = true) == true
        ) return null

        // A state that began after the exit belongs to a later session, so it is not attached.
        val state = playerState?.takeIf { it.sinceMs <= exit.timestampMs }
        val fg = exit.importance in 1..IMPORTANCE_VISIBLE
        // Reasons outside both sets, such as exit_self or user_requested, are never reported.
        val actionable = exit.reason in ALWAYS_ABNORMAL ||
            (exit.reason in ABNORMAL_IN_USE && (fg || state != null))
        if (!actionable) return null

        return Report(
            reason = reasonName(exit.reason),
            status = exit.status,
            foreground = fg,
            timestampMs = exit.timestampMs,
            description = cleanDescription(exit.description),
            pssKb = exit.pssKb,
            rssKb = exit.rssKb,
            player = state,
        )
    }

    private val ALWAYS_ABNORMAL = setOf(
        REASON_CRASH,
        REASON_CRASH_NATIVE,
        REASON_ANR,
        REASON_INITIALIZATION_FAILURE,
        REASON_EXCESSIVE_RESOURCE_USAGE,
    )

    private val ABNORMAL_IN_USE = setOf(
        REASON_UNKNOWN,
        REASON_SIGNALED,
        REASON_LOW_MEMORY,
        REASON_DEPENDENCY_DIED,
        REASON_OTHER,
    )
}
