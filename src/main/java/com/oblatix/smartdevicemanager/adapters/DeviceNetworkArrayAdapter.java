package com.oblatix.smartdevicemanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aylanetworks.aylasdk.setup.AylaWifiScanResults;
import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.util.TextUtils;

/**
 * Lists the access points the device found, with their signal in bars. The selected row is drawn
 * activated.
 */
public class DeviceNetworkArrayAdapter extends ArrayAdapter<AylaWifiScanResults.Result> {
    private int selectedIndex = -1;

    public DeviceNetworkArrayAdapter(Context context, AylaWifiScanResults.Result[] networks) {
        super(context, R.layout.row_network, networks);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Returns the selected access point, or null while none is selected.
     */
    public AylaWifiScanResults.Result getSelectedItem() {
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
        AylaWifiScanResults.Result network = getItem(position);
        ((TextView) view.findViewById(R.id.lbl_network_ssid)).setText(network.ssid);
        ((ProgressBar) view.findViewById(R.id.bar_network_signal)).setProgress(network.bars);
        view.setActivated(position == selectedIndex);
        return view;
    }
}
