/*
 * Drives MainActivity under Robolectric and checks the address it opens: a splash while the push
 * token is awaited, then a ring parameter of token, public key and auth secret joined by dots, or
 * a ringwhy problem text when no token comes. PushTokenManager keeps static state, so each test
 * begins from a reset done by reflection, and a test that needs a second start calls that reset
 * itself. Time moves only when the main looper is idled, so the 250 ms answers of
 * FirebaseInstallations and FirebaseMessaging and the six-second timeout are stepped through by
 * hand. Further tests call key storage, decryption and the URI rules directly.
 */
package com.jalvetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import L0.e_2;
import L0.k_2;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The address MainActivity opens; tokenUriRules shows that another host comes back unchanged.
     */
    private static final Uri WEB_APP = Uri.parse("https://webapp.example/");

    private final Context context = RuntimeEnvironment.getApplication();

    // PushTokenManager keeps process-wide state, as on a device: each start of the app here
    // begins as a new process does.
    @Before
    public void newProcess() throws Exception {
        // Cleared first so that runWhenTokenReady does not start out treating a token request as
        // already in flight.
        setWaiting(false);
        Field initialized = PushTokenManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        // Drops tasks queued by an earlier test so that they cannot be counted in this one.
        Field pending = PushTokenManager.class.getDeclaredField("pendingCallbacks");
        pending.setAccessible(true);
        ((List<?>) pending.get(null)).clear();
    }

    /**
     * Sets the private static flag that marks a token request as in flight, so a test can queue a
     * task without a real request.
     */
    private static void setWaiting(boolean waiting) throws Exception {
        Field field = PushTokenManager.class.getDeclaredField("waitingForToken");
        field.setAccessible(true);
        field.setBoolean(null, waiting);
    }

    // Long enough for the stand-in's answers, a retry included, and short of the six-second
    // timeout.
    private static void awaitAnswers() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * Takes the Intent the launch started, checks that it is a view Intent and that the activity
     * has finished, then returns the address it opened.
     */
    private static Uri opened(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(activity.isFinishing());
        return intent.getData();
    }

    /**
     * Splits ring on dots into token, public key and auth secret, so any of the three holding a
     * dot would break the split.
     */
    private static String[] ring(Uri uri) {
        assertEquals("webapp.example", uri.getHost());
        return uri.getQueryParameter("ring").split("\\.");
    }

    @Test
    public void firstStartShowsSplashThenOpensWebAppWithTokenAndKeys() {
        // setup runs onCreate; with no stored token, the splash must be on screen and nothing may
        // be started before the answers arrive.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout splash = (FrameLayout) content.getChildAt(0);
        assertEquals(0xffffffff, ((ColorDrawable) splash.getBackground()).getColor());
        ImageView image = (ImageView) splash.getChildAt(0);
        assertEquals(R.drawable.splash, shadowOf(image.getDrawable()).getCreatedFromResId());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();
        // The image is 160 dp, converted to pixels with the display density.
        int size = (int) (160 * activity.getResources().getDisplayMetrics().density);
        assertEquals(size, params.width);
        assertEquals(size, params.height);
        assertEquals(Gravity.CENTER, params.gravity);
        assertNull(shadowOf(activity).getNextStartedActivity());

        awaitAnswers();

        String[] ring = ring(opened(activity));
        assertEquals(3, ring.length);
        // The token is the installation id, 16 random bytes as 22 unpadded Base64url characters,
        // then a colon and the random part.
        assertTrue(ring[0].matches("[A-Za-z0-9_-]{22}:[A-Za-z0-9_-]+"));
        // A 65-byte uncompressed EC point is 520 bits, and 520 / 6 rounds up to 87 unpadded
        // Base64url characters.
        assertEquals(87, ring[1].length());
        // A 16-byte auth secret is 128 bits, and 128 / 6 rounds up to 22 characters.
        assertEquals(22, ring[2].length());
    }

    @Test
    public void laterStartOpensAtOnceWithSameKeys() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitAnswers();
        // Read before the reset, so the second start must reuse the stored token and keys rather
        // than make new ones.
        String[] first = ring(PushTokenManager.addTokenToUri(context, WEB_APP));
        newProcess();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // No idling here: with a token already stored, the web app opens during setup.
        String[] later = ring(opened(activity));
        assertEquals(first[0], later[0]);
        assertEquals(first[1], later[1]);
        assertEquals(first[2], later[2]);
    }

    @Test
    public void failedTokenRequestOpensWebAppWithProblemAfterOneRetry() {
        // An API key not of the AIza form makes registeredId throw, so each token request fails.
        e_2.r(context, new k_2.b_2().c("app").b("not-a-key").e("project").d("").a());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One failed round trip takes two answers: without the retry, the web app would be open
        // by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getNextStartedActivity());
        awaitAnswers();

        // The problem text carries both the FIS_AUTH_ERROR of the token request and the
        // installation's own API key message.
        assertEquals(
            "error:IOException FIS_AUTH_ERROR, installation: API key is invalid",
            opened(activity).getQueryParameter("ringwhy")
        );
    }

    @Test
    public void missingFirebaseSettingIsReported() {
        // Another package name hides the app's string resources, as if none were set.
        Context unset = new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "com.jalvetor.unset";
            }
        };

        // initFirebase reports false and leaves nothing initialized, and the problem then read
        // through the real context is nofirebase.
        assertFalse(PushTokenManager.initFirebase(unset));
        assertFalse(PushTokenManager.initialized());
        assertEquals(
            "nofirebase",
            PushTokenManager.addTokenToUri(context, WEB_APP).getQueryParameter("ringwhy")
        );
    }

    // RFC 8291, Appendix A.
    private static final String UA_PRIVATE = "q1dXpw3UpT5VOmu_cf_v6ih07Aems3njxI-JWgLcM94";
    private static final String UA_PUBLIC = "BCVxsr7N_eNgVRqvHtD0zTZsEc6-VV-JvLexhqUzORcxaOzi6-AYWXvTB"
        + "Hm4bjyPjs7Vd8pZGH6SRpkNtoIAiw4";
    private static final String AUTH_SECRET = "BTBZMqHH6r4Tts7J_aSIgg";
    private static final String BODY = "DGv6ra1nlYgDCS1FRnbzlwAAEABBBP4z9KsN6nGRTbVYI_c7VJSPQTBtkgcy"
        + "27mlmlMoZIIgDll6e3vCYLocInmYWAmS6TlzAC8wEqKK6PBru3jl7A_yl95bQpu6cVPTpK4Mqgkf1CXztLVBSt2"
        + "Ks3oZwbuwXPXLWyouBWLVWGNWQexSgSxsj_Qulcy4a-fN";

    private static byte[] decode(String text) {
        return Base64.getUrlDecoder().decode(text);
    }

    private static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    @Test
    public void webPushSealedToRingKeysDecrypts() throws Exception {
        // The RFC's user agent keys and auth secret, stored as the app stores its own.
        ECParameterSpec curve =
            ((ECPublicKey) WebPushCrypto.generateKeyPair().getPublic()).getParams();
        KeyFactory factory = KeyFactory.getInstance("EC");
        // An uncompressed point: byte 0 is the format prefix, bytes 1 to 32 are x and bytes 33 to
        // 64 are y.
        byte[] point = decode(UA_PUBLIC);
        // The keys go in as standard Base64 of their encoded forms, under the names the app reads;
        // the stored token lets the launch open at once.
        PushTokenManager.prefs(context).edit()
            .putString("private", encode(factory.generatePrivate(new ECPrivateKeySpec(
                new BigInteger(1, decode(UA_PRIVATE)), curve)).getEncoded()))
            .putString("public", encode(factory.generatePublic(new ECPublicKeySpec(new ECPoint(
                new BigInteger(1, Arrays.copyOfRange(point, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(point, 33, 65))), curve)).getEncoded()))
            .putString("auth", encode(decode(AUTH_SECRET)))
            .putString("token", "stored-token-000000000")
            .commit();

        String[] ring = ring(opened(Robolectric.buildActivity(MainActivity.class).setup().get()));
        // The ring gives the public point and the secret back in unpadded Base64url, so they must
        // equal the original strings.
        assertEquals(UA_PUBLIC, ring[1]);
        assertEquals(AUTH_SECRET, ring[2]);

        KeyPair keys = PushTokenManager.getOrCreateKeyPair(context);
        byte[] body = decode(BODY);
        assertEquals(
            "When I grow up, I want to be a watermelon",
            new String(
                WebPushCrypto.decrypt(body, keys, PushTokenManager.loadAuthSecret(context)),
                StandardCharsets.UTF_8
            )
        );
        // A different 16-byte secret must make decryption throw rather than return wrong text.
        assertThrows(
            GeneralSecurityException.class,
            () -> WebPushCrypto.decrypt(body, keys, new byte[16])
        );
        // The same body cut to 102 bytes must also throw.
        assertThrows(
            GeneralSecurityException.class,
            () -> WebPushCrypto.decrypt(Arrays.copyOf(body, 102), keys, decode(AUTH_SECRET))
        );
    }

    @Test
    public void waitingTaskRunsOnceAndMalformedTokenIsNotStored() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] runs = { 0, 0 };
        // With a request marked in flight, runWhenTokenReady returns false and keeps the task for
        // later.
        setWaiting(true);
        assertFalse(PushTokenManager.runWhenTokenReady(activity, () -> runs[0]++));

        // A token with dots would break the ring split, so it must not be stored, yet the waiting
        // task still runs.
        PushTokenManager.saveToken(activity, "dotted.token.is.not.allowed");
        shadowOf(Looper.getMainLooper()).idle();
        // Idling past six seconds shows that the timeout does not run the task a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertEquals(1, runs[0]);
        assertNull(PushTokenManager.prefs(activity).getString("token", null));

        // With no token at all, the task runs once the six seconds are up.
        setWaiting(true);
        assertFalse(PushTokenManager.runWhenTokenReady(activity, () -> runs[1]++));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, runs[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, runs[1]);
    }

    @Test
    public void tokenUriRules() {
        Uri other = Uri.parse("https://elsewhere.example/");
        // Another host comes back as the same object and a null address stays null; with nothing
        // stored, ringwhy is unknown.
        assertSame(other, PushTokenManager.addTokenToUri(context, other));
        assertNull(PushTokenManager.addTokenToUri(context, null));
        assertEquals("unknown", PushTokenManager.addTokenToUri(context, WEB_APP)
            .getQueryParameter("ringwhy"));

        // Angle brackets and quotes become spaces and the text is cut to 360 characters: 5 leading
        // characters and 400 z's give "a b c" and 355 z's.
        PushTokenManager.saveProblem(context, "a<b\"c" + "z".repeat(400));
        assertEquals(
            "a b c" + "z".repeat(355),
            PushTokenManager.addTokenToUri(context, WEB_APP).getQueryParameter("ringwhy")
        );
    }

    @Test
    public void missingAuthSecretRenewsWholeKeySet() throws Exception {
        KeyPair first = PushTokenManager.getOrCreateKeyPair(context);
        byte[] firstSecret = PushTokenManager.loadAuthSecret(context);

        // Without the auth secret, loadAuthSecret returns an empty array, and getOrCreateKeyPair
        // then renews the key pair together with a new 16-byte secret.
        PushTokenManager.prefs(context).edit().remove("auth").commit();
        assertEquals(0, PushTokenManager.loadAuthSecret(context).length);
        KeyPair renewed = PushTokenManager.getOrCreateKeyPair(context);

        assertFalse(Arrays.equals(first.getPublic().getEncoded(), renewed.getPublic().getEncoded()));
        assertEquals(16, PushTokenManager.loadAuthSecret(context).length);
        assertNotEquals(encode(firstSecret), encode(PushTokenManager.loadAuthSecret(context)));
    }
}
