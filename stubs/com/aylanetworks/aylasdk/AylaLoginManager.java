// Stand-in for the Ayla Android SDK's AylaLoginManager: signs in against the user service and keeps
// the session under its name, then lets the session's device manager load the user's devices.
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.auth.AylaAuthorization;
import com.aylanetworks.aylasdk.auth.UsernameAuthProvider;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.google.gson.JsonObject;

public class AylaLoginManager {

    private final AylaNetworks networks;

    AylaLoginManager(AylaNetworks networks) {
        this.networks = networks;
    }

    public void signIn(UsernameAuthProvider provider, final String sessionName,
                       final Response.Listener<AylaAuthorization> ok, ErrorListener err) {
        JsonObject app = new JsonObject();
        app.addProperty("app_id", networks.settings.appId);
        app.addProperty("app_secret", networks.settings.appSecret);
        JsonObject user = new JsonObject();
        user.addProperty("email", provider.email);
        user.addProperty("password", provider.password);
        user.add("application", app);
        JsonObject body = new JsonObject();
        body.add("user", user);
        AylaHttp.send("POST", "/users/sign_in.json", null, body, 0, null, AylaAuthorization.class, auth -> {
            AylaSessionManager session = new AylaSessionManager(auth);
            networks.sessions.put(sessionName, session);
            ok.onResponse(auth);
            // After the answer, so listeners added in it hear when the devices are loaded.
            session.getDeviceManager().fetchDevices();
        }, err);
    }
}
