// Stand-in for the app's Twitter sign-in over ASNE: sign-in services are not rebuilt here. It signs
// in the device's account of it (see SignInSocialNetwork).
package com.zenberel.utils.social;

import android.app.Activity;

import com.github.gorbin.asne.core.SocialNetworkManager;


public class ZenberelTwitterSocialNetwork extends SignInSocialNetwork {
    public ZenberelTwitterSocialNetwork(SocialNetworkManager manager, Activity activity, String consumerKey, String consumerSecret, String redirectUri) {
        super(manager);
    }

    @Override
    public int getID() {
        return 1;
    }
}
