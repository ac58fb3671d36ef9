package com.oblatix.smartdevicemanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.ayla.AylaAlert;
import com.oblatix.smartdevicemanager.util.TextUtils;

/**
 * Lists alerts with their text and date. The text is the string named row_ plus the alert's
 * property name, for example row_low_salt_alert.
 */
public class AlertArrayAdapter extends ArrayAdapter<AylaAlert> {
    private String dateFormat;

    public AlertArrayAdapter(Context context) {
        super(context, R.layout.row_alert);
    }

    /**
     * Sets the Joda pattern the dates are shown in, for example "MM/dd/yyyy hh:mm aa".
     */
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_alert, parent, false);
            //setup fonts here when creating new view
            TextUtils.setTypeFace(view, R.id.lbl_alert_text, "Roboto-Bold");
            TextUtils.setTypeFace(view, R.id.lbl_alert_date, "Roboto");
        }
        AylaAlert alert = getItem(position);

        // An alert without its own string shows the property name.
        int textId = getContext().getResources().getIdentifier("row_" + alert.getProp(), "string", getContext().getPackageName());
        ((TextView) view.findViewById(R.id.lbl_alert_text)).setText(textId > 0 ? getContext().getString(textId) : alert.getProp());
        // The date is already in the device's time zone.
        ((TextView) view.findViewById(R.id.lbl_alert_date)).setText(alert.getDate().toString(dateFormat));
        return view;
    }
}
