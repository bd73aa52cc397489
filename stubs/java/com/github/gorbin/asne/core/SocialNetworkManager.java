// Stand-in for ASNE's SocialNetworkManager (com.github.gorbin:asne-core, not served here): a retained
// fragment holding the networks by id; it reports itself initialized once started.
package com.github.gorbin.asne.core;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Networks sit in a map keyed by their id in insertion order; adding a taken id or getting an
 * absent one throws IllegalArgumentException, and every onStart calls any listener set at that
 * time.
 */
public class SocialNetworkManager extends Fragment {
    private final Map<Integer, SocialNetwork> socialNetworks = new LinkedHashMap<>();
    private OnInitializationCompleteListener onInitializationCompleteListener;

    public interface OnInitializationCompleteListener {
        void onSocialNetworkManagerInitialized();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (onInitializationCompleteListener != null) {
            onInitializationCompleteListener.onSocialNetworkManagerInitialized();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (SocialNetwork socialNetwork : socialNetworks.values()) {
            socialNetwork.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void addSocialNetwork(SocialNetwork socialNetwork) {
        if (socialNetworks.containsKey(socialNetwork.getID())) {
            throw new IllegalArgumentException("Social network with id = " + socialNetwork.getID() + " already exists");
        }
        socialNetworks.put(socialNetwork.getID(), socialNetwork);
    }

    public SocialNetwork getSocialNetwork(int id) {
        SocialNetwork socialNetwork = socialNetworks.get(id);
        if (socialNetwork == null) {
            throw new IllegalArgumentException("Social network with id = " + id + " not found");
        }
        return socialNetwork;
    }

    public List<SocialNetwork> getInitializedSocialNetworks() {
        return Collections.unmodifiableList(new ArrayList<>(socialNetworks.values()));
    }

    public void setOnInitializationCompleteListener(OnInitializationCompleteListener listener) {
        onInitializationCompleteListener = listener;
    }
}
