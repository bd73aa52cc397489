// Stand-in for Firebase Authentication's PhoneAuthCredential (firebase-auth, not served here).
package com.google.firebase.auth;

public class PhoneAuthCredential {
    private final String smsCode;

    PhoneAuthCredential(String smsCode) {
        this.smsCode = smsCode;
    }

    public String getSmsCode() {
        return smsCode;
    }
}
