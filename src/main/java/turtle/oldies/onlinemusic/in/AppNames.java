/*
 * Static helpers that turn string resource ids, the app label's included, into text through a
 * given Context.
 */
package turtle.oldies.onlinemusic.in;

import android.content.Context;

/**
 * The app's display names, by string resource.
 */
public final class AppNames {
    /**
     * Private so the helper is never instantiated.
     */
    private AppNames() {
    }

    /** The resource of the app's label. */
    public static int getDefaultNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
