package com.oblatix.smartdevicemanager.adapters;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.util.TextUtils;

/**
 * Lists the access points the phone found, with their signal in bars. The selected row is drawn
 * activated.
 */
public class NetworkArrayAdapter extends ArrayAdapter<ScanResult> {
    private int selectedIndex = -1;

    public NetworkArrayAdapter(Context context, ScanResult[] networks) {
        super(context, R.layout.row_network, networks);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Returns the selected access point, or null while none is selected.
     */
    public ScanResult getSelectedItem() {
        return selectedIndex >= 0 && selectedIndex < getCount() ? getItem(selectedIndex) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_network, parent, false);
            //setup fonts here when creating new view
            TextUtils.setTypeFace(view, R.id.lbl_network_ssid, "Roboto");
        }
        ScanResult network = getItem(position);
        ((TextView) view.findViewById(R.id.lbl_network_ssid)).setText(network.SSID);
        // 0 to 3 bars, the same scale as the device's own scan.
        ((ProgressBar) view.findViewById(R.id.bar_network_signal)).setProgress(WifiManager.calculateSignalLevel(network.level, 4));
        view.setActivated(position == selectedIndex);
        return view;
    }
}
