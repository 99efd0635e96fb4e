// Stub: replaces the obfuscated support-library ContextCompat (android.support.v4.c.a_2);
// hands on to the framework Context's permission check.
package android.support.v4.c;

import android.content.Context;

public class a_2 {

    /** checkSelfPermission: PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
