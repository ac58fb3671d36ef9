/*
 * Holds the signed-in session as a single static instance. login signs in through the Ayla SDK,
 * wraps the returned AylaAuthorization, registers it with AylaApi and hands it to the caller;
 * logout clears both. Role checks, dealer id and expiry are read from that authorization. The
 * current-customer and current-device selections live on the same instance, so they vanish on
 * logout. The shares map backs deviceIsShared and is filled by the share queries and the share and
 * unshare calls, each of which is asynchronous and writes into whichever instance is current when
 * its response arrives.
 */
package com.oblatix.smartdevicemanager.ayla;

import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.auth.AylaAuthorization;
import com.aylanetworks.aylasdk.auth.UsernameAuthProvider;
import com.aylanetworks.aylasdk.change.ListChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.oblatix.smartdevicemanager.util.OpCounter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AylaAuth
{
    public static class RoleTag
    {
        public String key;
        public String value;
    }

    /**
     * Request body for sign-in: the user's email and password, with the app id and secret nested
     * as user.application.
     */
    public static class LoginParams
    {
        public static class User
        {
            public static class Application
            {
                public String appId;
                public String appSecret;
            }

            public Application application;
            public String email;
            public String password;
        }

        public User user;

        public LoginParams(String email, String password)
        {
            this.user = new User();
            this.user.email = email;
            this.user.password = password;
            this.user.application = new User.Application();
            this.user.application.appId = "AYLA_APP_ID_PLACEHOLDER";
            this.user.application.appSecret = "AYLA_APP_SECRET_PLACEHOLDER";
        }
    }

    /**
     * Body for the reset request: the email, the app credentials, and a template id chosen by
     * language code.
     */
    public static class ResetPasswordParams
    {
        public static class User
        {
            public static class Application
            {
                public String appId;
                public String appSecret;
            }

            public Application application;
            public String email;
        }

        public String emailTemplateId;
        public User user;

        public ResetPasswordParams(String email, String langCode)
        {
            // Template id is the language code appended to a fixed stem, e.g. langCode "en" gives
            // "reset_password_en".
            this.emailTemplateId = "reset_password_" + langCode;
            this.user = new User();
            this.user.email = email;
            this.user.application = new User.Application();
            this.user.application.appId = "AYLA_APP_ID_PLACEHOLDER";
            this.user.application.appSecret = "AYLA_APP_SECRET_PLACEHOLDER";
        }
    }

    private static final String TAG_DEALER_ID = "dealer_id";

    private static final String ROLE_END_USER = "EndUser";
    private static final String ROLE_DEALER = "OEM::Oblatix::Dealer";
    private static final String ROLE_ADMIN = "OEM::Admin";

    /**
     * The signed-in session; null means logged out. It is set only by login and cleared only by
     * logout, and the static helpers read it.
     */
    private static AylaAuth current = null;

    public static AylaAuth getCurrent()
    {
        return current;
    }

    public static boolean isLoggedIn()
    {
        return current != null;
    }

    private String email;
    /**
     * expiresAt and dealerId are caches filled lazily from aylaAuth on their first read.
     */
    private transient DateTime expiresAt;
    private transient String dealerId;
    /**
     * Customer and device picked for viewing; the static setters ignore calls made while logged
     * out.
     */
    private AylaUser currentCustomer = null;
    private AylaDevice currentDevice = null;

    /**
     * Keyed by each share's resourceId, while deviceIsShared and unshareFromDealer look entries up
     * by DSN, so the two must match for a share to be found.
     */
    private Map<String, AylaShare> shares = new HashMap<>();

    /**
     * Backs every role, token, tag and expiry read; it must be non-null, since those getters call
     * it without a check.
     */
    private transient AylaAuthorization aylaAuth;

    public AylaAuth(String email, AylaAuthorization aylaAuth)
    {
        this.email = email;
        this.aylaAuth = aylaAuth;
        getExpiresAt();
    }

    public String getEmail()
    {
        return this.email;
    }

    public String getAccessToken()
    {
        return this.aylaAuth.getAccessToken();
    }

    public String getRefreshToken()
    {
        return this.aylaAuth.getRefreshToken();
    }

    public String getRole()
    {
        return this.aylaAuth.getRole();
    }

    /**
     * The expiry is counted from sign-in, when the constructor first calls this getter. For
     * example, expiresIn 3600 gives one hour after sign-in, and the value is then fixed.
     */
    public DateTime getExpiresAt()
    {
        if (this.expiresAt == null)
        {
            this.expiresAt = DateTime.now().plusSeconds((int)this.aylaAuth.getExpiresIn());
        }
        return this.expiresAt;
    }

    /**
     * Returns the id of the dealer the current user is assigned to
     * @return The dealer's ID
     */
    public String getDealerId()
    {
        // Takes the value of the first role tag whose key is dealer_id and caches it; when no tag
        // matches, dealerId stays null and the scan repeats on the next call.
        if (this.dealerId == null && this.aylaAuth.getRoleTags() != null && this.aylaAuth.getRoleTags().length > 0)
        {
            for (AylaAuthorization.RoleTag aylaRoleTag : this.aylaAuth.getRoleTags())
            {
                if (aylaRoleTag.key.equals(TAG_DEALER_ID))
                {
                    this.dealerId = aylaRoleTag.value;
                    break;
                }
            }
        }
        return this.dealerId;
    }

    public boolean isDealer()
    {
        // Exact match against the role string; the three role checks use different constants, so
        // at most one of them is true.
        return this.aylaAuth.getRole().equals(ROLE_DEALER);
    }

    public static boolean currentIsDealer()
    {
        // The static variants give false while logged out instead of failing on a null session.
        AylaAuth current = AylaAuth.getCurrent();
        return current != null && current.isDealer();
    }

    public boolean isAdmin()
    {
        return this.aylaAuth.getRole().equals(ROLE_ADMIN);
    }

    public static boolean currentIsAdmin()
    {
        AylaAuth current = AylaAuth.getCurrent();
        return current != null && current.isAdmin();
    }

    public boolean isEndUser()
    {
        return this.aylaAuth.getRole().equals(ROLE_END_USER);
    }

    public static boolean currentIsEndUser()
    {
        AylaAuth current = AylaAuth.getCurrent();
        return current != null && current.isEndUser();
    }

    public static AylaUser getCurrentCustomer()
    {
        // Falls back to AylaUser.getCurrent() when there is no session or no customer has been
        // selected.
        return AylaAuth.current != null && AylaAuth.current.currentCustomer != null ? AylaAuth.current.currentCustomer : AylaUser.getCurrent();
    }

    public static void setCurrentCustomer(AylaUser currentCustomer)
    {
        if (AylaAuth.current != null)
        {
            AylaAuth.current.currentCustomer = currentCustomer;
        }
    }

    public static AylaDevice getCurrentDevice()
    {
        return AylaAuth.current != null ? AylaAuth.current.currentDevice : null;
    }

    public static void setCurrentDevice(AylaDevice currentDevice)
    {
        if (AylaAuth.current != null)
        {
            AylaAuth.current.currentDevice = currentDevice;
        }
    }

    /**
     * Refreshes the shares for one customer's devices with one receivedShares request per device;
     * cb.success is called in every outcome, with null when logged out.
     */
    public static void queryCustomerShares(AylaUser customer, AuthCallback cb)
    {
        if (AylaAuth.current == null)
        {
            cb.success(AylaAuth.current);
            return;
        }

        // Entries for this customer's devices are dropped before querying, so a device whose
        // request fails or returns no share ends up counted as unshared.
        if (customer.getDevices() != null)
        {
            for (AylaDevice device : customer.getDevices())
            {
                AylaAuth.current.shares.remove(device.getDsn());
            }
        }

        if (customer.getDevices() == null || customer.getDevices().size() == 0)
        {
            cb.success(AylaAuth.current);
            return;
        }

        // One count per device. Success and failure both decrement, and cb.success runs when
        // decrement returns true, so request errors are never passed to cb.
        final OpCounter ops = new OpCounter(customer.getDevices().size());
        Callback<List<AylaShare.Wrapped>> callback = new Callback<List<AylaShare.Wrapped>>()
        {
            @Override
            public void success(List<AylaShare.Wrapped> sharesWrapped, Response response)
            {
                // A logout while the request was in flight leaves current null, and the returned
                // shares are then dropped.
                if (current != null)
                {
                    for (AylaShare.Wrapped shareWrapped : sharesWrapped)
                    {
                        current.shares.put(shareWrapped.share.resourceId, shareWrapped.share);
                    }
                }
                if (ops.decrement())
                {
                    cb.success(AylaAuth.current);
                }
            }

            @Override
            public void failure(RetrofitError error)
            {
                if (ops.decrement())
                {
                    cb.success(AylaAuth.current);
                }
            }
        };

        // Admins first look up the customer's dealer and send its id, or null when there is none,
        // with each request; other roles send null.
        if (AylaAuth.current.isAdmin())
        {
            customer.queryDealer(dealer ->
            {
                Integer dealerId = dealer != null ? dealer.getId() : null;
                for (AylaDevice device : customer.getDevices())
                {
                    AylaApi.getUserService().receivedShares(device.getDsn(), dealerId, callback);
                }
            });
        }
        else
        {
            for (AylaDevice device : customer.getDevices())
            {
                AylaApi.getUserService().receivedShares(device.getDsn(), null, callback);
            }
        }
    }

    /**
     * Only end users fetch their owned shares; other roles and a missing session get cb.success at
     * once with the map untouched.
     */
    public static void queryShares(AuthCallback cb)
    {
        if (AylaAuth.current == null)
        {
            cb.success(AylaAuth.current);
            return;
        }

        if (currentIsEndUser())
        {
            AylaApi.getUserService().ownedShares(new Callback<List<AylaShare.Wrapped>>()
            {
                @Override
                public void success(List<AylaShare.Wrapped> sharesWrapped, Response response)
                {
                    if (AylaAuth.current != null)
                    {
                        // Clearing before refilling removes shares the server no longer returns;
                        // on failure the old map is kept and cb still gets success.
                        AylaAuth.current.shares.clear();
                        for (AylaShare.Wrapped shareWrapped : sharesWrapped)
                        {
                            AylaAuth.current.shares.put(shareWrapped.share.resourceId, shareWrapped.share);
                        }
                    }
                    cb.success(AylaAuth.current);
                }

                @Override
                public void failure(RetrofitError error)
                {
                    cb.success(AylaAuth.current);
                }
            });
        }
        else
        {
            cb.success(AylaAuth.current);
        }
    }

    /**
     * Creates a share for the device and records the returned share under its resourceId; cb may
     * be null.
     */
    public static void shareWithDealer(String dsn, ShareCallback cb)
    {
        AylaApi.getWifiService().createShare(dsn, new Callback<AylaShare>()
        {
            @Override
            public void success(AylaShare share, Response response)
            {

                if (share != null && AylaAuth.current != null)
                {
                    AylaAuth.current.shares.put(share.resourceId, share);
                }
                if (cb != null)
                {
                    cb.success(AylaAuth.current);
                }
            }

            @Override
            public void failure(RetrofitError error)
            {
                if (cb != null)
                {
                    cb.failure(AylaAuth.current);
                }
            }
        });
    }

    public static void unshareFromDealer(String dsn, ShareCallback cb)
    {
        AylaApi.getWifiService().removeShare(dsn, new Callback<Response>()
        {
            @Override
            public void success(Response result, Response response)
            {
                if (AylaAuth.current != null)
                {
                    // Removes the entry keyed by the DSN, the same key deviceIsShared checks.
                    AylaAuth.current.shares.remove(dsn);
                }
                if (cb != null)
                {
                    cb.success(AylaAuth.current);
                }
            }

            @Override
            public void failure(RetrofitError error)
            {
                if (cb != null)
                {
                    cb.failure(AylaAuth.current);
                }
            }
        });
    }

    public static boolean deviceIsShared(String dsn)
    {
        return AylaAuth.current != null && AylaAuth.current.shares.containsKey(dsn);
    }

    public static void logout()
    {
        // Dropping the instance also discards the selected customer, device and shares held on it.
        AylaAuth.current = null;
        AylaApi.setAuth(null);
    }

    public static void login(final String email, final String password, final LoginCallback cb)
    {
        AylaApi.getAylaNetworks().getLoginManager().signIn(new UsernameAuthProvider(email, password), AylaApi.SESSION_NAME, new com.android.volley.Response.Listener<AylaAuthorization>() {
            public void onResponse(AylaAuthorization aylaAuth) {
                // The session is made current and registered with AylaApi before cb.success runs,
                // so getCurrent() already returns it inside the callback.
                AylaAuth.current = new AylaAuth(email, aylaAuth);
                AylaApi.setAuth(AylaAuth.current);
                final AylaDeviceManager deviceManager = AylaApi.getAylaNetworks().getSessionManager(AylaApi.SESSION_NAME).getDeviceManager();
                // Polling is switched off: the interval is set to the largest int and, once the
                // manager's init completes, every device it holds is marked as not permitted to
                // poll.
                deviceManager.setPollInterval(Integer.MAX_VALUE);
                deviceManager.addListener(new AylaDeviceManager.DeviceManagerListener() {
                    public void deviceManagerError(AylaError aylaError) {
                    }

                    public void deviceManagerStateChanged(AylaDeviceManager.DeviceManagerState previousState, AylaDeviceManager.DeviceManagerState newState) {
                    }

                    public void deviceListChanged(ListChange listChange) {
                    }

                    public void deviceManagerInitComplete(Map<String, AylaError> map) {
                        for (com.aylanetworks.aylasdk.AylaDevice device : deviceManager.getDevices()) {
                            device.setPollingPermitted(false);
                        }
                    }

                    public void deviceManagerInitFailure(AylaError aylaError, AylaDeviceManager.DeviceManagerState deviceManagerState) {
                    }
                });
                // Runs right after the listener is added, without waiting for the device manager
                // to finish initializing.
                cb.success(AylaAuth.current);
            }
        }, new ErrorListener() {
            public void onErrorResponse(AylaError error) {
                // Only auth errors are inspected: a message containing "confirm your account" maps
                // to confirm, and every other error, including non-auth ones, maps to invalid.
                if (error.getErrorType() != AylaError.ErrorType.AuthError) {
                    cb.invalid();
                    return;
                }
                String message = error.getMessage();
                if (message != null && message.contains("confirm your account")) {
                    cb.confirm();
                } else {
                    cb.invalid();
                }
            }
        });
    }

    /**
     * Initiates a password reset in which the user must complete the steps in an email
     * received at their email address
     * @param email The email address where the password reset email should be sent
     * @param langCode Suffix appended to the reset email template id
     * @param cb The callback to be executed once the outcome of the operation is known
     */
    public static void resetPassword(String email, String langCode, ResetPasswordCallback cb)
    {
        Callback<Response> callback = new Callback<Response>()
        {
            @Override
            public void success(Response result, Response response)
            {
                cb.success();
            }

            @Override
            public void failure(RetrofitError error)
            {
                // A 422 response is read for error.email: "not found" in any case gives invalid,
                // and any other 422 gives confirm. All other failures give invalid.
                if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 422)
                {
                    // Read as a Map: Gson cannot fill a JSONObject, which then came out empty.
                    Map<?, ?> map = (Map<?, ?>) error.getBodyAs(Map.class);
                    JSONObject body = map != null ? new JSONObject(map) : null;
                    JSONObject errors = body != null ? body.optJSONObject("error") : null;
                    String emailError = errors != null ? errors.optString("email") : null;
                    if (emailError != null && emailError.equalsIgnoreCase("not found"))
                    {
                        cb.invalid();
                    }
                    else
                    {
                        cb.confirm();
                    }
                }
                else
                {
                    cb.invalid();
                }
            }
        };
        AylaApi.getUserService().resetPassword(new ResetPasswordParams(email, langCode), callback);
    }

    public interface AuthCallback
    {
        public void success(AylaAuth auth);
    }

    /**
     * confirm reports an account still awaiting confirmation; invalid covers every other sign-in
     * failure.
     */
    public interface LoginCallback
    {
        public void success(AylaAuth auth);
        public void confirm();
        public void invalid();
    }

    /**
     * confirm is reported for a 422 response whose email error is not "not found".
     */
    public interface ResetPasswordCallback
    {
        public void success();
        public void confirm();
        public void invalid();
    }

    public interface ShareCallback
    {
        public void success(AylaAuth auth);
        public void failure(AylaAuth auth);
    }
}
