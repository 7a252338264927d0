/*
 * Watches typed characters for a code and calls the listener once the whole code has arrived in
 * order. No gap between two consecutive characters may exceed the timeout. A null code falls back
 * to a built-in default.
 */
package com.dralenia.android.tasystem.activity.component;

import java.util.Date;

public class SecretLocker {
    public interface onSecretLockerUnlockedListener {
        void onSecretLockerUnlocked();
    }

    private String secretCode;
    private long inputTimeoutMs;
    private onSecretLockerUnlockedListener onSecretLockerUnlockedListener;

    private long lastInputTimeMs;
    private int nextCodePosition;

    public SecretLocker(String secretCode, long inputTimeoutMs, onSecretLockerUnlockedListener onSecretLockerUnlockedListener) {
        this.secretCode = secretCode != null ? secretCode : "password";
        this.inputTimeoutMs = inputTimeoutMs;
        this.onSecretLockerUnlockedListener = onSecretLockerUnlockedListener;

        // Backdated by one timeout, so the first input counts as coming after a pause.
        this.lastInputTimeMs = new Date().getTime() - inputTimeoutMs;
        this.nextCodePosition = 0;
    }

    public void input(char inputChar) {
        long inputTimeMs = new Date().getTime();

        // Restart matching after a completed code or when input was too slow
        if (nextCodePosition >= secretCode.length() || inputTimeMs > lastInputTimeMs + inputTimeoutMs) {
            nextCodePosition = 0;
        }
        // A wrong character leaves the position unchanged, so only a full match or a pause
        // restarts matching. With code "abc", typing a, x, b, c still unlocks.
        if (inputChar == secretCode.charAt(nextCodePosition)) {
            nextCodePosition++;
            if (nextCodePosition >= secretCode.length()) {
                onSecretLockerUnlockedListener.onSecretLockerUnlocked();
            }
        }

        lastInputTimeMs = inputTimeMs;
    }
}
