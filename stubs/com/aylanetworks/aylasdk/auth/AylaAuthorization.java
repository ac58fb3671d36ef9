// Stand-in for the Ayla Android SDK's AylaAuthorization: the sign-in answer (tokens, role, role tags).
package com.aylanetworks.aylasdk.auth;

public class AylaAuthorization {

    public static class RoleTag {
        public String key;
        public String value;
    }

    private String accessToken;
    private String refreshToken;
    private String role;
    private long expiresIn;
    private RoleTag[] roleTags;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getRole() {
        return role;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public RoleTag[] getRoleTags() {
        return roleTags;
    }
}
