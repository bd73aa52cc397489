// Stand-in for the app's Twitter sign-in over ASNE: sign-in services are not rebuilt here. It signs no one
// in: a login request reports an error to the login listener.
package com.zenberel.utils.social;

import android.app.Activity;

import com.github.gorbin.asne.core.AccessToken;
import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.SocialNetworkManager;


public class ZenberelTwitterSocialNetwork extends SocialNetwork {
    public ZenberelTwitterSocialNetwork(SocialNetworkManager manager, Activity activity, String consumerKey, String consumerSecret, String redirectUri) {
        super(manager);
    }

    @Override
    public int getID() {
        return 1;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void requestLogin() {
        if (mOnLoginCompleteListener != null) {
            mOnLoginCompleteListener.onError(getID(), "login", "Twitter sign-in is not available", null);
        }
    }

    @Override
    public void logout() {
    }

    @Override
    public AccessToken getAccessToken() {
        return null;
    }
}
