/*
 * Shows the current device's most recent alerts, sorted, with dates in the device's own format. On
 * view creation it loads the device metadata first, so the date format is set before the alerts
 * are fetched, and the list's adapter is attached only once the alerts arrive. It also records the
 * alert check date for the device, and initRootView sets up the shared header and background.
 */
package com.oblatix.smartdevicemanager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.adapters.AlertArrayAdapter;
import com.oblatix.smartdevicemanager.ayla.AylaAlert;
import com.oblatix.smartdevicemanager.ayla.AylaAuth;
import com.oblatix.smartdevicemanager.ayla.AylaDevice;

import java.util.Collections;
import java.util.List;

/********************************************************************************
 * AlertsFragment
 ********************************************************************************
 * Shows the list of alerts of the current device.
 ********************************************************************************
 */
public class AlertsFragment extends RootFragment {
    /**
     * Upper limit on how many alerts are requested from the server in one query.
     */
    private static final int MAX_ALERTS = 30;

    private AbsListView alertList;
    private AlertArrayAdapter adapter;

    /**
     * Constructor
     */
    public AlertsFragment() { }

    /**
     * Creates a new instance of this Fragment.
     */
    public static AlertsFragment newInstance(Object... args) {
        AlertsFragment fragment = new AlertsFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /***************************************************************************
     * Fragment Overrides
     ***************************************************************************/

    /**
     * Called to initialize this Fragment.
     * @param savedInstanceState Unused.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Creates the user interface for this view.
     */
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        View view = inflator.inflate(R.layout.fragment_alerts, container, false);
        // The adapter is created here but attached to the list only after alerts load, so the list
        // stays empty until then.
        adapter = new AlertArrayAdapter(getActivity());
        alertList = view.findViewById(R.id.lst_alerts);
        return view;
    }

    /**
     * Queries the connected device for its alerts to populate this view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHeaderTitle(R.string.sa_title, true);
        // When no device is selected nothing is queried and the mask never appears.
        final AylaDevice device = AylaAuth.getCurrentDevice();
        if (device != null) {
            mask(R.string.sa_loading);
            device.queryMetadata(new AylaDevice.AylaDeviceCallback() {
                @Override
                public void success(AylaDevice device) {
                    // Set before the alerts are added so each row formats its date with the
                    // device's format string.
                    adapter.setDateFormat(device.getDateTimeFormatString());
                    AylaAlert.queryAlerts(device, MAX_ALERTS, new AylaAlert.Callback() {
                        @Override
                        public void success(List<AylaAlert> result) {
                            adapter.clear();
                            // Sorted in place using AylaAlert's own ordering before the adapter
                            // sees the items.
                            Collections.sort(result);
                            adapter.addAll(result);
                            alertList.setAdapter(adapter);
                            unmask();
                        }
                    });
                }
            });
            // Runs right after the metadata query is started, not after the alerts have been
            // shown.
            markLastAlertCheckDate(device);
        }
    }

    /***************************************************************************
     * Fragment Helpers
     ***************************************************************************/

    @Override
    protected void initRootView(RootFragmentListener listener) {
        // Sets the background margin and header directly on the root listener.
        listener.setBackgroundMargin(R.dimen.oblatix_bg_dashboard);
        listener.showHeader(true, true);
        listener.setHeaderTitle(R.string.sa_title, true);
    }
}
