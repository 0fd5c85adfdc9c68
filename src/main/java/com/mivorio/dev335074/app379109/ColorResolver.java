package com.mivorio.dev335074.app379109;

import android.content.Context;

/**
 * The app's name, which a share falls back to when there is no track to name.
 */
public class ColorResolver {

    /** The string resource of the app's name. */
    public static int resolve(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String resolve(Context context, int nameId) {
        return context.getString(nameId);
    }
}
