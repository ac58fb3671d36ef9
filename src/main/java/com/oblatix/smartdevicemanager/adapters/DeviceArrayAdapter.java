package com.oblatix.smartdevicemanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.ayla.AylaDevice;
import com.oblatix.smartdevicemanager.util.TextUtils;

/**
 * Lists devices with their product image, nickname, model and connection status. The nickname,
 * model and image come from the device metadata, so rows are redrawn as queryAllMetadata loads it.
 */
public class DeviceArrayAdapter extends ArrayAdapter<AylaDevice> {

    public DeviceArrayAdapter(Context context) {
        super(context, R.layout.row_device);
    }

    /**
     * Loads the metadata of every device in the list and redraws the list as each one arrives.
     */
    public void queryAllMetadata() {
        for (int i = 0; i < getCount(); i++) {
            getItem(i).queryMetadata(new AylaDevice.AylaDeviceCallback() {
                @Override
                public void success(AylaDevice device) {
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_device, parent, false);
            //setup fonts here when creating new view
            TextUtils.setTypeFace(view, R.id.lbl_device_name, "Roboto-Bold");
            TextUtils.setTypeFace(view, R.id.lbl_device_model, "Roboto");
            TextUtils.setTypeFace(view, R.id.lbl_device_status, "Roboto");
        }
        AylaDevice device = getItem(position);
        // Devices read from the server have no context, which the config needs to find the
        // model's yml and product image.
        device.setContext(getContext());

        // The description is empty until metadata or properties supply one, so the model reported
        // by the server shows until then.
        String model = device.getModelDesc();
        if (model.length() == 0)
            model = device.getOemModel();

        ((ImageView) view.findViewById(R.id.img_device_product)).setImageDrawable(device.getConfig().getProductImage());
        ((TextView) view.findViewById(R.id.lbl_device_name)).setText(device.getNickname());
        ((TextView) view.findViewById(R.id.lbl_device_model)).setText(model);
        ((TextView) view.findViewById(R.id.lbl_device_status)).setText(device.isOnline() ? R.string.ew_online : R.string.ew_offline);
        return view;
    }
}
