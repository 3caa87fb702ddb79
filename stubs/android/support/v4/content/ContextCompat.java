/*
 * Replacement for the Android support library's ContextCompat, which the registries here do not
 * serve: the context's own permission check.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
