/*
 * Tracks live playback progress and decides when a stream needs a soft or hard recovery. The
 * caller polls checkAction with the current time, the player position or video-frame clock, and
 * status flags, and each call updates the timestamps shared across calls. Buffering is retried
 * after a fixed wait, while stalls and player errors use a growing backoff. emit records each
 * action, counts the attempt and restarts the progress clock, and hard actions are kept apart by a
 * cooldown. Sustained healthy progress clears the attempt count; reset clears all history, while
 * suspend keeps it.
 */
package com.lorlatra.app;

final class LiveRecoveryPolicy {
    enum Action { NONE, SOFT, HARD }
    enum Reason {
        BUFFERING, DECODER_ERROR, PLAYER_ERROR, VIDEO_STALL, POSITION_STALL
    }
    static final long INITIAL_BUFFER_MS = 20000L;
    static final long REBUFFER_MS = 12000L;
    static final long STALL_MS = 20000L;
    static final long HARD_COOLDOWN_MS = 60000L;
    static final long HEALTHY_PROGRESS_GAP_MS = 3000L;
    static final long STABLE_MS = 10000L;

    /**
     * Every timestamp uses -1 for unset and shares the clock of the now values passed in.
     */
    long progressAt = -1L, lastPosition = -1L, retryAt = -1L, stableSince = -1L,
            lastHardAt = -1L, bufferingAt = -1L, healthyProgressAt = -1L;
    /**
     * Actions emitted since the last reset or stable interval; it picks the backoff step and
     * decides when recovery escalates to HARD.
     */
    int attempts;
    boolean modeKnown, videoMode, waitingForBuffer, establishedPlayback, bufferingRetried;
    Reason lastActionReason;
    long lastActionElapsedMs;

    void reset() {
        attempts = 0;
        lastHardAt = -1L;
        establishedPlayback = false;
        bufferingRetried = false;
        suspend();
    }

    /** Returns true when a recovery action should be performed. */
    boolean check(long now, long position, boolean active, boolean playerError) {
        // Uses position progress with no decoder error, and reports only whether any action is
        // due.
        return checkAction(now, position, false, -1L, active, playerError, false) != Action.NONE;
    }

    Action checkAction(long now, long position, boolean videoMedia, long videoFrameClock,
            boolean active, boolean playerError, boolean decoderError) {
        // Without buffering or health signals, any active, error-free call counts as healthy
        // playback.
        return checkAction(now, position, videoMedia, videoFrameClock, active, playerError, decoderError,
                false, !playerError, active && !playerError);
    }

