/*
 * Makes the alarm siren. pcm builds a looping buffer of rising and falling sweeps. start copies it
 * into a static AudioTrack with alarm usage, loops it without end and takes transient audio focus,
 * and stop releases both the track and the focus. The waveform is built once and cached statically
 * for all instances. The instance methods that touch the track are synchronized, so start, stop,
 * duck and isPlaying never interleave on the track and focus fields.
 */
package com.britezo.app;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

/**
 * The alarm sound: a siren built in memory and looped through an
 * {@link AudioTrack} with alarm usage, holding transient audio focus while it
 * plays.
 */
final class DangerSiren {

    /**
     * At this rate the buffer holds 44100 samples, two seconds of sound.
     */
    static final int RATE = 22050;
    /**
     * Shared by every instance and built on the first start.
     */
    private static short[] cached;

    private final AudioManager audio;
    private AudioTrack track;
    /**
     * Holds the AudioFocusRequest on API 26 and later, Boolean true on older releases, and null
     * while no focus is held.
     */
    private Object focus;

    DangerSiren(AudioManager audio) { this.audio = audio; }

    /** One buffer of four half-second sweeps: each climbs from 700 to 1600 Hz
     *  over its first 80% and falls back over the rest. */
    static short[] pcm(int rate) {
        int half = rate / 2;
        int total = half * 4;
        double[] per = new double[total];
        double totalPhase = 0;
        for (int i = 0; i < total; i++) {
            // t is the position inside the current half-second sweep, from 0 up to just below 1;
            // at t = 0.4 the frequency is 700 + 0.5 × 900 = 1150 Hz.
            double t = (i % half) / (double) half;
            double f = t < 0.8 ? 700 + (t / 0.8) * 900 : 1600 - ((t - 0.8) / 0.2) * 900;
            // Phase step in radians per sample; at 1150 Hz and 22050 Hz this is about 0.328.
            per[i] = 2 * Math.PI * f / rate;
            totalPhase += per[i];
        }
        // Whole cycles across the buffer, so the loop does not click at the seam.
        double scale = Math.round(totalPhase / (2 * Math.PI)) * 2 * Math.PI / totalPhase;
        // Multiplying every step by the scale factor above makes the total phase a whole number of
        // cycles, rounded to the nearest, so the last sample leads smoothly back into the first.
        short[] out = new short[total];
        // tanh with drive 3 pushes the sine toward a square wave, and dividing by tanh(3) brings
        // the peak back to 1, so samples reach ±32000, inside the 16-bit range.
        double drive = 3.0, norm = Math.tanh(drive);
        double phase = 0;
        for (int i = 0; i < total; i++) {
            out[i] = (short) Math.round(32000 * (Math.tanh(drive * Math.sin(phase)) / norm));
            phase += per[i] * scale;
        }
        return out;
    }

    /** Start it, looping, with alarm usage. Returns false if the track could
     *  not be set up. */
    synchronized boolean start() {
        // Stopping first releases any earlier track and focus, so repeated starts never leave two
        // tracks playing.
        stop();
        AudioTrack t = null;
        try {
            if (cached == null) cached = pcm(RATE);
            short[] wave = cached;
            AudioAttributes attr = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            if (Build.VERSION.SDK_INT >= 23) {
                // A static track needs its buffer size in bytes, two per 16-bit sample, and must
                // be filled with write before play.
                t = new AudioTrack.Builder()
                    .setAudioAttributes(attr)
                    .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(wave.length * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC).build();
            } else {
                t = new AudioTrack(AudioManager.STREAM_ALARM, RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    wave.length * 2, AudioTrack.MODE_STATIC);
            }
            t.write(wave, 0, wave.length);
            // A static track reports STATE_INITIALIZED only once data is written, so the check
            // comes after write.
            if (t.getState() != AudioTrack.STATE_INITIALIZED) { t.release(); return false; }
            // A loop count of -1 repeats the whole buffer until the track is stopped.
            t.setLoopPoints(0, wave.length, -1);
            t.setVolume(1f);
            // Take transient audio focus so other audio backs off.
            requestFocus(attr);
            t.play();
            track = t;
            return true;
        } catch (Throwable e) {
            Log.w("BriteZo", "siren", e);
            // On failure, the partly built track and any focus taken are released, leaving the
            // instance as stop would.
            if (t != null) try { t.release(); } catch (Throwable ig) {}
            abandonFocus();
            return false;
        }
    }

    /** Lower the siren to 30% while something else must be heard, or bring it
     *  back to full volume. */
    synchronized void duck(boolean on) {
        try {
            if (track != null) track.setVolume(on ? 0.3f : 1f);
        } catch (Throwable ignored) {}
    }

    synchronized boolean isPlaying() {
        try { return track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING; }
        catch (Throwable e) { return false; }
    }

    synchronized void stop() {
        if (track != null) {
            // Each step is guarded on its own, so a track in a bad state is still released and the
            // field is cleared.
            try { track.pause(); track.flush(); track.stop(); } catch (Throwable ignored) {}
            try { track.release(); } catch (Throwable ignored) {}
            track = null;
        }
        abandonFocus();
    }

    private void requestFocus(AudioAttributes attr) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                AudioFocusRequest req = new AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attr).build();
                audio.requestAudioFocus(req);
                focus = req;
            } else {
                audio.requestAudioFocus(null, AudioManager.STREAM_ALARM,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                focus = true;
            }
        } catch (Throwable ignored) {}
    }

    private void abandonFocus() {
        if (focus == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 26 && focus instanceof AudioFocusRequest) {
                audio.abandonAudioFocusRequest((AudioFocusRequest) focus);
            } else {
                // Passing null matches the null listener used when focus was requested on older
                // releases.
                audio.abandonAudioFocus(null);
            }
        } catch (Throwable ignored) {}
        focus = null;
    }

}
