// Stand-in for the Ayla Android SDK's UsernameAuthProvider: the e-mail and password to sign in with.
package com.aylanetworks.aylasdk.auth;

public class UsernameAuthProvider {

    public final String email;
    public final String password;

    public UsernameAuthProvider(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
