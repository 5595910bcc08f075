/*
 * Static helpers that read attributes from a context's theme, resolving them afresh on each call.
 */
package turtle.oldies.onlinemusic.in;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resources from a context's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int getColor(Context context, int attr) {
        // Recycled in finally, so the typed array is released even if reading throws; a missing
        // value gives black.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, Color.BLACK);
        } finally {
            values.recycle();
        }
    }

    /** The resource the attribute names, 0 for none. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a reference attribute yields its resource id, while a direct
        // value such as an inline color gives 0.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE
                ? value.data : 0;
    }

    /**
     * Wraps the given context rather than changing it, so only views built from the result see the
     * theme.
     */
    public static Context resolveTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /** The color at the theme's disabled alpha. */
    public static int getDisabledColor(Context context, int color) {
        TypedValue value = new TypedValue();
        // Falls back to half alpha when the theme has no disabledAlpha; e.g. opaque alpha 255 ×
        // 0.5 = 127.5 rounds to 128.
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
