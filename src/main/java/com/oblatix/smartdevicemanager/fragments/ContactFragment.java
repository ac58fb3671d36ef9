/*
 * Shows support contact details, an optional dealer-access switch and a form for sending a support
 * e-mail. For end users with a current device it loads shares and then the device metadata; the
 * dealer area is shown only when the device has a dealer id, and support details are fetched
 * afterwards, while other users fetch support details at once. Flipping the switch shares or
 * unshares the device with the dealer, and either outcome re-reads the share state to refresh the
 * switch and its label. Sending posts the message text and shows a result dialog.
 */
package com.oblatix.smartdevicemanager.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.ayla.AylaApi;
import com.oblatix.smartdevicemanager.ayla.AylaAuth;
import com.oblatix.smartdevicemanager.ayla.AylaDevice;
import com.oblatix.smartdevicemanager.controls.EWToggleSwitch;
import com.oblatix.smartdevicemanager.util.TextUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/********************************************************************************
 * ContactFragment
 ********************************************************************************
 * Shows support contact details, dealer access and a support e-mail form.
 ********************************************************************************
 */
public class ContactFragment extends RootFragment implements EWToggleSwitch.OnToggledListener {
    /**
     * Views bound in onCreateView; dealerArea starts hidden and message holds the text sent by
     * onClick.
     */
    private TextView contactLabel;
    private TextView accessLabel;
    private EWToggleSwitch accessToggle;
    private View dealerArea;
    private EditText message;
    private Button sendButton;

    /**
     * Constructor
     */
    public ContactFragment() { }

    /**
     * Creates a new instance of this Fragment.
     */
    public static ContactFragment newInstance(Object... args) {
        ContactFragment fragment = new ContactFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /***************************************************************************
     * Fragment Overrides
     ***************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Creates the user interface for this view.
     */
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        View view = inflator.inflate(R.layout.fragment_contact, container, false);
        contactLabel = initLabel(view, R.id.lbl_contact_info);
        accessLabel = initLabel(view, R.id.lbl_dealer_access);
        accessToggle = view.findViewById(R.id.tog_dealer_access);
        dealerArea = view.findViewById(R.id.dealer_area);
        message = initTextField(view, R.id.txt_email);
        sendButton = initButton(view, R.id.btn_send);
        initLabel(view, R.id.lbl_send_email);
        TextUtils.appendText(getActivity(), view, R.id.lbl_contact_footer, R.string.ct_footer_a, R.style.OblaTixContactBold);
        TextUtils.appendText(getActivity(), view, R.id.lbl_contact_footer, R.string.ct_footer_b, R.style.OblaTixContact);
        // Hidden by default and revealed in onViewCreated only for a device whose metadata has a
        // dealer id.
        dealerArea.setVisibility(View.GONE);

        accessToggle.setOnToggledListener(this);

        return view;
    }

    /**
     * Sets the view contents based on the Ayla device currently connected to the app.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHeaderTitle(R.string.ct_title, true);
        final AylaDevice device = AylaAuth.getCurrentDevice();
        // Dealer access applies only to end users with a current device; everyone else skips
        // straight to the support details.
        if (device != null && AylaAuth.currentIsEndUser()) {
            mask(R.string.ew_loading);
            AylaAuth.queryShares(new AylaAuth.AuthCallback() {
                @Override
                public void success(AylaAuth auth) {
                    device.queryMetadata(new AylaDevice.AylaDeviceCallback() {
                        @Override
                        public void success(AylaDevice device) {
                            // Without a dealer id the switch stays hidden, but support details are
                            // still loaded.
                            if (device.getDealerId() != null) {
                                dealerArea.setVisibility(View.VISIBLE);
                                updateAccessMessage();
                            }
                            updateSupport();
                        }
                    });
                }
            });
        } else {
            updateSupport();
        }
    }

    /***************************************************************************
     * Fragment Helpers
     ***************************************************************************/

