/*
 * Sets up Facebook, Twitter and Google+ login through the ASNE SocialNetworkManager fragment and
 * reports results to one SocialManagerOnCompleteListener. The constructor reuses a manager
 * fragment already attached under SOCIAL_NETWORK_TAG and registers networks only when none are
 * initialized. It then makes this instance the login listener of each network. After
 * onNetworksInitialized, callers start a login with authViaNetwork; onLoginSuccess hands on the
 * token and secret, asking Google+ for an ID token first, and onError reports onLoginError.
 */
package com.zenberel.utils.social;

import android.app.Activity;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.syvavex.base.BaseApplication;
import com.github.gorbin.asne.core.AccessToken;
import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.SocialNetworkManager;
import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestAccessTokenCompleteListener;

import java.util.ArrayList;
import java.util.Arrays;

public class SocialManager implements SocialNetworkManager.OnInitializationCompleteListener, OnLoginCompleteListener {

    public final static String  SOCIAL_NETWORK_TAG = "soc_network_tag";
    /**
     * These are read once at class initialization, so the application instance must exist before
     * SocialManager is first used.
     */
    private final static String TWITTER_CONSUMER_KEY = BaseApplication.getInstance().getTwitterKey();
    private final static String TWITTER_CONSUMER_SECRET_KEY = BaseApplication.getInstance().getTwitterSecretKey();
    private final static String TWITTER_REDIRECT_URI = BaseApplication.getInstance().getTwitterRedirectURI();
    /** Social networks Manager */
    private SocialNetworkManager socialNetworkManager;
    /** Inner listener */
    private SocialManagerOnCompleteListener onLoginListener;

    /**
     * Networks are added to socialNetworkManager, so this must run after that field is assigned.
     * Facebook is asked for the public_profile and email permissions.
     */
    private void initSocNetworks(final Activity context){
        /*
        Setup list of social networks
         */
        ArrayList<String> fbScope = new ArrayList<>();
        fbScope.addAll(Arrays.asList("public_profile", "email"));
        SocialNetwork socialNetwork = new ZenberelFacebookSocialNetwork(socialNetworkManager, context, fbScope);
        socialNetworkManager.addSocialNetwork(socialNetwork);

        socialNetwork = new ZenberelTwitterSocialNetwork(
                socialNetworkManager, context,
                TWITTER_CONSUMER_KEY,
                TWITTER_CONSUMER_SECRET_KEY,
                TWITTER_REDIRECT_URI);
        socialNetworkManager.addSocialNetwork(socialNetwork);

        socialNetwork = new ZenberelGooglePlusSocialNetwork(socialNetworkManager, context);
        socialNetworkManager.addSocialNetwork(socialNetwork);
    }

    public interface SocialManagerOnCompleteListener
    {
        /**
         * After SocialManager has been initialized
         */
        void onNetworksInitialized();
        void onLoginSuccess(int networkId, String accessTocken, String secretToken);

        void onLoginError();
    }

    /**
     * Listener which would be informed about success or errorы
     * @param listener callback
     */
    public SocialManager(final AppCompatActivity context, final SocialManagerOnCompleteListener listener) {
        onLoginListener = listener;

        // The manager is a fragment found by tag, so a SocialManager created again on the same
        // activity reuses it and its networks instead of adding a second one.
        socialNetworkManager = (SocialNetworkManager) context.getSupportFragmentManager().findFragmentByTag(SOCIAL_NETWORK_TAG);
        if (socialNetworkManager == null) {
            socialNetworkManager = new SocialNetworkManager();
            initSocNetworks(context);
            context.getSupportFragmentManager().beginTransaction().add(socialNetworkManager, SOCIAL_NETWORK_TAG).commit();
            socialNetworkManager.setOnInitializationCompleteListener(this);
        } else {
            if (socialNetworkManager.getInitializedSocialNetworks().isEmpty()) {
                initSocNetworks(context);
                socialNetworkManager.setOnInitializationCompleteListener(this);
            }else{
                // Networks are already initialized, so this instance is set as their login
                // listener directly, and onNetworksInitialized is not called in this branch.
                for (SocialNetwork socialNetwork : socialNetworkManager.getInitializedSocialNetworks()) {
                    socialNetwork.setOnLoginCompleteListener(this);
                }
            }
        }
    }

    /**
     * Login to desired social netwotk
     * @param networkId social network id
     */
    public void authViaNetwork(int networkId){
        SocialNetwork socialNetwork = socialNetworkManager.getSocialNetwork(networkId);
        // Login is requested only for a network that is not connected and whose id is not 0;
        // otherwise this method does nothing and triggers no callback.
        if (!socialNetwork.isConnected() && networkId != 0) {
            socialNetwork.requestLogin();
        }
    }

    /**
     * Logout from desired social netwotk
     * @param networkId social network id
     */
    public void  logoutFromNetwork(int networkId) {
        socialNetworkManager.getSocialNetwork(networkId).logout();
    }

    @Override
    public void onSocialNetworkManagerInitialized() {
        // The login listener is attached before the caller is told, so a login started from
        // onNetworksInitialized reports back here.
        for (SocialNetwork socialNetwork : socialNetworkManager.getInitializedSocialNetworks()) {
            socialNetwork.setOnLoginCompleteListener(this);
        }
        onLoginListener.onNetworksInitialized();
    }

    @Override
    public void onLoginSuccess(final int networkId) {
        Log.d("SocialManager", "onLoginSuccess=" + networkId);

        // Ids 4 and 1 pass the stored access token and secret straight on, 3 needs an extra
        // ID-token request, and any other id is only logged.
        switch (networkId) {
            case 4: // Facebook
            case 1: { // Twitter
                onLoginListener.onLoginSuccess(networkId,
                        socialNetworkManager.getSocialNetwork(networkId).getAccessToken().token,
                        socialNetworkManager.getSocialNetwork(networkId).getAccessToken().secret);
                break;
            }

            case 3: { // Google+
                ZenberelGooglePlusSocialNetwork socialNetwork = (ZenberelGooglePlusSocialNetwork)socialNetworkManager.getSocialNetwork(networkId);
                // The ID token arrives asynchronously, so for Google+ the caller's onLoginSuccess
                // comes later and carries that token's token and secret fields.
                socialNetwork.requestIdToken(new OnRequestAccessTokenCompleteListener() {
                    @Override
                    public void onRequestAccessTokenComplete(int networkId, AccessToken accessTokenData) {
                        onLoginListener.onLoginSuccess(networkId, accessTokenData.token, accessTokenData.secret);
                    }

                    @Override
                    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {

                    }
                });
            }
        }
    }

    @Override
    public void onError(int networkId, String requestID, String errorMessage, Object data) {
        // Any error from a network where this instance is the login listener ends in onLoginError,
        // without the id or message.
        Log.d("SocialManager", "onLoginSuccess=" + networkId);
        onLoginListener.onLoginError();
    }

}
