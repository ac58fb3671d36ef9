package com.oblatix.smartdevicemanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.util.TextUtils;

/**
 * Lists access points with their signal in bars. The selected row is drawn activated.
 */
abstract class SelectableNetworkAdapter<T> extends ArrayAdapter<T> {
    private int selectedIndex = -1;

    SelectableNetworkAdapter(Context context, T[] networks) {
        super(context, R.layout.row_network, networks);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Returns the selected access point, or null while none is selected.
     */
    public T getSelectedItem() {
        return selectedIndex >= 0 && selectedIndex < getCount() ? getItem(selectedIndex) : null;
    }

    protected abstract String getSsid(T network);

    /**
     * The signal as 0 to 3 bars.
     */
    protected abstract int getBars(T network);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_network, parent, false);
            //setup fonts here when creating new view
            TextUtils.setTypeFace(view, R.id.lbl_network_ssid, "Roboto");
        }
        T network = getItem(position);
        ((TextView) view.findViewById(R.id.lbl_network_ssid)).setText(getSsid(network));
        ((ProgressBar) view.findViewById(R.id.bar_network_signal)).setProgress(getBars(network));
        view.setActivated(position == selectedIndex);
        return view;
    }
}
