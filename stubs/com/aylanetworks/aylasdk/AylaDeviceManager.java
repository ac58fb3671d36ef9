// Stand-in for the Ayla Android SDK's AylaDeviceManager: loads the session's devices from the
// device service once after sign-in and tells its listeners. It does not poll.
package com.aylanetworks.aylasdk;

import com.aylanetworks.aylasdk.change.ListChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AylaDeviceManager {

    public enum DeviceManagerState { Uninitialized, Ready, Error }

    public interface DeviceManagerListener {
        void deviceManagerError(AylaError error);
        void deviceManagerStateChanged(DeviceManagerState previousState, DeviceManagerState newState);
        void deviceListChanged(ListChange change);
        void deviceManagerInitComplete(Map<String, AylaError> deviceFailures);
        void deviceManagerInitFailure(AylaError error, DeviceManagerState failureState);
    }

    private final String accessToken;
    private final List<DeviceManagerListener> listeners = new ArrayList<>();
    private final List<AylaDevice> devices = new ArrayList<>();

    AylaDeviceManager(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setPollInterval(int ms) {
        // The stand-in never polls.
    }

    public void addListener(DeviceManagerListener listener) {
        listeners.add(listener);
    }

    public List<AylaDevice> getDevices() {
        return devices;
    }

    void fetchDevices() {
        // This stub fetches once and tells listeners only initComplete, with an empty failure map,
        // or initFailure; it never calls deviceManagerStateChanged or deviceListChanged.
        AylaHttp.send("GET", "/apiv1/devices.json", accessToken, null, 0, null, JsonArray.class, list -> {
            devices.clear();
            for (JsonElement e : list) {
                devices.add(AylaHttp.GSON.fromJson(e.getAsJsonObject().get("device"), AylaDevice.class));
            }
            for (DeviceManagerListener l : new ArrayList<>(listeners)) {
                l.deviceManagerInitComplete(new HashMap<>());
            }
        }, error -> {
            for (DeviceManagerListener l : new ArrayList<>(listeners)) {
                l.deviceManagerInitFailure(error, DeviceManagerState.Error);
            }
        });
    }
}
