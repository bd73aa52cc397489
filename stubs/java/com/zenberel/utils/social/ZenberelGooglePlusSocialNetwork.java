// Stand-in for the app's Google+ sign-in over ASNE: sign-in services are not rebuilt here. It signs no one
// in (see UnavailableSocialNetwork).
package com.zenberel.utils.social;

import android.app.Activity;

import com.github.gorbin.asne.core.SocialNetworkManager;
import com.github.gorbin.asne.core.listener.OnRequestAccessTokenCompleteListener;

public class ZenberelGooglePlusSocialNetwork extends UnavailableSocialNetwork {
    public ZenberelGooglePlusSocialNetwork(SocialNetworkManager manager, Activity activity) {
        super(manager);
    }

    @Override
    public int getID() {
        return 3;
    }

    public void requestIdToken(OnRequestAccessTokenCompleteListener listener) {
        listener.onError(getID(), "id_token", "Google+ sign-in is not available", null);
    }
}
