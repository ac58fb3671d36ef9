/*
 * Builds spinner items from a string array resource or from a list, and puts the Roboto typeface
 * on both the closed view and each drop-down row after the platform adapter has made them.
 */
package com.oblatix.smartdevicemanager.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.oblatix.smartdevicemanager.util.TextUtils;

import java.util.List;

/**
 * Spinner items from a string array resource or a list, shown in the app's font.
 */
public class SpinnerArrayAdapter extends ArrayAdapter<CharSequence> {

    public SpinnerArrayAdapter(Context context, int arrayResId) {
        // getTextArray returns CharSequence[], which matches the adapter's item type.
        super(context, android.R.layout.simple_spinner_item, context.getResources().getTextArray(arrayResId));
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public SpinnerArrayAdapter(Context context, List<CharSequence> values) {
        super(context, android.R.layout.simple_spinner_item, values);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The platform adapter inflates or reuses the row and fills its text first; the typeface
        // is then set on every call, so a recycled view gets it again too.
        return TextUtils.setTypeFace(super.getView(position, convertView, parent), "Roboto");
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return TextUtils.setTypeFace(super.getDropDownView(position, convertView, parent), "Roboto");
    }
}
