package com.oblatix.smartdevicemanager.adapters;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

/**
 * Lists the access points the phone found.
 */
public class NetworkArrayAdapter extends SelectableNetworkAdapter<ScanResult> {
    public NetworkArrayAdapter(Context context, ScanResult[] networks) {
        super(context, networks);
    }

    @Override
    protected String getSsid(ScanResult network) {
        return network.SSID;
    }

    @Override
    protected int getBars(ScanResult network) {
        // 0 to 3 bars, the same scale as the device's own scan.
        return WifiManager.calculateSignalLevel(network.level, 4);
    }
}
