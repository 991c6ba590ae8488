/*
 * Turns per-frame face measurements into drowsiness and distraction events for a driver monitor.
 * Each onFrame call runs under the object lock and updates several things in turn: streak start
 * times, a 60 s PERCLOS window and a rolling yawn count. It then checks the rules in a fixed order
 * and returns at most one Event, or null. While it is not yet calibrated, a frame with a face only
 * collects median baselines for eye openness, pitch, yaw and mouth and returns null. Each kind has
 * its own cooldown, and acknowledge clears the streaks and disarms eye tracking until the eyes
 * reopen or REARM_MAX_MS passes.
 */
package com.britezo.app;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * On-device drowsiness logic for the driver monitor.
 *
 * Pure logic — no Android types. {@link #onFrame} is fed one frame's features at a time;
 * {@link #isCalibrated()}, {@link #calibrationPercent} and the public {@code last*} fields
 * expose the current state for the HUD.
 *
 * Signals:
 *   • eyelid openness     — smoothed, with hysteresis between the close and reopen thresholds
 *   • PERCLOS             — share of the last 60 s spent with eyes shut
 *   • head pitch / nod    — head dropped below the calibrated baseline
 *   • away from the road  — head yaw held past an angle
 *   • yawning             — mouth held wide open, counted over 10 min
 *   • no face / camera blocked
 *
 * The open-eye, pitch, yaw and mouth baselines are calibrated per driver from the first frames.
 */
public class FatigueEngine {

    /**
     * ALARM is used for eyes_closed, drowsy and head_nod; WARN is used for camera_blocked,
     * no_face, yawning and distraction.
     */
    public enum Severity { ALARM, WARN }

    /**
     * A detected event. {@code kind} is one of {@link #KINDS} ("eyes_closed", "drowsy", "head_nod",
     * "distraction", "no_face", "camera_blocked", "yawning").
     */
    public static final class Event {
        public final String kind;
        public final Severity severity;
        /**
         * A small JSON object built by onFrame, for example {"closed_sec":2.4,"perclos":0.31} or
         * {"seconds":7}.
         */
        public final String detailsJson;
        Event(String kind, Severity severity, String detailsJson) {
            this.kind = kind;
            this.severity = severity;
            this.detailsJson = detailsJson;
        }
        @Override public String toString() { return kind + "/" + severity; }
    }

    // ── Tunables ──────────────────────────────────────────────────────────────────────────
    public static final long CALIBRATION_MS     = 6_000;   // measure the open-eye baseline first
    /**
     * Each new reading moves the smoothed value this fraction of the way toward it, so a smoothed
     * 0.80 followed by a raw 0.20 gives 0.50.
     */
    static final float SMOOTH                = 0.5f;    // light smoothing of the eye reading
    static final long  FACE_LOST_GRACE_MS    = 3_000L;  // face gone no longer than this while eyes were already closed -> still closed
    static final long  FACE_LOST_AFTER_CLOSED_MS = 600L; // eyes must have been shut this long before the face was lost
    public static final long REARM_MAX_MS       = 3_000L;  // after an acknowledgement, never stay disarmed longer than this
    static final long  YAWN_MS               = 1_500L;  // mouth held wide this long = a yawn
    static final int   YAWNS_FOR_WARNING     = 3;       // this many yawns...
    static final long  YAWN_WINDOW_MS        = 600_000L;// ...within 10 min

    // ── Config ────────────────────────────────────────────────────────────────────────────
    private final double closedSec;          // seconds of closed eyes before the eyes_closed alarm

    // ── State ─────────────────────────────────────────────────────────────────────────────
    private long startedAt = -1;             // first frame time; the calibration window hangs off it
    /**
     * Only finishCalibration sets this, and nothing here clears it, so calibration happens once
     * for the life of the engine.
     */
    private boolean calibrated = false;
    /**
     * The cal* lists fill only while uncalibrated and are emptied by finishCalibration once their
     * medians become the baselines.
     */
    private final List<Float> calOpen = new ArrayList<>();
    private final List<Float> calPitch = new ArrayList<>();
    private final List<Float> calYaw = new ArrayList<>();
    private final List<Float> calMouth = new ArrayList<>(); // mouth openness at rest — a yawn is well above this
    /**
     * After calibration this is the median open reading, floored at 0.35; with no eye samples the
     * default stays.
     */
    private float baseOpen = 0.90f;          // default open-eye baseline until calibration finishes
    /**
     * basePitch and baseYaw stay at 0 until calibration, or for good if no samples were gathered.
     */
    private float basePitch = 0f;
    private float baseYaw = 0f;
    /**
     * Set to at least 0.05 when any mouth samples were gathered; while it stays negative, yawn
     * detection never runs.
     */
    private float baseMouth = -1f;            // <0 = unknown

    /**
     * Negative means there is no smoothed value yet, so the next reading is taken as it is; it is
     * reset on acknowledge and when the face is lost without the closure surviving.
     */
    private float smooth = -1f;
    private boolean closedState = false;      // smoothed reading below the close threshold
    /**
     * For these streak fields, 0 means no streak is running, and any other value is the frame time
     * at which it began.
     */
    private long lowSince = 0;                // start of the current run of raw readings below the close threshold
    private long closedSince = 0;             // start of the current eye-closure streak
    private long nodSince = 0, awaySince = 0; // streaks of head nodding down / looking away
    private long noFaceSince = 0;            // face lost → "no_face" alert
    private long darkSince = 0;              // camera dark → "camera_blocked" alert
    private long yawnSince = 0;              // a yawn in progress (mouth held open since)
    /** Cleared by {@link #acknowledge}; re-armed once the eyes are clearly open again or at
     *  {@code rearmAt}, whichever comes first. While disarmed no new closure streak starts. */
    private boolean armed = true;
    private long rearmAt = 0;                // when disarmed, the latest moment it stays so
    /**
     * This holds the closedSince value of the streak that has already alarmed, so a new streak,
     * which has a different start time, can alarm again.
     */
    private long firedClosure = -1;          // closedSince already alarmed -> don't repeat this streak

    /** Last {@code nodSince} that fired the head-nod alarm; the same nod never re-alarms. */
    private long firedNod = -1;

    /** Rolling window of [time, closed?1:0]. */
    private final ArrayDeque<long[]> window = new ArrayDeque<>();
    /**
     * Kept in step with every add and removal on the window, so PERCLOS needs no rescan.
     */
    private int windowClosed = 0;            // number of closed samples currently in the window
    /** Times a yawn of at least YAWN_MS ended, within the rolling yawn window. */
    private final ArrayDeque<Long> yawns = new ArrayDeque<>();

    /** Per-kind cooldown deadline, indexed like {@link #KINDS}. */
    private final long[] cooldownUntil = new long[KINDS.length];
    /**
     * The index passed to fire picks the name here and the slot in cooldownUntil (0 eyes_closed
     * through 6 yawning), so both arrays must keep the same length and order.
     */
    private static final String[] KINDS = {
            "eyes_closed", "drowsy", "head_nod", "distraction", "no_face", "camera_blocked", "yawning",
    };

    /** Most recent combined eye-openness reading, for the live HUD (negative when no eye was read). */
    public float lastOpen = -1f;
    /** Share of eye-shut samples over the rolling window. */
    public float lastPerclos = 0f;
    /** Whether the eyes currently count as closed. */
    public boolean lastClosed = false;
    /** How long the eyes have currently been closed, in seconds (0 when open or unknown). */
    public double lastClosedFor = 0;
    /** Latest face presence, for the live HUD. */
    public boolean lastFace = false;

    /**
     * closedSec is the closure length that triggers the eyes_closed alarm; with 2.0, a streak
     * alarms once lastClosedFor reaches 2.0 s.
     */
    public FatigueEngine(double closedSec) {
        this.closedSec = closedSec;
    }

    /** True once the baselines have been measured. */
    public synchronized boolean isCalibrated() { return calibrated; }

    /** 0–100 calibration progress for the HUD, over CALIBRATION_MS from the first frame. */
    public synchronized int calibrationPercent(long now) {
        if (calibrated) return 100;
        if (startedAt < 0) return 0;
        long elapsed = now - startedAt;
        // For example, 3 000 ms after the first frame gives 3000*100/6000 = 50; the value is held
        // at 99 until finishCalibration sets calibrated.
        return (int) Math.min(99, elapsed * 100 / CALIBRATION_MS);
    }

    /** Eye reading below which the eyes count as shut: 40% of the calibrated open level,
     *  clamped to 0.15–0.35. */
    public float closedThreshold() {
        // With baseOpen 0.90, 0.36 is clamped to 0.35; with baseOpen 0.50 the threshold is 0.20;
        // the calibrated floor of 0.35 gives 0.14, which is clamped to 0.15.
        return Math.max(0.15f, Math.min(0.35f, baseOpen * 0.40f));
    }

    /** Eye reading above which the eye counts as open again — 0.20 above the close threshold, at most 0.80. */
    public float openThreshold() {
        // A threshold of 0.35 gives 0.55; the gap means a reading hovering around one threshold
        // cannot flip the closed state back and forth.
        return Math.min(0.80f, closedThreshold() + 0.20f);
    }

    /**
     * Acknowledge a delivered warning: reset all streaks and the PERCLOS window, and disarm
     * until the eyes are clearly open again or REARM_MAX_MS has passed.
     */
    public synchronized void acknowledge(long now) {
        // Cooldowns, the yawn list, firedClosure and firedNod are left as they are, so a kind that
        // is still cooling down stays quiet after an acknowledgement.
        lowSince = 0;
        yawnSince = 0;
        darkSince = 0;
        noFaceSince = 0;
        awaySince = 0;
        nodSince = 0;
        closedSince = 0;   // require a fresh low streak after the alarm
        closedState = false;
        // The next eye reading then restarts smoothing from its raw value instead of blending with
        // the pre-acknowledgement value.
        smooth = -1f;
        lastClosedFor = 0;
        lastClosed = false;
        window.clear();
        windowClosed = 0;
        armed = false;
        // onFrame re-arms at this time even if the eyes never cross openThreshold.
        rearmAt = now + REARM_MAX_MS;
    }

    /**
     * This is false between acknowledge and the frame that re-arms.
     */
    public synchronized boolean isArmed() { return armed; }

    /**
     * Feed one frame's features. {@code open}/{@code openAlt} are the two per-eye openness
     * readings; either may be negative when that eye could not be read — the engine averages
     * only the readings it has. No mouth reading is passed on this overload.
     *
     * @param canAlert false to keep updating state without reporting any event.
     */
    public Event onFrame(long now, boolean faceFound, float open, float openAlt, float pitch, float yaw,
                         float brightness, float blackLevel, boolean canAlert) {
        // A mouth value of -1 means this frame adds no mouth calibration sample and leaves the
        // yawn state untouched.
        return onFrame(now, faceFound, open, openAlt, pitch, yaw, -1f, brightness, blackLevel, canAlert);
    }

    /** As {@link #onFrame(long, boolean, float, float, float, float, float, float, boolean)} plus
     *  {@code mouth} — a mouth openness ratio (negative when unavailable this frame). */
    public Event onFrame(long now, boolean faceFound, float open, float openAlt, float pitch, float yaw,
                         float mouth, float brightness, float blackLevel, boolean canAlert) {
        synchronized (this) {
            // The first frame, with or without a face, starts the calibration clock.
            if (startedAt < 0) startedAt = now;
            lastFace = faceFound;

            // A disarmed engine re-arms at the latest by rearmAt.
            if (!armed && now >= rearmAt) armed = true;

            // ── No face / camera blocked ───────────────────────────────────────
            if (!faceFound) {
                // Head, yawn and raw-low streaks restart from scratch when the face returns; a
                // yawn in progress is dropped without being counted.
                awaySince = 0; nodSince = 0; yawnSince = 0; lowSince = 0;
                // Set only on the first faceless frame, so later frames measure the whole absence
                // from it.
                if (noFaceSince == 0) noFaceSince = now;
                // A frame is dark if either brightness is below 14 or blackLevel is below 4.
                boolean dark = brightness < 14f || blackLevel < 4f;
                // darkSince resets as soon as a faceless frame is not dark, so camera_blocked
                // needs an unbroken dark run.
                if (dark) { if (darkSince == 0) darkSince = now; } else darkSince = 0;
                // Without a face, calibration is forced 18 s after the first frame;
                // finishCalibration keeps the defaults for any empty sample list.
                if (!calibrated && now - startedAt > CALIBRATION_MS + 12_000L) finishCalibration();
                // The closure streak survives losing the face only if the eyes had been shut for a
                // while before the face was lost, and only for a short grace period after.
                boolean wasClosed = closedState && closedSince != 0 && noFaceSince - closedSince >= FACE_LOST_AFTER_CLOSED_MS
                        && now - noFaceSince <= FACE_LOST_GRACE_MS;
                // Eyes closed since t=1000 and face lost at t=2000 (a 1 000 ms gap, at least 600)
                // keep the streak until t=5000; from t=5001, or if the gap was under 600 ms, the
                // state is cleared.
                if (!wasClosed) { closedState = false; closedSince = 0; smooth = -1f; }
                lastClosed = closedState;
                // lastClosedFor keeps growing during the grace period, so the alarm can still fire
                // while the face is gone.
                lastClosedFor = closedState ? (now - closedSince) / 1000.0 : 0;
                // When canAlert is false, state is still updated, but no event is built and no
                // cooldown changes.
                if (canAlert) {
                    // eyes_closed
                    if (wasClosed && lastClosedFor >= closedSec && firedClosure != closedSince) {
                        firedClosure = closedSince;
                        // A cooldown of 0 here means only firedClosure stops a repeat.
                        return fire(0, now, Severity.ALARM,
                                String.format(Locale.US, "{\"closed_sec\":%.1f,\"face_lost\":true}",
                                        lastClosedFor), 0);
                    }
                    // camera_blocked
                    if (darkSince != 0 && now - darkSince > 5_000) {
                        // This fires after more than 5 s of unbroken darkness, with a 2 min
                        // cooldown. While the dark run lasts, this branch returns, null during
                        // cooldown, so no_face is not checked on those frames.
                        return fire(5, now, Severity.WARN,
                                "{\"brightness\":" + Math.round(brightness) + "}", 120_000);
                    }
                    // no_face
                    if (now - noFaceSince > 6_000L) {
                        // The seconds value is whole seconds by integer division: 7 500 ms gives
                        // 7.
                        long gone = now - noFaceSince;
                        return fire(4, now, Severity.WARN,
                                "{\"seconds\":" + (gone / 1000) + "}",
                                120_000);     // at most once every 2 min
                    }
                }
                return null;             // no eye / pitch / yaw this frame
            }
            // A frame with a face ends both faceless runs.
            noFaceSince = 0; darkSince = 0;

            // ── Eye openness ───────────────────────────────────────────────────
            // Average both eyes when both were read, otherwise use the one reading there is.
            if (open >= 0f && openAlt >= 0f) open = (open + openAlt) / 2f;
            else if (open < 0f) open = openAlt;
            // Both readings 0.8 and 0.6 give 0.7; 0.8 and -1 give 0.8; -1 and 0.6 give 0.6; both
            // negative leaves lastOpen negative.
            lastOpen = open;

            // ── Calibration ────────────────────────────────────────────────────
            // Frames with a low (squinting or closed) eye reading are left out of the baselines.
            // Calibration ends after CALIBRATION_MS with at least 15 samples, or at the latest
            // 12 s later.
            if (!calibrated) {
                // A frame is kept when no eye was read, so head pose is still sampled, or when the
                // eyes are above 0.50; readings from 0 to 0.50 are skipped entirely.
                if (open < 0f || open > 0.50f) {
                    if (open >= 0) calOpen.add(open);
                    calPitch.add(pitch);
                    calYaw.add(yaw);
                    if (mouth >= 0) calMouth.add(mouth);
                }
                // Both 6 s and 15 kept frames are needed, and the count is taken from calPitch
                // because every kept frame adds a pitch.
                boolean enough = now - startedAt >= CALIBRATION_MS && calPitch.size() >= 15;
                // Until 18 s after the first frame, an unready calibration returns null without
                // running any rule.
                if (!enough && now - startedAt <= CALIBRATION_MS + 12_000L) { // gather first
                    lastClosed = false;
                    lastClosedFor = 0;
                    return null;
                }
                // The frame that finishes calibration goes on to be scored against the new
                // baselines.
                finishCalibration();
            }

            float closeT = closedThreshold();
            float openT = openThreshold();
            // Re-arm once the eyes are clearly open again.
            if (!armed && open >= openT) armed = true;

            // Frames with no eye reading, or while disarmed, leave closedState and lowSince as
            // they were.
            if (open >= 0f && armed) {
                // lowSince follows the raw reading, while closedState follows the smoothed one.
                if (open < closeT) { if (lowSince == 0) lowSince = now; }
                else lowSince = 0;
                smooth = smooth < 0 ? open : smooth + SMOOTH * (open - smooth);
                // closedSince is backdated to the first raw low reading: raw low from t=1000 with
                // smoothing crossing at t=1066 gives closedSince=1000, so smoothing lag does not
                // shorten the streak.
                if (!closedState && smooth < closeT) { closedState = true; closedSince = lowSince != 0 ? lowSince : now; }
                else if (closedState && smooth > openT) { closedState = false; closedSince = 0; }
            }
            lastClosed = closedState;
            // lastClosedFor is measured in seconds; 2 500 ms since closedSince gives 2.5.
            lastClosedFor = closedState ? (now - closedSince) / 1000.0 : 0;

            // ── PERCLOS window ─────────────────────────────────────────────────
            window.addLast(new long[]{ now, closedState ? 1 : 0 });
            // One sample is added per frame with a face, so PERCLOS is a share of frames, not of
            // time.
            if (closedState) windowClosed++;
            // Samples more than 60 s older than now are dropped, and the closed count is reduced
            // for each closed one removed.
            while (!window.isEmpty() && window.peekFirst()[0] < now - 60_000L) {
                if (window.pollFirst()[1] == 1) windowClosed--;
            }
            // For example, 270 closed samples out of 900 give 0.30.
            float perclos = window.isEmpty() ? 0f : (float) windowClosed / window.size();
            lastPerclos = perclos;

            // This is the age of the oldest sample; since acknowledge empties the window, drowsy
            // cannot fire again until 30 s of fresh frames have built up.
            long windowSpan = window.isEmpty() ? 0 : (now - window.peekFirst()[0]);

            // ── Nodding off ────────────────────────────────────────────────────
            float pitchDrop = basePitch - pitch;  // degrees the head has dropped below baseline
            // With baseOpen 0.90 the cut-off is min(0.6, 0.63) = 0.6; a frame with no eye reading
            // counts as eyes down.
            boolean eyesDown = closedState || open < 0f || open < Math.min(0.6f, baseOpen * 0.7f);
            // A positive pitchDrop means pitch is below the baseline. A nod streak runs on more
            // than 20° with eyes down, or more than 35° alone, and only while armed.
            if (armed && ((pitchDrop > 20f && eyesDown) || pitchDrop > 35f)) { if (nodSince == 0) nodSince = now; }
            else nodSince = 0;

            // ── Looking away from the road ─────────────────────────────────────
            float yawDev = Math.abs(yaw - baseYaw);
            // Unlike the nod streak, looking away is tracked whether or not the engine is armed.
            if (yawDev > 35f) { if (awaySince == 0) awaySince = now; }
            else awaySince = 0;

            // ── Yawning (mouth held wide open) ─────────────────────────────────
            // Without a mouth reading or a mouth baseline the yawn state is left untouched.
            boolean mouthNow = mouth >= 0f && baseMouth > 0;
            // The yawn streak only moves on frames with a mouth reading and a calibrated mouth
            // baseline.
            if (mouthNow) {
                // With baseMouth 0.10 the threshold is max(0.14, 0.17) = 0.17; with baseMouth 0.40
                // it is max(0.56, 0.47) = 0.56.
                if (mouth > Math.max(baseMouth * 1.4f, baseMouth + 0.07f)) {
                    if (yawnSince == 0) yawnSince = now;
                } else {
                    // A yawn is recorded, stamped with the time the mouth closed, only when the
                    // opening lasted at least 1.5 s.
                    if (yawnSince != 0 && now - yawnSince >= YAWN_MS) yawns.addLast(now);
                    yawnSince = 0;
                }
            }
            while (!yawns.isEmpty() && yawns.peekFirst() < now - YAWN_WINDOW_MS) yawns.pollFirst();

            // ── Precedence + cooldown ──────────────────────────────────────────
            if (canAlert) {
                // eyes_closed: once per closure streak.
                if (closedState && lastClosedFor >= closedSec && firedClosure != closedSince) {
                    // eyes_closed is checked first, so it takes precedence over all the other
                    // kinds on the same frame.
                    firedClosure = closedSince;
                    return fire(0, now, Severity.ALARM,
                            String.format(Locale.US, "{\"closed_sec\":%.1f,\"perclos\":%.2f}", lastClosedFor, perclos),
                            0);
                }
                // drowsy: PERCLOS over a window spanning at least 30 s.
                if (perclos > 0.28f && windowSpan >= 30_000L) {
                    // Returning fire's result means that while drowsy is cooling down (60 s), any
                    // frame with PERCLOS still high returns null, so head_nod, yawning and
                    // distraction are not checked on that frame.
                    return fire(1, now, Severity.ALARM,
                            String.format(Locale.US, "{\"perclos\":%.2f}", perclos), 60_000);
                }
                // head_nod: held 1 s when the eyes are also down, 2 s on pitch alone; once per nod.
                if (nodSince != 0 && now - nodSince > (eyesDown ? 1_000L : 2_000L) && firedNod != nodSince) {
                    // The cut-off is more than 1 s for a nod with eyes down and more than 2 s for
                    // one on pitch alone; storing nodSince stops the same streak from alarming
                    // twice.
                    firedNod = nodSince;
                    return fire(2, now, Severity.ALARM,
                            "{\"pitch_drop\":" + Math.round(pitchDrop) + "}", 0);
                }
                // yawning: enough yawns within the window.
                if (yawns.size() >= YAWNS_FOR_WARNING) {
                    // Unlike the other rules, a yawning warning blocked by its 10 min cooldown
                    // falls through to distraction rather than returning.
                    Event y = fire(6, now, Severity.WARN,
                            "{\"yawns_10min\":" + yawns.size() + "}", 600_000);
                    // Clearing the count means three new yawns are needed for the next warning.
                    if (y != null) { yawns.clear(); return y; } // the warn fired -> restart the count
                }
                // distraction: head turned away for more than 3 s.
                if (awaySince != 0 && now - awaySince > 3_000L)
                    return fire(3, now, Severity.WARN,
                            "{\"yaw\":" + Math.round(yawDev) + ",\"seconds\":" + ((now - awaySince) / 1000) + "}", 30_000L);
            }
            // This is reached when canAlert is false or when no rule matched.
            return null;
        }
    }

    /** Build an event unless its kind is still cooling down. */
    private Event fire(int kind, long now, Severity severity, String json, long cooldownMs) {
        // The check is strict, so a cooldown of 0 never blocks; a kind fired at t=10000 with 60
        // 000 ms is blocked until t=70000.
        if (cooldownUntil[kind] > now) return null;
        cooldownUntil[kind] = now + cooldownMs;
        return new Event(KINDS[kind], severity, json);
    }

    /**
     * finishCalibration is called from both the faceless and the face branches. Empty sample lists
     * keep their current baseline, and all lists are cleared afterwards.
     */
    private void finishCalibration() {
        if (!calOpen.isEmpty()) baseOpen = Math.max(0.35f, median(calOpen));
        if (!calPitch.isEmpty()) basePitch = median(calPitch);
        if (!calYaw.isEmpty()) baseYaw = median(calYaw);
        if (!calMouth.isEmpty()) baseMouth = Math.max(0.05f, median(calMouth));
        calOpen.clear(); calPitch.clear(); calYaw.clear(); calMouth.clear();
        calibrated = true;
    }

    /**
     * This sorts a copy and takes the upper-middle element: [0.8, 0.9, 0.7, 0.85] sorts to [0.7,
     * 0.8, 0.85, 0.9], and index 2 gives 0.85. Callers check for an empty list first.
     */
    private static float median(List<Float> vals) {
        List<Float> s = new ArrayList<>(vals);
        Collections.sort(s);
        return s.get(s.size() / 2);
    }

    /**
     * Returns the closed-eye alarm length given to the constructor, in seconds.
     */
    public double closedLimit() { return closedSec; }
}
