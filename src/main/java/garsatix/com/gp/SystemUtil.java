/*
 * Reads the app's display label and version name from the package manager of the given context.
 */
package garsatix.com.gp;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * App name and version name as the package manager reports them.
 */
public class SystemUtil {

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package the manager cannot find gives an empty version name instead of a checked
            // exception.
            return "";
        }
    }
}
