package com.allenex.nativebridge

import android.app.Activity
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.SystemClock

/**
 * The system media session: publishes the playback state and duration, and forwards
 * the system's transport commands to [Commands].
 */
class PlayerMediaSession(
    private val activity: Activity,
    handler: Handler,
    private val commands: Commands,
) {
    /**
     * Created once per instance. After release it cannot be used again.
     */
    private val session = MediaSession(activity, "AlleNex")

    // The duration is static per item, so the metadata is rewritten only when it changes.
    private var lastDurationMs = -1L

    /**
     * The transport callbacks run on the given handler's thread, not necessarily the caller's.
     */
    init {
        session.setCallback(
            object : MediaSession.Callback() {
                override fun onFastForward() = commands.onStepCommand(true)

                override fun onPause() = commands.onPauseCommand()

                override fun onPlay() = commands.onPlayCommand()

                override fun onRewind() = commands.onStepCommand(false)

                override fun onSeekTo(position: Long) = commands.onSeekCommand(position)

                override fun onSkipToNext() = commands.onSkipCommand(true)

                override fun onSkipToPrevious() = commands.onSkipCommand(false)

                // Stop only pauses the player
                override fun onStop() = commands.onPauseCommand()
            },
            handler,
        )
    }

    /** Deactivates the session and drops it as the activity's media controller. */
    fun deactivate() {
        // A repeat call does nothing, so release after deactivate is harmless.
        if (!session.isActive) return
        session.isActive = false
        // Reset so the next update rewrites the metadata.
        lastDurationMs = -1L
        // Only withdraw the controller if it is still ours
        if (activity.mediaController?.sessionToken == session.sessionToken) {
            activity.setMediaController(null)
        }
    }

    fun release() {
        deactivate()
        // Deactivated first, so the activity is not left holding a controller for a released
        // session.
        session.release()
    }

    /** Publishes the state and activates the session. */
    fun update(
        kind: MediaSessionPolicy.Kind,
        paused: Boolean,
        buffering: Boolean,
        position: Double,
        speed: Double,
        duration: Double,
    ) {
        // The playback state is republished on every update. Only the metadata is skipped when
        // unchanged.
        session.setPlaybackState(
            PlaybackState
                .Builder()
                .setActions(MediaSessionPolicy.actions(kind))
                .setState(
                    MediaSessionPolicy.state(paused),
                    MediaSessionPolicy.positionMs(kind, position),
                    MediaSessionPolicy.speed(paused, buffering, speed),
                    // The system extrapolates the position forward from this instant
                    SystemClock.elapsedRealtime(),
                ).build(),
        )
        // Live and opening items publish 0, and so does a VOD item with an unknown duration.
        val durationMs = if (kind == MediaSessionPolicy.Kind.VOD) (duration * 1000).toLong() else 0L
        if (durationMs != lastDurationMs) {
            lastDurationMs = durationMs
            val metadata = MediaMetadata.Builder()
            // A 0 duration yields metadata with no duration key, rather than a zero-length item.
            if (durationMs > 0) {
                metadata.putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs)
            }
            session.setMetadata(metadata.build())
        }
        // The session is activated lazily on the first update, and only then does it become the
        // activity's media controller.
        if (!session.isActive) {
            session.isActive = true
            activity.setMediaController(session.controller)
        }
    }

    /**
     * Implementations are called on the session's handler thread.
     */
    interface Commands {
        fun onPauseCommand()

        fun onPlayCommand()

        fun onSeekCommand(position: Long)

        /** A +/- seek, by the amount [MediaSessionPolicy.SEEK_STEP_SECONDS] defines. */
        fun onStepCommand(forward: Boolean)

        fun onSkipCommand(next: Boolean)
    }
}