    /**
     * Decides whether the stream needs a soft or hard recovery. Video mode uses the
     * given video-frame clock as progress; otherwise the player position is used.
     */
    Action checkAction(long now, long position, boolean videoMedia, long videoFrameClock,
            boolean active, boolean playerError, boolean decoderError, boolean buffering,
            boolean healthyProof, boolean playing) {
        if (!active) { suspend(); return Action.NONE; }
        long progress = videoMedia ? videoFrameClock : position;
        // Switching between frame-clock and position progress makes lastPosition meaningless, so
        // progress tracking restarts from now.
        if (!modeKnown || this.videoMode != videoMedia) {
            modeKnown = true;
            this.videoMode = videoMedia;
            lastPosition = -1;
            progressAt = now;
            clearHealthy();
        }
        if (progressAt < 0) progressAt = now;
        boolean healthy = healthyProof && playing && !buffering && !playerError;
        if (!healthy) clearHealthy();
        // Any change counts as progress and resets the stall clock, but only a forward move while
        // healthy builds stability; a backward jump clears the healthy interval.
        boolean advanced = !playerError && progress >= 0 && progress != lastPosition;
        if (advanced) {
            if (lastPosition >= 0 && progress > lastPosition) {
                if (healthy) {
                    establishedPlayback = true;
                    // A gap in healthy progress starts a new stable interval.
                    if (healthyProgressAt < 0 || now - healthyProgressAt > HEALTHY_PROGRESS_GAP_MS) {
                        stableSince = now;
                    }
                    healthyProgressAt = now;
                    // Example: healthy progress reported every 2 s from 0 to 10000 keeps
                    // stableSince at 0, so at 10000 the attempts and buffering-retry flag are
                    // cleared.
                    if (now - stableSince >= STABLE_MS) {
                        attempts = 0;
                        bufferingRetried = false;
                    }
                    // A pending stall retry is cancelled by real progress, but a pending buffering
                    // retry is kept.
                    if (!waitingForBuffer) retryAt = -1;
                }
            } else {
                clearHealthy();
            }
            lastPosition = progress;
            progressAt = now;
        } else if (healthyProgressAt >= 0 && now - healthyProgressAt > HEALTHY_PROGRESS_GAP_MS) {
            clearHealthy();
        }
        // Any positive healthy progress marks playback as established, which shortens later
        // buffering waits to REBUFFER_MS.
        if (healthy && progress > 0) {
            establishedPlayback = true;
        }
        if (buffering) {
            if (bufferingAt < 0) bufferingAt = now;
        } else {
            bufferingAt = -1;
        }
        if (buffering && !playerError) {
            // Once any action has been taken or one buffering retry has been made, further
            // buffering recovery is hard.
            boolean hardBufferRetry = attempts > 0 || bufferingRetried;
            long bufferWait = establishedPlayback || attempts > 0 ? REBUFFER_MS : INITIAL_BUFFER_MS;
            // Example: buffering from 5000 before playback is established gives retryAt 25000;
            // once established it gives 17000.
            retryAt = bufferingAt + bufferWait;
            waitingForBuffer = true;
            // A hard retry is also held until 60 s after the previous hard action.
            if (hardBufferRetry && lastHardAt >= 0) retryAt = Math.max(retryAt, lastHardAt + HARD_COOLDOWN_MS);
            if (now < retryAt) return Action.NONE;
            bufferingRetried = true;
            return emit(now, progress, hardBufferRetry ? Action.HARD : Action.SOFT,
                    Reason.BUFFERING, now - bufferingAt);
        }
        if (waitingForBuffer) {
            retryAt = -1;
            waitingForBuffer = false;
        }
        // Stall recovery stays soft for attempts 0 and 1 unless there is a decoder error or an
        // earlier buffering retry.
        boolean hardRecovery = decoderError || attempts >= 2 || bufferingRetried;
        // A retry is scheduled only once per stall; retryAt then holds until emit or healthy
        // progress clears it.
        if (retryAt < 0 && (playerError || now - progressAt >= STALL_MS)) {
            // Backoff grows with attempts: 2 s, 5 s, 10 s, then 30 s for three or more. Example:
            // attempts 1 and a stall noticed at 40000 give retryAt 45000.
            long backoff = new long[]{2000L, 5000L, 10000L, 30000L}[Math.min(attempts, 3)];
            retryAt = now + backoff;
            if (hardRecovery && lastHardAt >= 0) retryAt = Math.max(retryAt, lastHardAt + HARD_COOLDOWN_MS);
        }
        if (retryAt >= 0 && now >= retryAt) {
            if (hardRecovery && lastHardAt >= 0 && now < lastHardAt + HARD_COOLDOWN_MS) {
                // Never repeat a hard recovery inside the cooldown.
                retryAt = lastHardAt + HARD_COOLDOWN_MS;
                return Action.NONE;
            }
            Reason reason = decoderError ? Reason.DECODER_ERROR
                    : (playerError ? Reason.PLAYER_ERROR
                    : (videoMedia ? Reason.VIDEO_STALL : Reason.POSITION_STALL));
            return emit(now, progress, hardRecovery ? Action.HARD : Action.SOFT,
                    reason, now - progressAt);
        }
        return Action.NONE;
    }

    private Action emit(long now, long progress, Action action, Reason reason, long stalledMs) {
        attempts++;
        retryAt = -1;
        waitingForBuffer = false;
        progressAt = now;
        lastPosition = progress;
        clearHealthy();
        // Ongoing buffering is timed again from this action, so the next buffering retry waits a
        // full interval.
        if (bufferingAt >= 0) bufferingAt = now;
        lastActionReason = reason;
        lastActionElapsedMs = Math.max(0, stalledMs);
        if (action == Action.HARD) lastHardAt = now;
        return action;
    }

    private void clearHealthy() {
        healthyProgressAt = -1;
        stableSince = -1;
    }

    /**
     * Clears per-stream tracking but keeps attempts, lastHardAt, establishedPlayback and
     * bufferingRetried, so escalation and cooldown persist across inactive periods.
     */
    void suspend() {
        clearHealthy();
        bufferingAt = -1;
        retryAt = -1;
        lastPosition = -1;
        progressAt = -1;
        modeKnown = false;
        waitingForBuffer = false;
    }
}