    private void updateSupport() {
        // The Context is read once up front so both response callbacks append with the same one.
        final Context context = getActivity();
        mask(R.string.ew_loading);
        // Either outcome appends a heading and lines to contactLabel rather than replacing its
        // text, so a second call adds a second block.
        AylaApi.getWifiService().querySupport(new Callback<ContactInfo>() {
            public void success(ContactInfo result, Response response) {
                TextUtils.appendText(context, contactLabel, R.string.ct_support, R.style.OblaTixContactName);
                // Each field is prefixed with a newline so name, phone and e-mail appear on
                // separate lines under the heading.
                TextUtils.appendText(context, contactLabel, "\n" + result.name, R.style.OblaTixContactName);
                TextUtils.appendText(context, contactLabel, "\n" + result.phone, R.style.OblaTixContact);
                TextUtils.appendText(context, contactLabel, "\n" + result.email, R.style.OblaTixContact);
                unmask();
            }
            public void failure(RetrofitError error) {
                // On failure the block is built from string resources instead of server data.
                TextUtils.appendText(context, contactLabel, R.string.ct_support, R.style.OblaTixContactName);
                TextUtils.appendText(context, contactLabel, R.string.ct_oblatix, R.style.OblaTixContactName);
                TextUtils.appendText(context, contactLabel, R.string.ct_phone, R.style.OblaTixContact);
                unmask();
            }
        });
    }

    /**
     * Its public fields receive the name, phone and e-mail from the querySupport response.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static class ContactInfo {
        public String name;
        public String phone;
        public String email;
    }

    /** Updates the Dealer access message. */
    private void updateAccessMessage() {
        AylaDevice device = AylaAuth.getCurrentDevice();
        if (device != null) {
            // Left means shared: the switch is set from AylaAuth's record of which devices are
            // shared.
            accessToggle.setToggledLeft(AylaAuth.deviceIsShared(device.getDsn()));
            // The label is chosen from the switch state set just above, so both always agree.
            accessLabel.setText(getString(accessToggle.isToggledLeft() ? R.string.db_access_allowed : R.string.db_access_denied));
        }
    }

    /***************************************************************************
     * OnToggledListener
     ***************************************************************************/

    /** Handles dealer access toggling. */
    public void onToggled(EWToggleSwitch toggle) {
        AylaDevice device = AylaAuth.getCurrentDevice();
        if (device != null) {
            // Success and failure run the same steps, re-syncing the switch with the share state
            // AylaAuth now reports, so a failed change flips the switch back.
            AylaAuth.ShareCallback callback = new AylaAuth.ShareCallback() {
                @Override
                public void success(AylaAuth auth) {
                    updateAccessMessage();
                    unmask();
                }
                @Override
                public void failure(AylaAuth auth) {
                    updateAccessMessage();
                    unmask();
                }
            };
            mask(R.string.ew_loading);
            // The switch has already moved when this runs, so its new position decides which
            // request is sent.
            if (toggle.isToggledLeft())
                AylaAuth.shareWithDealer(device.getDsn(), callback);
            else
                AylaAuth.unshareFromDealer(device.getDsn(), callback);
        }
    }

    /***************************************************************************
     * OnClickListener
     ***************************************************************************/

    public void onClick(View view) {
        // Only the send button is handled; its listener is not set in this class.
        if (view.getId() == R.id.btn_send) {
            dismissKeyboard();
            mask(R.string.ct_sending);
            // The current text of the message field is wrapped in a SupportEmail as the request
            // body.
            AylaApi.getWifiService().sendSupportEmail(new AylaApi.SupportEmail(message.getText().toString()), new Callback<Response>() {
                public void success(Response result, Response response) {
                    unmask();
                    // The field is cleared only after a successful send, so on failure the text
                    // remains for another try.
                    message.setText("");
                    showDialog(R.string.ct_success, R.string.ct_success_msg, R.string.ew_ok, null);
                }
                public void failure(RetrofitError error) {
                    unmask();
                    showDialog(R.string.ct_failed, R.string.ct_failed_msg, R.string.ew_ok, null);
                }
            });
        }
    }
}
