package com.solnetor.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the payment and QR tests share: a signed-in user, and waiting for an answer from a local server. */
final class ScreenTestSupport {

    private ScreenTestSupport() {
    }

    /** Stores the user as the app's sign-in would have; phone "" for a user who saved none. */
    static void signIn(String userId, String phone) {
        RuntimeEnvironment.getApplication().getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit()
                .putString("user_id", userId)
                .putString("user_name", "Asha Rao")
                .putString("user_email", "asha@example.com")
                .putString("user_phone", phone)
                .commit();
    }

    /**
     * Runs the main looper until the condition holds; answers from the servers land there. The
     * clock moves on too, for the messages that a library delays (Picasso batches its results).
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
