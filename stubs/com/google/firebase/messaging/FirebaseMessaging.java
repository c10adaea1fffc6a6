// Stand-in for Firebase Cloud Messaging (its server can't be reached from here): it plays the
// registration server, answering a fresh push token for the default app's installation.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;

import java.io.IOException;

public final class FirebaseMessaging {
    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        // A new object each call; Firebase returns one shared instance.
        return new FirebaseMessaging();
    }

    // A task with a fresh token: the installation's id, ":" and a random part. It fails with
    // FIS_AUTH_ERROR when the installation can't be registered.
    public Task<String> getToken() {
        FirebaseInstallations installations = FirebaseInstallations.getInstance();
        return FirebaseInstallations.answerLater(() -> {
            try {
                return installations.registeredId() + ":" + FirebaseInstallations.randomText(105);
            } catch (IOException e) {
                throw new IOException("FIS_AUTH_ERROR");
            }
        });
    }
}
