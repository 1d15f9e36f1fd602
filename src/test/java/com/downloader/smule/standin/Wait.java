package com.downloader.smule.standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: runs the main looper (where AsyncTask results land) until a condition holds. */
public final class Wait {
    private Wait() {}

    /**
     * Runs the main looper 20 ms further (its clock too: layout, postDelayed) every 20 ms of real
     * time until done answers true or ms pass; returns its last answer.
     */
    public static boolean until(BooleanSupplier done, long ms) {
        // counted rounds: System.currentTimeMillis is Robolectric's clock here
        for (long i = 0; ; i += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return true;
            if (i >= ms) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Keeps the main looper running for ms. */
    public static void idle(long ms) {
        until(() -> false, ms);
    }
}
