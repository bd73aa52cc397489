// Stand-in for the app's Google+ sign-in over ASNE: sign-in services are not rebuilt here. It signs
// in the device's account of it (see SignInSocialNetwork).
package com.zenberel.utils.social;

import android.app.Activity;

import com.github.gorbin.asne.core.SocialNetworkManager;
import com.github.gorbin.asne.core.listener.OnRequestAccessTokenCompleteListener;

public class ZenberelGooglePlusSocialNetwork extends SignInSocialNetwork {
    public ZenberelGooglePlusSocialNetwork(SocialNetworkManager manager, Activity activity) {
        super(manager);
    }

    @Override
    public int getID() {
        return 3;
    }

    public void requestIdToken(OnRequestAccessTokenCompleteListener listener) {
        listener.onRequestAccessTokenComplete(getID(), getAccessToken());
    }
}
