// Stand-in for Firebase Installations (no registry reachable here serves it, and its server can't
// be reached): it plays the server, registering an installation id for the default app when the
// app's API key is well-formed.
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.security.SecureRandom;

import L0.e_2;

public final class FirebaseInstallations {
    private final e_2 app;

    private FirebaseInstallations(e_2 app) {
        this.app = app;
    }

    public static FirebaseInstallations getInstance() {
        return new FirebaseInstallations(e_2.getInstance());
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
        return Task.call(() -> registeredId() + "." + randomText(32));
    }

    // A task that deletes the installation, so that the next request registers a new id.
    public Task<Void> k() {
        return Task.call(() -> {
            prefs().edit().remove("id").commit();
            return null;
        });
    }
}
