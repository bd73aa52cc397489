// Stand-in for Amplitude's Identify (com.amplitude:android-sdk, not served here).
package com.amplitude.api;

public class Identify {
    public Identify set(String property, String value) {
        return this;
    }
}
