package com.allenex.nativebridge

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

/**
 * Lit l'historique des exits [ApplicationExitInfo] de notre processus et
 * n'en rapporte un que si [ExitReportPolicy.report] le juge utile.
 *
 * Sous Android 11 (API 30), l'API n'existe pas : rien n'est rapporté.
 */
internal class ExitReports(private val context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Valeurs de la session précédente, lues une seule fois par [snapshotPreviousSession].
    @Volatile private var previousPlayer: ExitReportPolicy.PlayerState? = null
    @Volatile private var previousExitRequestedMs = 0L
    @Volatile private var snapshotTaken = false

    /** Marque un arrêt demandé par l'app : l'exit qui suit est attendu au prochain démarrage. */
    fun noteExitRequested(nowMs: Long) {
        // Écriture synchrone.
        prefs.edit().putLong(KEY_EXIT_REQUESTED, nowMs).commit()
    }

    /**
     * Mémorise l'état du lecteur et l'arrêt demandé de la session précédente,
     * puis les efface du stockage. Sans effet après le premier appel.
     */
    fun snapshotPreviousSession() {
        if (snapshotTaken) return
        snapshotTaken = true
        // The previous session's marks are read before they are cleared. Otherwise a later exit
        // could be matched with stale state.
        previousPlayer = PlayerMark.read(prefs)
        previousExitRequestedMs = prefs.getLong(KEY_EXIT_REQUESTED, 0L)
        PlayerMark.clear(prefs)
        if (previousExitRequestedMs > 0L) {
            prefs.edit().remove(KEY_EXIT_REQUESTED).apply()
        }
    }

    /** Le rapport du dernier exit, ou `null` si rien ne mérite d'être rapporté. */
    fun takeLastReport(): ExitReportPolicy.Report? {
        // The player state is consumed before the API check, so it is dropped even on versions
        // before API 30.
        snapshotPreviousSession()
        val player = previousPlayer
        previousPlayer = null // consommé : ne ressert pas aux appels suivants

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null

        val exit = try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return null
            // A pid of 0 asks for every process of the package, up to 8 records. The filter keeps
            // only the main process.
            val reasons = am.getHistoricalProcessExitReasons(context.packageName, 0, HISTORY_DEPTH)
            reasons.firstOrNull { it.processName == context.packageName }?.let {
                ExitReportPolicy.Exit(it.reason, it.status, it.importance, it.timestamp, it.description, it.pss, it.rss)
            }
        } catch (e: Exception) {
            // Only the exception class name is logged.
            Log.w("AlleNexDiag", "exit reasons unavailable: ${e.javaClass.simpleName}")
            null
        } ?: return null

        // The newest timestamp is stored even when the policy ends up reporting nothing, so the
        // same exit is not examined again. The policy receives the value read before this update.
        val lastExitMs = prefs.getLong(KEY_LAST_EXIT, 0L)
        if (exit.timestampMs > lastExitMs) {
            prefs.edit().putLong(KEY_LAST_EXIT, exit.timestampMs).apply()
        }

        return ExitReportPolicy.report(
            exit = exit, playerState = player,
            lastExitMs = lastExitMs, nowMs = System.currentTimeMillis(),
            requestedExitMs = previousExitRequestedMs,
        )
    }

    companion object {
        private const val HISTORY_DEPTH = 8
        private const val KEY_EXIT_REQUESTED = "exit_requested_ms"
        private const val KEY_LAST_EXIT = "last_exit_ms"
        const val PREFS = "nyx_exit_reports"
    }
}
