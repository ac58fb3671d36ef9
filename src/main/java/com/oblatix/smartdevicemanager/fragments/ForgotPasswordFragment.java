/*
 * Sends a password reset request for the typed email, together with a language code. The language
 * comes from the device locale when the language_codes array lists it, and is "en" otherwise. On
 * success it sets LoginFragment's one-shot flag and returns to the login screen, where a
 * confirmation panel appears. On failure it shows an alert. The screen stays masked from the
 * request until any one of the three callbacks runs.
 */
package com.oblatix.smartdevicemanager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.oblatix.smartdevicemanager.MainActivity;
import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.ayla.AylaAuth;
import com.oblatix.smartdevicemanager.util.TextUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * Fragment for requesting a password reset
 */
public class ForgotPasswordFragment extends RootFragment implements View.OnClickListener {

    private EditText email;
    private Button send;
    private Button backToSignIn;

    /**
     * Factory method to create a new instance.
     *
     * @param item Can be null
     * @return A new instance
     */
    public static ForgotPasswordFragment newInstance(Object... item) {
        // The item varargs are ignored and the arguments bundle stays empty.
        ForgotPasswordFragment res = new ForgotPasswordFragment();
        Bundle args = new Bundle();
        res.setArguments(args);
        return res;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View res = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        email = initTextField(res, R.id.txt_email);
        send = initButton(res, R.id.btn_send);
        // The back link's label is built from two strings in two styles: appendText returns the
        // view it filled, and the bold second part is appended to that view.
        backToSignIn = (Button) TextUtils.appendText(getActivity(), res, R.id.btn_back_to_login, R.string.pr_back_a, R.style.OblaTixButtonText);
        TextUtils.appendText(getActivity(), backToSignIn, R.string.pr_back_b, R.style.OblaTixButtonTextBold);

        return res;
    }

    @Override
    protected void initRootView(RootFragmentListener listener) {
        listener.clearBackgroundMargin();
        listener.showHeader(false, true);
    }

    @Override
    public void onClick(View view) {
        // An empty email field makes Send do nothing, and no message is shown.
        if(view.getId() == R.id.btn_send && email.length() > 0) {
            // Check for valid language
            String[] codes = getResources().getStringArray(R.array.language_codes);
            // A French locale yields "fr"; if "fr" is missing from language_codes, the request is
            // sent with "en".
            String language = Locale.getDefault().getLanguage().toLowerCase();
            if (!Arrays.asList(codes).contains(language)) {
                language = "en";
            }

            // Each callback below calls unmask, so the mask lasts only until one of them fires.
            mask();
            AylaAuth.resetPassword(email.getText().toString(), language,
                    new AylaAuth.ResetPasswordCallback() {
                @Override
                public void success() {
                    // The flag must be set before the switch, because LoginFragment reads it and
                    // clears it while building its view.
                    LoginFragment.showResetConfirm = true;
                    switchContentFragment(MainActivity.FRAGMENT_LOGIN, true);
                    unmask();
                }

                @Override
                public void invalid() {
                    showAlert(getString(R.string.pr_fail), getString(R.string.pr_invalid), null);
                    unmask();
                }

                @Override
                public void confirm() {
                    // The confirm outcome shows the lv_confirm message under the same failure
                    // title.
                    showAlert(getString(R.string.pr_fail), getString(R.string.lv_confirm), null);
                    unmask();
                }

            });
        }
    }


}
