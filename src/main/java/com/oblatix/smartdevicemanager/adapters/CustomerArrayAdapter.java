package com.oblatix.smartdevicemanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.ayla.AylaUser;
import com.oblatix.smartdevicemanager.util.TextUtils;

import java.util.List;

/**
 * Lists customers with their name, e-mail and city. The list is shared with the caller, which
 * fills it and calls notifyDataSetChanged.
 */
public class CustomerArrayAdapter extends ArrayAdapter<AylaUser> {

    public CustomerArrayAdapter(Context context, List<AylaUser> customers) {
        super(context, R.layout.row_customer, customers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_customer, parent, false);
            //setup fonts here when creating new view
            TextUtils.setTypeFace(view, R.id.lbl_customer_name, "Roboto-Bold");
            TextUtils.setTypeFace(view, R.id.lbl_customer_email, "Roboto");
            TextUtils.setTypeFace(view, R.id.lbl_customer_city, "Roboto");
        }
        AylaUser customer = getItem(position);

        // For example "Springfield, IL", or only the city or state when the other is missing.
        String city = customer.getCity();
        if (customer.hasState())
            city = customer.hasCity() ? String.format("%s, %s", city, customer.getState()) : customer.getState();

        ((TextView) view.findViewById(R.id.lbl_customer_name)).setText(customer.getFullName());
        ((TextView) view.findViewById(R.id.lbl_customer_email)).setText(customer.getEmail());
        ((TextView) view.findViewById(R.id.lbl_customer_city)).setText(city);
        return view;
    }
}
