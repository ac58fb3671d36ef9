/*
 * Static gateway between the app, its cloud REST backends and the Ayla SDK's Wi-Fi setup of new
 * devices. initialize must run first. It starts the SDK with fixed settings and builds three
 * Retrofit services: device and user services on URLs supplied by the SDK, and a third on a URL
 * from app resources. All three share one Gson configuration and a request interceptor that adds
 * headers from the auth object stored by setAuth. The setup methods share one AylaSetup session:
 * scan for device access points, join a device, let it scan and join a home network with a
 * generated token, confirm it, then exit or reconnect.
 */
package com.oblatix.smartdevicemanager.ayla;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.util.Log;

import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaNetworks;
import com.aylanetworks.aylasdk.AylaSystemSettings;
import com.aylanetworks.aylasdk.error.AppPermissionError;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.setup.AylaSetup;
import com.aylanetworks.aylasdk.setup.AylaSetupDevice;
import com.aylanetworks.aylasdk.setup.AylaWifiScanResults;
import com.aylanetworks.aylasdk.setup.AylaWifiStatus;
import com.aylanetworks.aylasdk.util.AylaPredicate;
import com.aylanetworks.aylasdk.util.ServiceUrls;
import com.oblatix.smartdevicemanager.fragments.ContactFragment;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.client.UrlConnectionClient;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Every field is static, so all callers share the same services, auth object and setup session.
 */
public class AylaApi {

    public static final String WIFI_HOST = "https://service.example";
    /**
     * Copied with APP_SECRET into the SDK settings by initialize.
     */
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String APP_SECRET = "YOUR_APP_SECRET";
    /**
     * Name used to fetch the SDK session manager when beginDeviceSetup creates a setup session.
     */
    public static final String SESSION_NAME = "AYLA_SESSION";
    /**
     * Passed unchanged as the timeout argument to the SDK's reconnect, connect and confirm calls;
     * the access point scan in beginDeviceSetup passes its own 30 instead.
     */
    public static final int DEFAULT_TIMEOUT = 60;
    public static final AylaSystemSettings.ServiceType SERVICE_TYPE = AylaSystemSettings.ServiceType.Field;
    /**
     * Compared against upper-cased SSIDs, so each entry must stay uppercase; an entry with a
     * lowercase letter could never match.
     */
    public static final String[] SSID_PREFIXES = {"H2O-","SHERO-"};

    /**
     * All three services stay null until initialize runs, and so do their getters.
     */
    private static UserService userService = null;
    private static DeviceService deviceService = null;
    private static WifiService wifiService = null;
    /**
     * Read by the interceptor on every request; while it is null no Authorization or identity
     * headers are sent.
     */
    private static AylaAuth globalAuth = null;
    private static AylaNetworks aylaNetworks = null;
    /**
     * Non-null exactly while a device setup session exists; isInSetup reports this, and the setup
     * methods other than beginDeviceSetup only complete with false while it is null.
     */
    private static AylaSetup aylaSetup = null;

    /**
     * Initializes the Ayla SDK and creates the REST services
     */
    public static void initialize(Context context) {
        AylaSystemSettings settings = new AylaSystemSettings();
        settings.context = context;
        settings.appId = APP_ID;
        settings.appSecret = APP_SECRET;
        settings.allowOfflineUse = false;
        settings.serviceType = SERVICE_TYPE;
        settings.allowDSS = false;
        // The returned instance supplies the service URLs below and the context and session
        // manager for later setup sessions.
        aylaNetworks = AylaNetworks.initialize(settings);

        // Device and user base URLs come from the SDK for the configured service type; isWifi
        // false means these adapters only ever add the Authorization header.
        RestAdapter serviceAdapter = getRestAdapter(
                aylaNetworks.getServiceUrl(ServiceUrls.CloudService.Device, null), false);
        deviceService = serviceAdapter.create(DeviceService.class);

        RestAdapter userAdapter = getRestAdapter(
                aylaNetworks.getServiceUrl(ServiceUrls.CloudService.User, null), false);
        userService = userAdapter.create(UserService.class);

        // This base URL comes from a string resource; isWifi true makes its interceptor add the
        // email, role and optional dealer headers as well.
        RestAdapter wifiAdapter = getRestAdapter(context.getString(com.oblatix.smartdevicemanager.R.string.link_wifi), true);
        wifiService = wifiAdapter.create(WifiService.class);
    }

