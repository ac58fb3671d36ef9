/*
 * Shows the devices visible to the signed-in user and reports taps on them. onCreateView creates
 * the adapter and finds the list. onViewCreated then fetches either the user's own devices (end
 * users) or the devices associated with the current user's dealer id. The result fills the
 * adapter, which is attached to the list only after a successful load.
 */
package com.oblatix.smartdevicemanager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.adapters.DeviceArrayAdapter;
import com.oblatix.smartdevicemanager.ayla.AylaApi;
import com.oblatix.smartdevicemanager.ayla.AylaAuth;
import com.oblatix.smartdevicemanager.ayla.AylaDevice;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyDevicesFragment extends RootFragment implements AdapterView.OnItemClickListener {
    public static MyDevicesFragment newInstance(Object... parameters) {
        return new MyDevicesFragment();
    }

    private AbsListView deviceList;
    private DeviceArrayAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rtn = inflater.inflate(R.layout.fragment_my_devices, container, false);

        adapter = new DeviceArrayAdapter(getActivity());

        deviceList = rtn.findViewById(R.id.lst_devices);
        deviceList.setOnItemClickListener(this);

        return rtn;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHeaderTitle(R.string.md_title, true);

        // One callback serves both queries: each wrapper's device is added, then metadata is
        // queried for all of them before the adapter is attached.
        Callback<List<AylaDevice.Wrapped>> callback = new Callback<List<AylaDevice.Wrapped>>() {
            @Override
            public void success(List<AylaDevice.Wrapped> devices, Response response) {
                adapter.clear();

                for (AylaDevice.Wrapped wrapped : devices)
                    adapter.add(wrapped.device);

                adapter.queryAllMetadata();
                deviceList.setAdapter(adapter);
                unmask();
            }

            @Override
            public void failure(RetrofitError error) {
                // Failure empties the adapter and removes the loading mask without showing an
                // error.
                adapter.clear();
                unmask();
            }
        };

        // End users get their owned devices and any other signed-in user gets the devices for
        // their dealer id; with no current user nothing is requested and no mask is shown.
        if (AylaAuth.currentIsEndUser()) {
            mask(R.string.md_loading);
            AylaApi.getDeviceService().queryOwned(callback);
        } else if (AylaAuth.getCurrent() != null) {
            mask(R.string.md_loading);
            getString(R.string.dev_impersonate);
            AylaApi.getDeviceService().queryAssociated(AylaAuth.getCurrent().getDealerId(), callback);
        }
    }

    // AdapterView.OnItemClickListener
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks the device up in adapter by position, which lines up with the list because adapter
        // is what the list displays.
        if (listener != null)
            listener.onDeviceClicked(adapter.getItem(position));
    }
}
