// Stand-in for the Ayla Android SDK's AylaSetup: Wi-Fi setup of a new device. The phone's scan
// comes from the Android WifiManager; the device's own web server and the cloud confirmation are
// played by the server at server_address. Every answer comes on the main thread.
package com.aylanetworks.aylasdk.setup;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaHttp;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.error.AppPermissionError;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.util.AylaPredicate;

import java.util.ArrayList;
import java.util.List;

public class AylaSetup {

    public static final String[] SETUP_REQUIRED_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE
    };

    private final Context context;
    private final AylaSessionManager session;
    /** DSN of the device the phone is connected to, null before connectToNewDevice. */
    private String dsn;

    public AylaSetup(Context context, AylaSessionManager session) throws AppPermissionError {
        for (String permission : SETUP_REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                throw new AppPermissionError(permission);
            }
        }
        this.context = context;
        this.session = session;
    }

    /**
     * This stub never starts a Wi-Fi scan and ignores timeoutSec and err: it filters whatever
     * results the WifiManager already holds and always answers success, where the SDK's AylaSetup
     * runs a fresh scan within the timeout.
     */
    public void scanForAccessPoints(int timeoutSec, AylaPredicate<ScanResult> filter,
                                    Response.Listener<ScanResult[]> ok, ErrorListener err) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> found = new ArrayList<>();
        List<ScanResult> scan = wifi.getScanResults();
        // Robolectric's WifiManager answers null until scan results are set.
        if (scan != null) {
            for (ScanResult result : scan) {
                if (filter.test(result)) {
                    found.add(result);
                }
            }
        }
        AylaHttp.onMain(() -> ok.onResponse(found.toArray(new ScanResult[0])));
    }

    public void connectToNewDevice(String ssid, int timeoutSec, Response.Listener<AylaSetupDevice> ok, ErrorListener err) {
        AylaHttp.send("GET", "/setup/device/status.json?ssid=" + AylaHttp.q(ssid), null, null, timeoutSec, null,
                AylaSetupDevice.class, device -> {
                    dsn = device.getDsn();
                    ok.onResponse(device);
                }, err);
    }

    public void startDeviceScanForAccessPoints(Response.Listener<AylaAPIRequest.EmptyResponse> ok, ErrorListener err) {
        device("POST", "wifi_scan.json?", 0, null, AylaAPIRequest.EmptyResponse.class, ok, err);
    }

    public void fetchDeviceAccessPoints(AylaPredicate<AylaWifiScanResults.Result> filter,
                                        Response.Listener<AylaWifiScanResults> ok, ErrorListener err) {
        device("GET", "wifi_scan_results.json?", 0, "wifi_scan", AylaWifiScanResults.class, scan -> {
            List<AylaWifiScanResults.Result> kept = new ArrayList<>();
            for (AylaWifiScanResults.Result result : scan.results) {
                if (filter.test(result)) {
                    kept.add(result);
                }
            }
            scan.results = kept.toArray(new AylaWifiScanResults.Result[0]);
            ok.onResponse(scan);
        }, err);
    }

    /** extra1 and extra2 are not used by the stand-in. */
    public void connectDeviceToService(String ssid, String password, String setupToken, Object extra1, Object extra2,
                                       int timeoutSec, Response.Listener<AylaWifiStatus> ok, ErrorListener err) {
        device("POST", "wifi_connect.json?ssid=" + AylaHttp.q(ssid) + "&key=" + AylaHttp.q(password)
                + "&setup_token=" + AylaHttp.q(setupToken) + "&", timeoutSec, "wifi_status", AylaWifiStatus.class, ok, err);
    }

    public void confirmDeviceConnected(int timeoutSec, String dsn, String setupToken,
                                       Response.Listener<AylaSetupDevice> ok, ErrorListener err) {
        AylaHttp.send("GET", "/apiv1/devices/connected.json?dsn=" + AylaHttp.q(dsn) + "&setup_token=" + AylaHttp.q(setupToken),
                session.getAuthorization().getAccessToken(), null, timeoutSec, "device", AylaSetupDevice.class, ok, err);
    }

    /**
     * This stub answers success at once and ignores timeoutSec and err, leaving the phone's Wi-Fi
     * untouched, where the SDK's AylaSetup reconnects the phone to the network it used before
     * setup.
     */
    public void reconnectToOriginalNetwork(int timeoutSec, Response.Listener<AylaAPIRequest.EmptyResponse> ok, ErrorListener err) {
        AylaHttp.onMain(() -> ok.onResponse(new AylaAPIRequest.EmptyResponse()));
    }

    public void exitSetup(Response.Listener<AylaAPIRequest.EmptyResponse> ok, ErrorListener err) {
        dsn = null;
        AylaHttp.onMain(() -> ok.onResponse(new AylaAPIRequest.EmptyResponse()));
    }

    /** A call to the device's own web server; query ends with "?" or "&", the DSN is appended. */
    private <T> void device(String method, String query, int timeoutSec, String key, Class<T> type,
                            Response.Listener<T> ok, ErrorListener err) {
        if (dsn == null) {
            AylaHttp.onMain(() -> err.onErrorResponse(new AylaError(AylaError.ErrorType.Precondition, "Not connected to a device")));
        } else {
            AylaHttp.send(method, "/setup/device/" + query + "dsn=" + AylaHttp.q(dsn), null, null, timeoutSec, key, type, ok, err);
        }
    }
}
