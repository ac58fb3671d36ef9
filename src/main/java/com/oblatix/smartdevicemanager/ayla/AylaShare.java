/*
 * Describes one sharing grant, linking a resource with an owner and a user, each with profile
 * details. QueryForCustomer fetches the shares for an email through AylaApi's wifi service and
 * hands the optional callback a map keyed by resourceId.
 */
package com.oblatix.smartdevicemanager.ayla;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings("unused")
public class AylaShare {
    public int key;
    public String userEmail;
    public int userId;
    public int ownerId;
    public Profile userProfile;
    public Profile ownerProfile;
    public String resourceId;
    public String resourceName;
    public int grantId;

    public static class Profile {
        public String firstname;
        public String lastname;
        public String email;
    }

    public static class Wrapped {
        public AylaShare share;
    }

    public static void QueryForCustomer(String email, final AylaSharesCallback cb) {
        AylaApi.getWifiService().queryShares(email, new Callback<List<AylaShare>>() {
            @Override
            public void success(List<AylaShare> shares, Response response) {
                if (cb != null) {
                    Map<String,AylaShare> sharesMap = new HashMap<>();
                    for (AylaShare share : shares) {
                        // When two shares have the same resourceId, the later one in the list
                        // replaces the earlier one.
                        sharesMap.put(share.resourceId, share);
                    }
                    cb.success(sharesMap);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (cb != null) {
                    // Failure yields null, so callers can tell it from having no shares.
                    cb.success(null);
                }
            }
        });
    }

    public interface AylaSharesCallback {
        void success(Map<String,AylaShare> shares);
    }
}
