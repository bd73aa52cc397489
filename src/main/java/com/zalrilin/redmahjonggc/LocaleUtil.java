package com.zalrilin.redmahjonggc;

import android.content.Context;

/**
 * Looks up the app's localized strings by resource name, for names that arrive from the game
 * engine or are built from its values.
 */
public class LocaleUtil {

    /**
     * Returns the string resource of the given name. Throws Resources.NotFoundException when the
     * app has no string of that name; callers rely on this to fall back to another text.
     */
    public static String getLocalizedStringByStringIdentifier(Context context, String identifier) {
        // An unknown name gives identifier 0, which getString rejects with that exception.
        return context.getString(context.getResources().getIdentifier(identifier, "string", context.getPackageName()));
    }
}
