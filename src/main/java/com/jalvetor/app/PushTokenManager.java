/*
 * Keeps a push messaging token, an EC key pair and a 16-byte auth secret in one private
 * preferences file, and passes them to a web page through a query parameter. initFirebase reads
 * configuration strings, starts an asynchronous token request and makes sure the keys exist; the
 * request's success or failure path stores either the token or a cleaned "problem" text.
 * runWhenTokenReady queues tasks in pendingCallbacks while a first token is awaited; flushPending
 * runs them on the main thread after each token result or final failure, and a six-second timer
 * runs each one directly, at most once. addTokenToUri then adds the token, or the problem, to
 * links for one host.
 */
package com.jalvetor.app;

import L0.e_2;
import L0.k_2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

abstract class PushTokenManager {
    /**
     * Tasks queued by runWhenTokenReady; they are read and cleared only inside the task that
     * flushPending posts to the main thread.
     */
    private static final List<Runnable> pendingCallbacks = new ArrayList<>();
    /**
     * Set only after initFirebase has started the token request and obtained the keys; no shown
     * code sets it back to false.
     */
    private static boolean initialized;
    /**
     * Set by initFirebase only when no token is stored, and cleared by flushPending's posted task;
     * runWhenTokenReady defers work only while it is true.
     */
    private static boolean waitingForToken;

    static void saveToken(Context context, String token) {
        // The pattern takes 20 to 400 letters, digits, '_', ':' or '-'. A null or non-matching
        // token is dropped without storing. Storing a token also removes any earlier problem text,
        // and commit writes it synchronously.
        if (token != null && token.matches("[A-Za-z0-9_:-]{20,400}")) {
            prefs(context).edit().putString("token", token).remove("problem").commit();
        }
        // Runs even when the token was rejected, so waiting tasks are released on every token
        // result.
        flushPending();
    }

    private static String encodeUrlSafe(byte[] data) {
        // URL-safe alphabet with no padding or line breaks, so the value fits in one query
        // parameter: the 16-byte secret becomes 22 characters and the 65-byte key 87.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    static byte[] loadAuthSecret(Context context) {
        String auth = prefs(context).getString("auth", null);
        // A missing secret gives an empty array. In addTokenToUri, getOrCreateKeyPair runs first
        // and creates the secret when it is absent.
        return auth == null ? new byte[0] : Base64.decode(auth, Base64.NO_WRAP);
    }

