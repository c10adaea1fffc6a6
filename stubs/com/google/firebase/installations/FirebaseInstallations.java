// Stand-in for Firebase Installations (its server can't be reached from here, and it serves the
// app object L0.e_2): it plays the server, registering an installation id for the default app when
// the app's API key is well-formed.
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.Callable;

import L0.e_2;

public final class FirebaseInstallations {
    private static final long ANSWER_MILLIS = 250;

    private final e_2 app;

    private FirebaseInstallations(e_2 app) {
        this.app = app;
    }

    /**
     * A new object on each call here; Firebase keeps one per app.
     */
    public static FirebaseInstallations getInstance() {
        return new FirebaseInstallations(e_2.getInstance());
    }

    // A task with what the work returns, or failing with what it throws. The work runs a moment
    // later on the main thread, as a server's answer arrives after the request.
    public static <T> Task<T> answerLater(Callable<T> work) {
        TaskCompletionSource<T> answer = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                answer.setResult(work.call());
            } catch (Exception e) {
                answer.setException(e);
            }
        }, ANSWER_MILLIS);
        return answer.getTask();
    }

    // count random bytes, URL-safe, with no padding.
    public static String randomText(int count) {
        byte[] bytes = new byte[count];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private SharedPreferences prefs() {
        return app.getApplicationContext()
            .getSharedPreferences("firebase.installations", Context.MODE_PRIVATE);
    }

    // The installation's id, registered on first use. A malformed API key is refused.
    public String registeredId() throws IOException {
        if (!app.getOptions().getApiKey().matches("AIza[A-Za-z0-9_-]{35}")) {
            throw new IOException("API key is invalid");
        }
        String id = prefs().getString("id", null);
        if (id == null) {
            id = randomText(16);
            prefs().edit().putString("id", id).commit();
        }
        return id;
    }

    // A task with the installation's auth token.
    public Task<String> getToken(boolean forceRefresh) {
        return answerLater(() -> registeredId() + "." + randomText(32));
    }

    // A task that deletes the installation, so that the next request registers a new id.
    public Task<Void> delete() {
        return answerLater(() -> {
            prefs().edit().remove("id").commit();
            return null;
        });
    }
}
