package com.mivorio.dev137436.app249763;

import android.content.Context;

/**
 * The name a page shares as "listening to" when it has no track text: a string resource id, or -1
 * for the app's name.
 */
public final class StationNames {

    private StationNames() {
    }

    /** The id of the name a page starts with: the app's name. */
    public static int getNameResId(Context context) {
        return R.string.app_name;
    }

    public static String getName(Context context, int nameResId) {
        return context.getString(nameResId == -1 ? R.string.app_name : nameResId);
    }
}
