// Stand-in for the Facebook SDK's ShareDialog (facebook-share, not usable here):
// there is no Facebook app or web dialog here, so showing shares nothing.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public ShareDialog(Activity activity) {
    }

    public void show(ShareLinkContent content) {
    }
}
