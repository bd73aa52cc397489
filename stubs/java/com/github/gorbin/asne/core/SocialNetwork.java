// Stand-in for ASNE's SocialNetwork (com.github.gorbin:asne-core, not served here): the base of
// one network's sign-in, kept in a SocialNetworkManager; subclasses do the network's own login.
package com.github.gorbin.asne.core;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;

public abstract class SocialNetwork {
    protected final Fragment mSocialNetworkManager;
    protected OnLoginCompleteListener mOnLoginCompleteListener;

    protected SocialNetwork(Fragment fragment) {
        mSocialNetworkManager = fragment;
    }

    /** The network's id: Twitter 1, Google+ 3, Facebook 4. */
    public abstract int getID();

    public abstract boolean isConnected();

    public abstract void requestLogin();

    public abstract void logout();

    public abstract AccessToken getAccessToken();

    public void setOnLoginCompleteListener(OnLoginCompleteListener listener) {
        mOnLoginCompleteListener = listener;
    }

    /** Results of activities the network started, passed on by its SocialNetworkManager. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
