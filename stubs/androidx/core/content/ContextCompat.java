// Stand-in for AndroidX core's ContextCompat (not served by the registries here): only the member
// this project calls, handing on to the framework.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
