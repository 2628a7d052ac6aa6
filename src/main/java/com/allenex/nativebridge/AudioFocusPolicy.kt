package com.allenex.nativebridge

/**
 * Pure (Android-free) audio focus decisions: when playback pauses for another app or a call,
 * and when it comes back by itself.
 *
 * Only what a focus loss or a delayed grant paused is resumed, and only within
 * [RESUME_WINDOW_MS]. Times are the caller's monotonic clock (elapsedRealtime).
 */
class AudioFocusPolicy {

    /** What the engine does after a decision. */
    enum class Action { NONE, PAUSE, RESUME, RELOAD_LIVE }

    /** The system's answer to a focus request. */
    enum class Outcome { GRANTED, DELAYED, FAILED }

    /**
     * True while a pause made by a focus loss or a delayed grant waits for the gain. It is not
     * cleared when [RESUME_WINDOW_MS] passes; [onGain] checks the age.
     */
    var resumePending: Boolean = false
        private set

    private var pendingSinceMs = 0L

    /** The user's pause or stop, or the app going to the background: nothing resumes by itself. */
    fun reset() {
        resumePending = false
    }

    /**
     * Playback was asked for. Granted focus plays; a delayed grant opens paused until the gain;
     * a refusal stays paused with nothing to resume.
     */
    fun onPlayRequested(outcome: Outcome, nowMs: Long): Action = when (outcome) {
        Outcome.GRANTED -> {
            resumePending = false
            Action.NONE
        }
        Outcome.DELAYED -> {
            markPending(nowMs)
            Action.PAUSE
        }
        Outcome.FAILED -> {
            resumePending = false
            Action.PAUSE
        }
    }

    /**
     * Focus was lost. Playing, a transient loss pauses until the gain and a permanent one just
     * pauses. Not playing, nothing changes, except that a permanent loss drops a pending resume.
     */
    fun onLoss(transient: Boolean, playing: Boolean, nowMs: Long): Action {
        if (!playing) {
            if (!transient) resumePending = false
            return Action.NONE
        }
        if (transient) markPending(nowMs) else resumePending = false
        return Action.PAUSE
    }

    /**
     * Focus came back. A pending resume no older than [RESUME_WINDOW_MS] resumes, or reloads a
     * live item at its live edge; anything else does nothing. The pending resume is used up.
     */
    fun onGain(live: Boolean, nowMs: Long): Action {
        if (!resumePending) return Action.NONE
        resumePending = false
        if (nowMs - pendingSinceMs > RESUME_WINDOW_MS) return Action.NONE
        return if (live) Action.RELOAD_LIVE else Action.RESUME
    }

    private fun markPending(nowMs: Long) {
        resumePending = true
        pendingSinceMs = nowMs
    }

    companion object {
        /** A pause older than this (10 minutes) at the gain is not resumed by itself. */
        const val RESUME_WINDOW_MS = 10L * 60 * 1000
    }
}
