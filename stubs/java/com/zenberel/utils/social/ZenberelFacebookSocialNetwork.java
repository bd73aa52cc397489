// Stand-in for the app's Facebook sign-in over ASNE: sign-in services are not rebuilt here. It signs
// in the device's account of it (see SignInSocialNetwork).
package com.zenberel.utils.social;

import android.app.Activity;

import com.github.gorbin.asne.core.SocialNetworkManager;

import java.util.List;

public class ZenberelFacebookSocialNetwork extends SignInSocialNetwork {
    public ZenberelFacebookSocialNetwork(SocialNetworkManager manager, Activity activity, List<String> permissions) {
        super(manager);
    }

    @Override
    public int getID() {
        return 4;
    }
}