    // Loads the stored key pair, or creates and stores a new one together with a fresh auth secret.
    static synchronized KeyPair getOrCreateKeyPair(Context context)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeySpecException {
        SharedPreferences prefs = prefs(context);
        String privateKey = prefs.getString("private", null);
        String publicKey = prefs.getString("public", null);
        KeyFactory factory = KeyFactory.getInstance("EC");
        // If any one of the three entries is missing, all three are created again, so a stored
        // pair is never paired with a secret from another run.
        if (
            privateKey == null
            || publicKey == null
            || prefs.getString("auth", null) == null
        ) {
            KeyPair keys = WebPushCrypto.generateKeyPair();
            // These 16 random bytes are later the HKDF salt in WebPushCrypto.decrypt.
            byte[] secret = new byte[16];
            new SecureRandom().nextBytes(secret);
            // apply writes to disk later but updates the in-memory values at once, so a following
            // loadAuthSecret in the same process sees the new secret. The method is synchronized,
            // so two callers cannot each store a different pair.
            prefs.edit()
                .putString(
                    "private",
                    Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP)
                )
                .putString(
                    "public",
                    Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)
                )
                .putString("auth", Base64.encodeToString(secret, Base64.NO_WRAP))
                .apply();
            return keys;
        }
        // The public key was stored in X.509 encoding and the private key in PKCS#8, matching what
        // getEncoded gave for each EC key.
        return new KeyPair(
            factory.generatePublic(
                new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP))
            ),
            factory.generatePrivate(
                new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.NO_WRAP))
            )
        );
    }

    // Runs the waiting callbacks on the main thread.
    private static void flushPending() {
        // Posting to the main looper puts the flag change and the tasks on the main thread,
        // whichever thread delivered the token result.
        new Handler(Looper.getMainLooper()).post(() -> {
            waitingForToken = false;
            // The list is copied and cleared before any task runs, so a task that queues a new
            // callback adds to the fresh list and does not change the list being looped over.
            List<Runnable> callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            for (Runnable r : callbacks) {
                r.run();
            }
        });
    }

    private static String getStringResource(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // Identifier 0 means no string resource by that name; the empty result is what
        // initFirebase checks for.
        return id == 0 ? "" : context.getString(id);
    }

    /**
     * repair allows one extra attempt after an installation auth error; the retry passes false, so
     * the chain ends after at most two attempts.
     */
    private static void fetchToken(Context context, boolean repair) {
        FirebaseMessaging.getInstance().getToken()
        .addOnSuccessListener(token -> saveToken(context, token))
        .addOnFailureListener(
            e -> {
                // For example, an IOException with message "x" gives "error:IOException x".
                String detail = "error:" +
                    e.getClass().getSimpleName() +
                    " " +
                    e.getMessage();
                // Stored at once, then replaced by the same text with the installation-token
                // outcome appended.
                saveProblem(context, detail);
                FirebaseInstallations.getInstance().getToken(false).addOnSuccessListener(
                    installation -> saveProblem(context, detail + ", installation token fine")
                ).addOnFailureListener(
                    installationError -> saveProblem(
                        context,
                        detail + ", installation: " + installationError.getMessage()
                    )
                ).addOnCompleteListener(
                    result -> {
                        // After an installation auth error, retry once more.
                        if (repair && String.valueOf(e.getMessage()).contains("FIS_AUTH_ERROR")) {
                            // Deletes the installation and asks for a token again. flushPending is
                            // not called on this path; the second attempt's own success or failure
                            // releases the tasks. String.valueOf turns a null message into "null",
                            // so contains cannot throw.
                            FirebaseInstallations.getInstance().delete()
                                .addOnCompleteListener(repaired -> fetchToken(context, false));
                        } else {
                            // No further attempt follows, so waiting tasks are released now rather
                            // than left for the timer.
                            flushPending();
                        }
                    }
                );
            }
        );
    }

    static SharedPreferences prefs(Context context) {
        // This single file holds the keys "token", "problem", "private", "public" and "auth".
        return context.getSharedPreferences("jalvetor.ringer", Context.MODE_PRIVATE);
    }

    static void saveProblem(Context context, String reason) {
        // Every character outside the allowed set becomes a space, so "a\nb" becomes "a b". The
        // result is cut to 360 characters before it can go into the ringwhy parameter.
        String cleanReason = reason.replaceAll("[^A-Za-z0-9 _:.,()/-]", " ");
        if (cleanReason.length() > 360) cleanReason = cleanReason.substring(0, 360);
        prefs(context).edit().putString("problem", cleanReason).apply();
    }

    static void showSplash(Activity activity) {
        // Any failure while building the splash is swallowed, so the caller goes on without one.
        try {
            FrameLayout root = new FrameLayout(activity);
            int colorId = activity.getResources().getIdentifier(
                "backgroundColor",
                "color",
                activity.getPackageName()
            );
            // Uses the "backgroundColor" color resource when it exists, otherwise white.
            root.setBackgroundColor(
                colorId == 0
                    ? Color.WHITE
                    : activity.getResources().getColor(colorId, activity.getTheme())
            );
            int splashId = activity.getResources().getIdentifier(
                "splash",
                "drawable",
                activity.getPackageName()
            );
            if (splashId != 0) {
                ImageView image = new ImageView(activity);
                image.setImageResource(splashId);
                // Converts 160 density-independent pixels to pixels: at density 2.75 the image is
                // 440 by 440.
                int size = (int) (160 *
                    activity.getResources().getDisplayMetrics().density);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    size,
                    size,
                    Gravity.CENTER
                );
                root.addView(image, params);
            }
            // Replaces the activity's whole content until other code sets it again.
            activity.setContentView(root);
        } catch (Exception ignored) {
        }
    }

    static boolean initialized() {
        return initialized;
    }

    static boolean initFirebase(Context context) {
        String appId = getStringResource(context, "firebase_app_id");
        String apiKey = getStringResource(context, "firebase_api_key");
        String projectId = getStringResource(context, "firebase_project_id");
        String senderId = getStringResource(context, "firebase_sender_id");
        // senderId is not checked, so an empty sender string still passes.
        if (appId.isEmpty() || apiKey.isEmpty() || projectId.isEmpty()) {
            saveProblem(context, "nofirebase");
            return false;
        }
        try {
            // e_2.r is called only when e_2.k(context) is empty, so a repeated initFirebase call
            // skips it.
            if (e_2.k(context).isEmpty()) {
                e_2.r(
                    context,
                    new k_2.b_2().c(appId).b(apiKey).e(projectId).d(senderId).a()
                );
            }
            // With a token already stored, the flag stays false, and tasks run at once while a
            // fresh token is fetched in the background.
            if (prefs(context).getString("token", null) == null) {
                saveProblem(context, "waiting");
                waitingForToken = true;
            }
            // The request is asynchronous, and this method returns before any result arrives.
            fetchToken(context, true);
            // Creates the keys before any link is built. An exception here is caught below and
            // initialized stays false, though the token request has already started.
            getOrCreateKeyPair(context);
            initialized = true;
            return true;
        } catch (Exception e) {
            saveProblem(
                context,
                "error:" + e.getClass().getSimpleName() + " " + e.getMessage()
            );
            return false;
        }
    }

    // While a token is awaited, the task waits for it or at most six seconds and a splash is shown.
    static boolean runWhenTokenReady(Activity activity, Runnable task) {
        // true tells the caller to run the task itself now; the task is not queued. false means it
        // was queued and will run later.
        if (!waitingForToken || prefs(activity).getString("token", null) != null) {
            return true;
        }
        // The one-element array lets the lambda flip a flag. Whichever of flushPending or the
        // timer comes first runs the task, and the other finds ran[0] set.
        final boolean[] ran = { false };
        Runnable once = () -> {
            if (ran[0]) return;
            ran[0] = true;
            task.run();
        };
        pendingCallbacks.add(once);
        // Runs the same wrapper after 6000 ms even if no token result has come.
        new Handler(Looper.getMainLooper()).postDelayed(once, 6000);
        showSplash(activity);
        return false;
    }

    // Adds "token.publicKey.authSecret", or the last problem when there is no token.
    static Uri addTokenToUri(Context context, Uri uri) {
        try {
            // Null URIs and links to any other host come back unchanged.
            if (uri == null || !"webapp.example".equals(uri.getHost())) {
                return uri;
            }
            String token = prefs(context).getString("token", null);
            if (token == null) {
                // Without a token the page gets the stored problem text, or "unknown" when none is
                // stored.
                return uri.buildUpon()
                    .appendQueryParameter(
                        "ringwhy",
                        prefs(context).getString("problem", "unknown")
                    )
                    .build();
            }
            KeyPair keys = getOrCreateKeyPair(context);
            ECPublicKey publicKey = (ECPublicKey) keys.getPublic();
            // For token T the value is "T.<87-character key>.<22-character secret>". The token
            // pattern and the URL-safe alphabet contain no '.', so the dots split it into three
            // parts.
            return uri.buildUpon()
                .appendQueryParameter(
                    "ring",
                    token +
                        "." +
                        encodeUrlSafe(WebPushCrypto.encodePublicKey(publicKey)) +
                        "." +
                        encodeUrlSafe(loadAuthSecret(context))
                )
                .build();
        } catch (Exception e) {
            // Any failure while reading keys or building the link gives back the original URI.
            return uri;
        }
    }
}
