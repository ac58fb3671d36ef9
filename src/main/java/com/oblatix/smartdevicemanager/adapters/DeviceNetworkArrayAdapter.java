/*
 * Feeds the device's own Wi-Fi scan results to SelectableNetworkAdapter, which draws each row from
 * the ssid and bar count read here.
 */
package com.oblatix.smartdevicemanager.adapters;

import android.content.Context;

import com.aylanetworks.aylasdk.setup.AylaWifiScanResults;

/**
 * Lists the access points the device found.
 */
public class DeviceNetworkArrayAdapter extends SelectableNetworkAdapter<AylaWifiScanResults.Result> {
    public DeviceNetworkArrayAdapter(Context context, AylaWifiScanResults.Result[] networks) {
        super(context, networks);
    }

    @Override
    protected String getSsid(AylaWifiScanResults.Result network) {
        return network.ssid;
    }

    @Override
    protected int getBars(AylaWifiScanResults.Result network) {
        // Passed through as the device reports it, with no scaling.
        return network.bars;
    }
}
