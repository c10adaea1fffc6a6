// Stand-in for the Firebase app, under the program's own name: it holds the default app's options
// for one application.
package L0;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class e_2 {
    private static e_2 defaultApp;

    private final Context context;
    private final k_2 options;

    private e_2(Context context, k_2 options) {
        this.context = context;
        this.options = options;
    }

    // The apps initialized for the context's application: the default app, or none.
    public static List<e_2> k(Context context) {
        return defaultApp != null && defaultApp.context == context.getApplicationContext()
            ? Collections.singletonList(defaultApp)
            : Collections.emptyList();
    }

    // Initializes the default app with the options.
    public static e_2 r(Context context, k_2 options) {
        // Replaces any default app here; FirebaseApp throws IllegalStateException when one already
        // exists.
        defaultApp = new e_2(context.getApplicationContext(), options);
        return defaultApp;
    }

    public static e_2 getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return context;
    }

    public k_2 getOptions() {
        return options;
    }
}
