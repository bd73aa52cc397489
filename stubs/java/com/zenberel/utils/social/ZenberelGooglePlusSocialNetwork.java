// Stand-in for the app's Google+ sign-in over ASNE: sign-in services are not rebuilt here. It signs no one
// in: a login request reports an error to the login listener.
package com.zenberel.utils.social;

import android.app.Activity;

import com.github.gorbin.asne.core.AccessToken;
import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.SocialNetworkManager;
import com.github.gorbin.asne.core.listener.OnRequestAccessTokenCompleteListener;

public class ZenberelGooglePlusSocialNetwork extends SocialNetwork {
    public ZenberelGooglePlusSocialNetwork(SocialNetworkManager manager, Activity activity) {
        super(manager);
    }

    @Override
    public int getID() {
        return 3;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void requestLogin() {
        if (mOnLoginCompleteListener != null) {
            mOnLoginCompleteListener.onError(getID(), "login", "Google+ sign-in is not available", null);
        }
    }

    @Override
    public void logout() {
    }

    @Override
    public AccessToken getAccessToken() {
        return null;
    }

    public void requestIdToken(OnRequestAccessTokenCompleteListener listener) {
        listener.onError(getID(), "id_token", "Google+ sign-in is not available", null);
    }
}
