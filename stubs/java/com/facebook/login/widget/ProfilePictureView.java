// Stand-in for the Facebook SDK's ProfilePictureView (facebook-login, not usable here): only its log tag is used.
package com.facebook.login.widget;

public class ProfilePictureView {
    public static final String TAG = "ProfilePictureView";

    private ProfilePictureView() {
    }
}
