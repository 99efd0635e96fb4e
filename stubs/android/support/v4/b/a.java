// Stub: replaces the obfuscated support-library ActivityCompat (android.support.v4.b.a);
// hands on to the framework Activity's own permission calls.
package android.support.v4.b;

import android.app.Activity;

public class a {

    /** shouldShowRequestPermissionRationale */
    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** requestPermissions: the answer comes to the activity's onRequestPermissionsResult */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
