// Stand-in for Appirater (the Android port of the rate-this-app prompt, not served here):
// there is no app store here to rate in, so it never prompts.
package com.ijsbrandslob.appirater;

import android.content.Context;

public class Appirater {
    public Appirater(Context context) {
    }

    public void appEnteredForeground(boolean canPromptForRating) {
    }
}
