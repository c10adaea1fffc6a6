package com.jalvetor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a device does and prints what the screen shows and the Intent that it started.
 * Run with: mvn -q test -Dtest=StartApp (the name leaves it out of a plain mvn test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Printed before the looper runs, so this is the first screen, before any token answer.
        System.out.println("Screen: " + describe(content.getChildAt(0)));
        // Six seconds reaches the token timeout, by which a waiting start has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("Started: " + (intent == null ? "nothing" : intent.getAction() + " " + intent.getData()));
    }

    private static String describe(View view) {
        if (view == null) {
            return "nothing";
        }
        String text = view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight();
        if (view.getBackground() instanceof ColorDrawable) {
            // %08X prints ARGB, so opaque white is FFFFFFFF.
            text += String.format(" #%08X", ((ColorDrawable) view.getBackground()).getColor());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children print nested in brackets, in child order.
                text += " [" + describe(((ViewGroup) view).getChildAt(i)) + "]";
            }
        }
        return text;
    }
}
