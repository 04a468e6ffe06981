/*
 * Wraps the system AudioManager for one call. init saves the current mode, speakerphone and mute
 * state, then switches to communication mode with the speaker on and the microphone live. close
 * puts the saved values back in the reverse order. The initialized flag makes both calls
 * idempotent, so a second init never overwrites the saved state with the call's own settings. Both
 * setters skip the platform call when the state already matches, and only a speakerphone change
 * fires the listener.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.media.AudioManager;

/**
 * Audio routing for a call: puts the device in communication mode with the speakerphone on and the
 * microphone open, lets the call switch speaker/earpiece and mute, and gives the earlier state back
 * on close. onStateChangeListener runs after each routing change.
 */
public class AppRTCAudioManager {
    private final AudioManager audioManager;
    private final Runnable onStateChangeListener;
    private boolean initialized = false;
    /**
     * Stays MODE_INVALID until init stores the real mode; close reads it only after init has run.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn = false;
    private boolean savedIsMicrophoneMute = false;

    public static AppRTCAudioManager create(Context context, Runnable deviceStateChangeListener) {
        return new AppRTCAudioManager(context, deviceStateChangeListener);
    }

    private AppRTCAudioManager(Context context, Runnable deviceStateChangeListener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.onStateChangeListener = deviceStateChangeListener;
    }

    public void init() {
        if (initialized) {
            return;
        }
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setMicrophoneMute(false);
        setSpeakerphoneOn(true);
        initialized = true;
    }

    public void close() {
        if (!initialized) {
            return;
        }
        setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        initialized = false;
    }

    public void setSpeakerphoneOn(boolean on) {
        // The listener fires only on a real change: init on a device already on speakerphone
        // triggers no callback.
        if (audioManager.isSpeakerphoneOn() == on) {
            return;
        }
        audioManager.setSpeakerphoneOn(on);
        if (onStateChangeListener != null) {
            onStateChangeListener.run();
        }
    }

    public void setMicrophoneMute(boolean on) {
        if (audioManager.isMicrophoneMute() == on) {
            return;
        }
        audioManager.setMicrophoneMute(on);
    }
}
