// Stand-in for the app's social sign-in networks over ASNE: the service's own sign-in screen can't be had here,
// so a login signs in the device's one account of that service at once and reports success to the login
// listener. The access token (and secret) it hands over stays the same for that account from login to login;
// logout only drops the connection.
package com.zenberel.utils.social;

import com.github.gorbin.asne.core.AccessToken;
import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.SocialNetworkManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

abstract class SignInSocialNetwork extends SocialNetwork {
    /** The device's account of each service (by network id), as its token. */
    private static final Map<Integer, AccessToken> deviceAccounts = new ConcurrentHashMap<>();
    private boolean connected;

    SignInSocialNetwork(SocialNetworkManager manager) {
        super(manager);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void requestLogin() {
        connected = true;
        if (mOnLoginCompleteListener != null) {
            mOnLoginCompleteListener.onLoginSuccess(getID());
        }
    }

    @Override
    public void logout() {
        connected = false;
    }

    @Override
    public AccessToken getAccessToken() {
        if (!connected) return null;
        // only Twitter (OAuth 1) has a token secret
        return deviceAccounts.computeIfAbsent(getID(), id -> new AccessToken(UUID.randomUUID().toString(),
                id == 1 ? UUID.randomUUID().toString() : null));
    }
}