    /**
     * Creates a RestAdapter that intercepts requests to add the authentication headers
     * @return a RestAdapter
     */
    private static RestAdapter getRestAdapter(String host, final boolean isWifi) {
        // Field names map to snake case, so a field named accessToken is read from and written as
        // access_token.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(DateTime.class, new TypeAdapter<DateTime>() {
                    @Override
                    public DateTime read(JsonReader in) throws IOException {
                        // The null token must be consumed; returning null without nextNull would
                        // leave the reader on that token and break parsing of the following
                        // fields.
                        if(in.peek() == JsonToken.NULL) {
                            in.nextNull();
                            return null;
                        } else {
                            // A string that is not ISO-8601 makes parse throw, which fails
                            // conversion of the whole response.
                            return DateTime.parse(in.nextString());
                        }
                    }

                    @Override
                    public void write(JsonWriter out, DateTime value) throws IOException {
                        if(value == null) {
                            out.nullValue();
                        } else {
                            // Writes to whole seconds with a numeric offset such as +0000, so
                            // milliseconds are lost when a DateTime is sent.
                            out.value(value.toString("yyyy-MM-dd'T'HH:mm:ssZ"));
                        }
                    }
                })
                .registerTypeAdapter(AylaTimeRange.class, new AylaTimeRange.Serializer())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        return new RestAdapter.Builder()
                .setEndpoint(host)
                .setClient(new CustomClient())
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        if (globalAuth != null) {
                            request.addHeader("Authorization", "auth_token " + globalAuth.getAccessToken());
                            if(isWifi) {
                                request.addHeader("X-EW-EMAIL", globalAuth.getEmail());
                                request.addHeader("X-EW-ROLE", globalAuth.getRole());
                                // The dealer ID header is added only for dealer accounts; other
                                // roles get just email and role.
                                if(globalAuth.isDealer()) {
                                    request.addHeader("X-EW-DEALER-ID", globalAuth.getDealerId());
                                }
                            }
                        }
                        // Content-Type is set on every request, including those sent before any
                        // auth is stored.
                        request.addHeader("Content-Type", "application/json; charset=utf-8");
                    }
                })
                .setErrorHandler(new ErrorHandler() {
                    @Override
                    public Throwable handleError(RetrofitError error) {
                        // Logs the failure and returns the same error, so Retrofit passes it
                        // unchanged to the callback's failure method.
                        Log.d("Ayla API", error.getMessage(), error);

                        return error;
                    }
                })
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
    }

    /**
     * Client that sets custom connect and read timeout values
     */
    private static class CustomClient extends UrlConnectionClient {
        /**
         * Each adapter gets its own client, with a 15 second connect timeout and a 60 second read
         * timeout.
         */
        protected java.net.HttpURLConnection openConnection(Request request) throws IOException {
            java.net.HttpURLConnection httpURLConnection = super.openConnection(request);
            httpURLConnection.setConnectTimeout(15 * 1000);
            httpURLConnection.setReadTimeout(60 * 1000);
            return httpURLConnection;
        }
    }

    /**
     * Paths are relative to the device service URL; each method is asynchronous and reports
     * through its Retrofit Callback.
     */
    public interface DeviceService {

        @GET("/apiv1/devices/{key}/time_zones.json")
        void queryTimeZone(@Path("key") Integer deviceKey, Callback<AylaTimeZone.Wrapped> first);

        @GET("/apiv1/dsns/{dsn}/properties.json")
        void properties(@Path("dsn") String dsn, Callback<List<AylaProperty.Wrapped>> list);

        /**
         * Retrofit expands the array into repeated parameters, so names {"a","b"} becomes
         * names[]=a&names[]=b.
         */
        @GET("/apiv1/dsns/{dsn}/properties.json")
        void properties(@Path("dsn") String dsn, @Query("names[]") String[] names, Callback<List<AylaProperty.Wrapped>> list);

        @GET("/apiv1/dsns/{dsn}/properties/{name}.json")
        void property(@Path("dsn") String dsn, @Path("name") String name, Callback<AylaProperty.Wrapped> first);

        @GET("/apiv1/dsns/{dsn}.json")
        void details(@Path("dsn") String dsn, Callback<AylaDevice.Wrapped> first);

        @GET("/apiv1/devices.json")
        void queryOwned(Callback<List<AylaDevice.Wrapped>> list);

        @GET("/apiv1/devices/find_by_user_email.json")
        void queryByEmail(@Query("email") String email, Callback<List<AylaDevice.Wrapped>> list);

        /**
         * The role and key parameters are fixed in the path; only the value parameter varies per
         * call.
         */
        @GET("/apiv1/devices/find_by_role_label.json?role=OEM%3A%3AOblatix%3A%3ADealer&key=dealer_id")
        void queryAssociated(@Query("value") String dealer, Callback<List<AylaDevice.Wrapped>> list);

        /**
         * Page-number pagination; the two methods below page by a cursor string with limit as the
         * page size.
         */
        @GET("/apiv1/dsns/{dsn}/properties/{name}/datapoints.json?paginated=true")
        void datapoints(@Path("dsn") String dsn, @Path("name") String propertyName,
                        @Query("page") Integer page, @Query("per_page") Integer perPage,
                        Callback<AylaDatapoint.QueryResult> queryResultCallback);

        @GET("/apiv1/dsns/{dsn}/properties/{name}/datapoints.json?paginated=true&is_forward_page=true")
        void datapointsNextPage(@Path("dsn") String dsn, @Path("name") String propertyName,
                                @Query("next") String next, @Query("limit") Integer perPage,
                                Callback<AylaDatapoint.QueryResult> queryResultCallback);

        @GET("/apiv1/dsns/{dsn}/properties/{name}/datapoints.json?paginated=true&is_forward_page=false")
        void datapointsPrevPage(@Path("dsn") String dsn, @Path("name") String propertyName,
                                @Query("previous") String previous, @Query("limit") Integer perPage,
                                Callback<AylaDatapoint.QueryResult> queryResultCallback);

        /**
         * Because encode is false, the query string is inserted verbatim after .json, so the
         * caller must supply the leading question mark and escape values itself.
         */
        @GET("/apiv1/dsns/{dsn}/properties/{name}/datapoints/time_range_filter.json{query}")
        void datapoints(@Path("dsn") String dsn,
                        @Path("name") String propertyName,
                        @Path(value = "query", encode = false) String query,
                        Callback<AylaDatapoint.TimeRangeResult> timeRangeResultCallback);


        /**
         * The target is sent as a query parameter; the raw Response is returned because no body is
         * parsed.
         */
        @PUT("/apiv1/devices/{dsn}/transfer.json")
        void transfer(@Path("dsn") String dsn,
                      @Query("target") String target,
                      Callback<Response> success);

        @DELETE("/apiv1/devices/{key}.json")
        void unregister(@Path("key") Integer deviceKey,
                        Callback<Response> success);

        @GET("/apiv1/dsns/{dsn}/data.json")
        void metadata(@Path("dsn") String dsn, Callback<List<AylaDatum.Wrapped>> success);

        /**
         * The wrapped datapoint is serialized with the Gson settings above, so its field names go
         * out in snake case.
         */
        @POST("/apiv1/dsns/{dsn}/properties/{name}/datapoints.json")
        void createDatapoint(@Path("dsn") String dsn, @Path("name") String propertyName,
                             @Body AylaDatapoint.Wrapped datapoint,
                             Callback<AylaDatapoint.Wrapped> success);
    }

    /**
     * Paths are relative to the user service URL and mix the /users and /api/v1 prefixes.
     */
    public interface UserService {
        /**
         * Login does not store the returned auth; the caller must pass it to setAuth before later
         * requests carry the token.
         */
        @POST("/users/sign_in.json")
        void login(@Body AylaAuth.LoginParams params, Callback<AylaAuth> success);

        @POST("/users/password.json")
        void resetPassword(@Body AylaAuth.ResetPasswordParams params, Callback<Response> success);

        @GET("/api/v1/users/data.json")
        void metadata(@Query("user_email") String userEmail, Callback<List<AylaDatum.Wrapped>> success);

        @GET("/api/v1/users/shares.json")
        void ownedShares(Callback<List<AylaShare.Wrapped>> success);

        /**
         * The three ownedShares overloads query the same endpoint unfiltered, by owner_id, or by
         * resource_id with resource_name fixed to device; receivedShares below follows the same
         * pattern.
         */
        @GET("/api/v1/users/shares.json")
        void ownedShares(@Query("owner_id") Integer ownerId, Callback<List<AylaShare.Wrapped>> success);

        @GET("/api/v1/users/shares.json?resource_name=device")
        void ownedShares(@Query("resource_id") String deviceName, @Query("user_id") Integer ownerId, Callback<List<AylaShare.Wrapped>> success);

        @GET("/api/v1/users/shares/received.json")
        void receivedShares(Callback<List<AylaShare.Wrapped>> success);

        @GET("/api/v1/users/shares/received.json")
        void receivedShares(@Query("owner_id") Integer ownerId, Callback<List<AylaShare.Wrapped>> success);

        @GET("/api/v1/users/shares/received.json?resource_name=device")
        void receivedShares(@Query("resource_id") String deviceName, @Query("user_id") Integer ownerId, Callback<List<AylaShare.Wrapped>> success);

        @GET("/users/get_user_profile.json")
        void attributes(@Query("email") String email, Callback<AylaUser> success);
    }

    /**
     * Paths are relative to the base URL from app resources; these requests also carry the email,
     * role and dealer headers.
     */
    public interface WifiService {
        @GET("/api/shares/query")
        void queryShares(@Query("email") String email, Callback<List<AylaShare>> success);

        @POST("/api/shares/create/{dsn}")
        void createShare(@Path("dsn") String dsn, Callback<AylaShare> success);

        @POST("/api/shares/remove/{dsn}")
        void removeShare(@Path("dsn") String dsn, Callback<Response> success);

        @POST("/api/devices/finalize/{dsn}/{email}")
        void finalizeRegistration(@Path("dsn") String dsn, @Path("email") String email,
                                  Callback<Response> success);

        /**
         * The token fills a path segment and mode is sent as a query parameter.
         */
        @POST("/api/devices/register/{dsn}/{token}")
        void registerWithToken(@Path("dsn") String dsn, @Path("token") String token,
                               @Query("mode") String serviceType, Callback<AylaDevice> success);

        /**
         * page and perPage are primitive ints, so both are always sent.
         */
        @GET("/api/customer/list/v3")
        void queryCustomers(@Query("page") int page, @Query("perPage") int perPage,
                            @Query("filter") String filter, Callback<CustomerList> success);

        @GET("/api/customer/shares")
        void queryCustomerShares(Callback<CustomerList> success);

        @GET("/api/support/info")
        void querySupport(Callback<ContactFragment.ContactInfo> success);

        @POST("/api/support/email")
        void sendSupportEmail(@Body SupportEmail email, Callback<Response> success);

        @GET("/api/dealer/info")
        void queryDealer(@Query("email") String email, Callback<AylaUser> success);

        @POST("/api/metadata/flush")
        void flushMetadata(@Body Map<String, AylaDatum> metadata, Callback<List<AylaDatum>> success);

        /**
         * Same endpoint as the overload above, with the target email as an extra path segment.
         */
        @POST("/api/metadata/flush/{email}")
        void flushMetadata(@Path("email") String email, @Body Map<String, AylaDatum> metadata, Callback<List<AylaDatum>> success);

        @POST("/api/alerts/setup/{email}/{dsn}")
        void setupAlerts(@Path("email") String email, @Path("dsn") String dsn,
                         @Body AylaAlertSettings settings, Callback<Response> success);

        @GET("/api/yml")
        void updateYml(@Query("version") int version, Callback<Response> response);

        /**
         * Takes the same parameters and result type as signUp below but posts to a different
         * endpoint.
         */
        @POST("/api/customer/create")
        void createCustomer(@Body AylaUser.Create params, Callback<AylaUser.CreateResult> success);

        @POST("/api/customer/signup")
        void signUp(@Body AylaUser.Create params, Callback<AylaUser.CreateResult> success);
    }

    public static UserService getUserService() { return userService; }
    public static DeviceService getDeviceService() { return deviceService; }
    public static WifiService getWifiService() { return wifiService; }
    /**
     * Passing null stops the interceptor from adding auth headers to later requests.
     */
    public static void setAuth(AylaAuth globalAuth) {
        AylaApi.globalAuth = globalAuth;
    }

    /**
     * Serialized as a JSON object with a single message field.
     */
    public static class SupportEmail {
        public String message;

        public SupportEmail(String msg) {
            message = msg;
        }
    }

    /**
     * Deserialized from customer endpoints: a list of users plus an integer shares field.
     */
    public static class CustomerList {
        public List<AylaUser> customers;
        public int shares;
    }

    public static AylaNetworks getAylaNetworks() {
        return aylaNetworks;
    }

    public static boolean isInSetup() {
        return (aylaSetup != null);
    }

    /**
     * Ends the current setup session if one exists; with no session it reports success, because
     * there is nothing to exit.
     */
    public static void exitDeviceSetup(final AylaApiCallback callback) {
        if(aylaSetup != null) {
            AylaSetup tmp = aylaSetup;
            // The field is cleared before exitSetup runs, so isInSetup is false at once and a
            // second call cannot exit the same session again.
            aylaSetup = null;
            tmp.exitSetup(new com.android.volley.Response.Listener<AylaAPIRequest.EmptyResponse>() {
                @Override
                public void onResponse(AylaAPIRequest.EmptyResponse response) {
                    callback.complete(true);
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    // The error is reported first, and complete(false) is the last call.
                    callback.error(error);
                    callback.complete(false);
                }
            });
        } else {
            callback.complete(true);
        }
    }

    /**
     * Keeps the session open; with no session it completes with false and makes no SDK call.
     */
    public static void reconnectToPreviousNetwork(final AylaApiCallback callback) {
        if(aylaSetup != null) {
            aylaSetup.reconnectToOriginalNetwork(AylaApi.DEFAULT_TIMEOUT, new com.android.volley.Response.Listener<AylaAPIRequest.EmptyResponse>() {
                @Override
                public void onResponse(AylaAPIRequest.EmptyResponse response) {
                    callback.complete(true);
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    callback.error(error);
                    callback.complete(false);
                }
            });
        } else {
            callback.complete(false);
        }
    }

    /**
     * Starts a new setup session and scans for device access points, ending any session already
     * open first.
     */
    public static void beginDeviceSetup(final AylaAPScanCallback callback) {
        if(aylaSetup != null) {
            AylaSetup tmp = aylaSetup;
            // After exitSetup finishes, whether it succeeds or fails, the recursive call sees a
            // null field and takes the else branch, so a stale session never blocks a new scan.
            aylaSetup = null;
            tmp.exitSetup(new com.android.volley.Response.Listener<AylaAPIRequest.EmptyResponse>() {
                @Override
                public void onResponse(AylaAPIRequest.EmptyResponse response) {
                    beginDeviceSetup(callback);
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    beginDeviceSetup(callback);
                }
            });
        } else {
            try {
                // The field is assigned before the scan starts, so isInSetup is already true while
                // scanning.
                aylaSetup = new AylaSetup(aylaNetworks.getContext(), aylaNetworks.getSessionManager(SESSION_NAME));
                // Passes 30 as the scan timeout; results are filtered by the predicate below.
                aylaSetup.scanForAccessPoints(30, new AylaPredicate<ScanResult>() {
                    @Override
                    public boolean test(ScanResult scanResult) {
                        for(String prefix : SSID_PREFIXES) {
                            // Matching ignores case: an SSID of h2o-1234 upper-cases to H2O-1234
                            // and matches the H2O- prefix.
                            if(scanResult.SSID.toUpperCase().startsWith(prefix)) {
                                return true;
                            }
                        }
                        return false;
                    }
                }, new com.android.volley.Response.Listener<ScanResult[]>() {
                    @Override
                    public void onResponse(ScanResult[] response) {
                        callback.success(response);
                        callback.complete(true);
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        // A Precondition error is reported as location services being off, and an
                        // AppPermission error is cast and reported as a missing permission; any
                        // other error goes to error.
                        switch (error.getErrorType()) {
                            case Precondition:
                                callback.locationServicesNotEnabled();
                                break;
                            case AppPermission:
                                callback.permissionRequired((AppPermissionError) error);
                                break;
                            default:
                                callback.error(error);
                                break;
                        }
                        callback.complete(false);
                    }
                });
            } catch (AylaError e) {
                // If the constructor throws, the field stays null; if the scan call throws after
                // it is assigned, the session stays set and isInSetup remains true.
                if(e.getErrorType() == AylaError.ErrorType.AppPermission) {
                    callback.permissionRequired((AppPermissionError) e);
                } else {
                    callback.error(e);
                }
                callback.complete(false);
            }
        }
    }

    /**
     * Only the SSID of the chosen scan result is used to join the device's network.
     */
    public static void connectToDeviceNetwork(final ScanResult scanResult, final AylaAPConnectCallback callback) {
        if(aylaSetup != null) {
            aylaSetup.connectToNewDevice(scanResult.SSID, AylaApi.DEFAULT_TIMEOUT, new com.android.volley.Response.Listener<AylaSetupDevice>() {
                @Override
                public void onResponse(AylaSetupDevice response) {
                    callback.success(response);
                    callback.complete(true);
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    callback.error(error);
                    callback.complete(false);
                }
            });
        } else {
            callback.complete(false);
        }
    }

    public static void deviceScanForAccessPoints(final AylaAPDeviceScanCallback callback) {
        if(aylaSetup != null) {
            aylaSetup.startDeviceScanForAccessPoints(new com.android.volley.Response.Listener<AylaAPIRequest.EmptyResponse>() {
                @Override
                public void onResponse(AylaAPIRequest.EmptyResponse response) {
                    // new Handler() binds to the Looper of the thread running this listener, and
                    // the delayed fetch runs there.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // aylaSetup is read when the delay expires, not when the scan was
                            // started. If setup has ended since, the scan completes as failed.
                            if (aylaSetup == null) {
                                callback.complete(false);
                                return;
                            }
                            aylaSetup.fetchDeviceAccessPoints(new AylaPredicate<AylaWifiScanResults.Result>() {
                                @Override
                                public boolean test(AylaWifiScanResults.Result result) {
                                    // Every result the device reports is kept.
                                    return true;
                                }
                            }, new com.android.volley.Response.Listener<AylaWifiScanResults>() {
                                @Override
                                public void onResponse(AylaWifiScanResults response) {
                                    callback.success(response);
                                    callback.complete(true);
                                }
                            }, new ErrorListener() {
                                @Override
                                public void onErrorResponse(AylaError error) {
                                    callback.error(error);
                                    callback.complete(false);
                                }
                            });
                        }
                    }, 3000); // fetch the device's scan results after a short delay
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    callback.error(error);
                    callback.complete(false);
                }
            });
        } else {
            callback.complete(false);
        }
    }

    /**
     * 36 characters: 26 lowercase letters and 10 digits.
     */
    static final String SALTCHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Builds an 8-character random token from SALTCHARS using SecureRandom.
     */
    private static String getSetupToken() {
        Random rnd = new SecureRandom();
        StringBuilder salt = new StringBuilder(8);
        for(int i = 0; i < 8; i++) {
            // nextFloat is in [0,1), so the product lies in [0,36) and truncates to a valid index;
            // for example 0.5 times 36 gives 18, which is s.
            salt.append(SALTCHARS.charAt((int) (rnd.nextFloat() * SALTCHARS.length())));
        }
        return salt.toString();
    }

    /**
     * A fresh token is made for each call and handed to both success and error, so the caller can
     * pass it on to confirmDeviceConnected.
     */
    public static void deviceConnectToNetwork(String ssid, String password, final AylaAPDeviceConnectCallback callback) {
        if(aylaSetup != null) {
            final String setupToken = getSetupToken();
            aylaSetup.connectDeviceToService(ssid, password, setupToken, null, null, AylaApi.DEFAULT_TIMEOUT,
                    new com.android.volley.Response.Listener<AylaWifiStatus>() {
                        @Override
                        public void onResponse(AylaWifiStatus response) {
                            callback.success(response, setupToken);
                            callback.complete(true);
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(AylaError error) {
                            callback.error(error, setupToken);
                            callback.complete(false);
                        }
                    }
            );
        } else {
            callback.complete(false);
        }
    }

    public static void confirmDeviceConnected(String regToken, String setupToken, final AylaAPConfirmCallback callback) {
        if(aylaSetup != null) {
            // Both tokens are forwarded unchanged with the default timeout.
            aylaSetup.confirmDeviceConnected(AylaApi.DEFAULT_TIMEOUT, regToken, setupToken, new com.android.volley.Response.Listener<AylaSetupDevice>() {
                @Override
                public void onResponse(AylaSetupDevice response) {
                    callback.success(response);
                    callback.complete(true);
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    callback.error(error);
                    callback.complete(false);
                }
            });
        } else {
            callback.complete(false);
        }
    }

    /**
     * In the shown methods, complete is always the last call: true after success, false after
     * error or when no session exists.
     */
    public interface AylaApiCallback {
        void complete(boolean success);
        void error(AylaError error);
    }

    /**
     * Does not extend AylaApiCallback because its success and error methods also carry the setup
     * token.
     */
    public interface AylaAPDeviceConnectCallback {
        void success(AylaWifiStatus status, String setupToken);
        void error(AylaError error, String setupToken);
        void complete(boolean success);
    }

    /**
     * In beginDeviceSetup each of these calls is followed by complete(false).
     */
    public interface AylaAPScanCallback extends AylaApiCallback {
        void success(ScanResult[] results);
        void locationServicesNotEnabled();
        void permissionRequired(AppPermissionError error);
    }

    public interface AylaAPConfirmCallback extends  AylaApiCallback {
        void success(AylaSetupDevice device);
    }

    public interface AylaAPDeviceScanCallback extends AylaApiCallback {
        void success(AylaWifiScanResults results);
    }

    public interface AylaAPConnectCallback extends AylaApiCallback {
        void success(AylaSetupDevice device);
    }

}
