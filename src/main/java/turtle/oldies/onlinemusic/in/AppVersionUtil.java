/*
 * Reads the running app's own version name through its Context, with the package looked up by the
 * context's own package name.
 */
package turtle.oldies.onlinemusic.in;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppVersionUtil {
    /**
     * The app's version name from the package manager, or "" when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
