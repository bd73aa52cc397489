// Stand-in for ASNE's AccessToken (com.github.gorbin:asne-core, not served here).
package com.github.gorbin.asne.core;

public class AccessToken {
    public final String token;
    public final String secret;

    public AccessToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
