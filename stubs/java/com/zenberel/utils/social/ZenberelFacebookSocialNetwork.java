// Stand-in for the app's Facebook sign-in over ASNE: sign-in services are not rebuilt here. It signs no one
// in (see UnavailableSocialNetwork).
package com.zenberel.utils.social;

import android.app.Activity;

import com.github.gorbin.asne.core.SocialNetworkManager;

import java.util.List;

public class ZenberelFacebookSocialNetwork extends UnavailableSocialNetwork {
    public ZenberelFacebookSocialNetwork(SocialNetworkManager manager, Activity activity, List<String> permissions) {
        super(manager);
    }

    @Override
    public int getID() {
        return 4;
    }
}
