// Stand-in for the app's social sign-in networks over ASNE: sign-in services are not rebuilt here. It signs no
// one in: a login request reports an error to the login listener.
package com.zenberel.utils.social;

import com.github.gorbin.asne.core.AccessToken;
import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.SocialNetworkManager;

abstract class UnavailableSocialNetwork extends SocialNetwork {
    UnavailableSocialNetwork(SocialNetworkManager manager) {
        super(manager);
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void requestLogin() {
        if (mOnLoginCompleteListener != null) {
            mOnLoginCompleteListener.onError(getID(), "login", "sign-in is not available", null);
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
