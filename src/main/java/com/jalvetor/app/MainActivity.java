package com.jalvetor.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Firebase is set up once per process.
        if (!PushTokenManager.initialized()) {
            PushTokenManager.initFirebase(this);
        }
        // Opens the web app in the device's browser, with the token and keys when there are any.
        Runnable launch = () -> {
            startActivity(new Intent(
                Intent.ACTION_VIEW,
                PushTokenManager.addTokenToUri(this, Uri.parse("https://webapp.example/"))
            ));
            finish();
        };
        // False means the manager keeps launch and runs it later, exactly once.
        if (PushTokenManager.runWhenTokenReady(this, launch)) {
            launch.run();
        }
    }
}
