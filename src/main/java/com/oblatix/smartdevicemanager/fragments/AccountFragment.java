/*
 * Loads the signed-in customer's profile and device list and shows them in a form plus a list or
 * grid. onViewCreated chains asynchronous calls: attributes first, then metadata for the name and
 * address fields and, alongside it, the customer's devices by e-mail followed by their share
 * state. A two-step counter keeps the loading mask up until both branches report back. Device taps
 * and the dealer-only add-system button are passed to the parent listener, and taps go through
 * only for devices whose metadata is loaded and that are shared.
 */
package com.oblatix.smartdevicemanager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.adapters.DeviceArrayAdapter;
import com.oblatix.smartdevicemanager.ayla.AylaApi;
import com.oblatix.smartdevicemanager.ayla.AylaAuth;
import com.oblatix.smartdevicemanager.ayla.AylaDevice;
import com.oblatix.smartdevicemanager.ayla.AylaUser;
import com.oblatix.smartdevicemanager.util.OpCounter;
import com.oblatix.smartdevicemanager.util.TextUtils;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/********************************************************************************
 * AccountFragment
 ********************************************************************************
 * Shows the current customer's account details and devices.
 ********************************************************************************
 */
public class AccountFragment extends RootFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String ARG_EMAIL = "email";

    /**
     * Views bound in onCreateView; the text fields are filled only once the customer metadata
     * callback arrives.
     */
    private TextView fullName;
    private TextView firstName;
    private TextView lastName;
    private TextView address1;
    private TextView address2;
    private TextView cityState;
    private TextView country;
    private AbsListView deviceList;
    private Button addSystemButton;
    private DeviceArrayAdapter adapter;

    /**
     * Set from AylaAuth in onViewCreated and may stay null, in which case nothing loads and
     * onClick passes null to the listener.
     */
    private AylaUser customer;

    /**
     * Constructor
     */
    public AccountFragment() { }

    /**
     * Creates a new instance of this Fragment.
     */
    public static AccountFragment newInstance(Object... args) {
        // The arguments are ignored, so the fragment always starts with an empty Bundle.
        AccountFragment fragment = new AccountFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /***************************************************************************
     * Fragment Overrides
     ***************************************************************************/

    /**
     * Creates the user interface for this view.
     */
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        View view = inflator.inflate(R.layout.fragment_account, container, false);

        // Setup the typefaces in the labels and values.
        fullName = (TextView)TextUtils.setTypeFace(view, R.id.txt_name, "Roboto-Bold");
        TextUtils.setTypeFace(view, R.id.lbl_firstname, "Roboto");
        TextUtils.setTypeFace(view, R.id.lbl_lastname, "Roboto");
        TextUtils.setTypeFace(view, R.id.lbl_address, "Roboto");
        firstName = (TextView)TextUtils.setTypeFace(view, R.id.txt_firstname, "Roboto-Bold");
        lastName = (TextView)TextUtils.setTypeFace(view, R.id.txt_lastname, "Roboto-Bold");
        address1 = (TextView)TextUtils.setTypeFace(view, R.id.txt_address1, "Roboto-Bold");
        address2 = (TextView)TextUtils.setTypeFace(view, R.id.txt_address2, "Roboto-Bold");
        cityState = (TextView)TextUtils.setTypeFace(view, R.id.txt_citystate, "Roboto-Bold");
        country = (TextView)TextUtils.setTypeFace(view, R.id.txt_country, "Roboto-Bold");
        addSystemButton = (Button)TextUtils.setTypeFace(view, R.id.btn_add_system, "Roboto-Bold");
        addSystemButton.setOnClickListener(this);
        // Only dealers get the add-system action; for others the button takes no layout space.
        addSystemButton.setVisibility(AylaAuth.currentIsDealer() ? View.VISIBLE : View.GONE);
        adapter = new DeviceArrayAdapter(getActivity());
        // Held as an AbsListView, so the layout may use either a list or a grid for the devices.
        deviceList = view.findViewById(R.id.lst_devices);
        deviceList.setOnItemClickListener(this);
        deviceList.setAdapter(adapter);
        return view;
    }

    /**
     * When the view is created, retrieve the customer details.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHeaderTitle(R.string.ad_title, true);
        // With no current customer the method does nothing else, so the mask is never shown.
        customer = AylaAuth.getCurrentCustomer();
        if (customer != null) {
            // One count for the profile branch and one for the device branch; whichever finishes
            // second makes decrement() report done and removes the mask.
            final OpCounter ops = new OpCounter(2);
            mask(R.string.ad_loading);
            customer.queryAttributes(new AylaUser.AylaUserCallback() {
                @Override
                public void success(AylaUser user) {
                    // Metadata is requested from the user returned by queryAttributes, and the
                    // device query below starts at the same time rather than waiting for it.
                    user.queryMetadata(new AylaUser.AylaUserCallback() {
                        @Override
                        public void success(AylaUser customer) {
                            fullName.setText(String.format("%s %s", customer.getFirstName(), customer.getLastName()));
                            firstName.setText(customer.getFirstName());
                            lastName.setText(customer.getLastName());
                            address1.setText(customer.getAddress1());
                            address2.setText(customer.getAddress2());
                            // The visibility test runs after setText, so an empty second address
                            // line collapses instead of leaving a blank row.
                            address2.setVisibility(address2.length() > 0 ? View.VISIBLE : View.GONE);
                            // Joined as "city, state postal", so a City, ST and 12345 show as
                            // "City, ST 12345"; missing parts leave the separators in place.
                            cityState.setText(String.format("%s, %s %s", customer.getCity(), customer.getState(), customer.getPostalCode()));
                            country.setText(customer.getCountry());
                            country.setVisibility(country.length() > 0 ? View.VISIBLE : View.GONE);
                            if (ops.decrement())
                                unmask();
                        }
                    });
                    // This uses the customer field, since the inner callback's parameter of the
                    // same name is not in scope here.
                    AylaApi.getDeviceService().queryByEmail(customer.getEmail(), new Callback<List<AylaDevice.Wrapped>>() {
                        @Override
                        public void success(List<AylaDevice.Wrapped> deviceList, Response response) {
                            // Cleared before refilling so a repeat load replaces the customer's
                            // devices instead of appending duplicates.
                            customer.getDevices().clear();
                            for (AylaDevice.Wrapped wrapped : deviceList)
                                customer.getDevices().add(wrapped.device);
                            AylaAuth.queryCustomerShares(customer, new AylaAuth.AuthCallback() {
                                @Override
                                public void success(AylaAuth result) {
                                    // The adapter is filled only after share data is loaded, since
                                    // item clicks depend on AylaAuth.deviceIsShared.
                                    adapter.clear();
                                    adapter.addAll(customer.getDevices());
                                    adapter.queryAllMetadata();
                                    adapter.notifyDataSetChanged();
                                    if (ops.decrement())
                                        unmask();
                                }
                            });
                        }
                        @Override
                        public void failure(RetrofitError retrofitError) {
                            // A failed device query still counts down, so the mask can come off
                            // once the profile branch is done.
                            if (ops.decrement())
                                unmask();
                        }
                    });
                }
            });
        }
    }

    /***************************************************************************
     * View.OnClickListener
     ***************************************************************************/

    public void onClick(View view) {
        // Only the add-system button is handled here; other views that reach this listener are
        // ignored.
        if (view.getId() == R.id.btn_add_system) {
            if (listener != null)
                listener.onAddSystemClicked(customer);
        }
    }

    /***************************************************************************
     * AdapterView.OnItemClickListener
     ***************************************************************************/

    /**
     * Selects an Ayla device from the list.
     * @param parent The AdapterView where the user clicks.
     * @param view The View that was clicked within the AdapterView.
     * @param position The position of the View in the adapter.
     * @param l The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
        AylaDevice device = adapter.getItem(position);
        // Taps are ignored until the device's metadata has arrived and the device is shared, so a
        // tapped row may do nothing.
        if (listener != null && device.isMetadataLoaded() && AylaAuth.deviceIsShared(device.getDsn()))
            listener.onDeviceClicked(device);
    }
}
