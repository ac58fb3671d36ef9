/*
 * Sign-in screen that collects an email, a password and a remember flag and hands them to the host
 * listener's doSignIn. The forgot-password link switches to the reset screen. A confirmation panel
 * appears only when the static showResetConfirm flag was set before this view was built, and a
 * close button inside the panel hides it again.
 */
package com.oblatix.smartdevicemanager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.oblatix.smartdevicemanager.MainActivity;
import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.util.TextUtils;

/**
 * Fragment for signing in
 */
public class LoginFragment extends RootFragment implements View.OnClickListener {

    /**
     * One-shot flag shared across instances: the reset flow sets it, and onCreateView reads it and
     * then clears it.
     */
    public static boolean showResetConfirm = false;

    private EditText email;
    private EditText password;
    private Button signIn;
    private Button createAccount;
    private TextView forgotPassword;
    private CheckBox remember;

    /**
     * Empty constructor is required for fragment subclasses
     */
    public LoginFragment() {}

    /**
     * Factory method to create a new instance.
     *
     * @return A new instance
     */
    public static LoginFragment newInstance() {
        // The arguments bundle is empty; the screen needs no input.
        LoginFragment res = new LoginFragment();
        Bundle args = new Bundle();
        res.setArguments(args);
        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View res = inflater.inflate(R.layout.fragment_login, container, false);

        email = initTextField(res, R.id.txt_email);
        password = initTextField(res, R.id.txt_password);
        remember = (CheckBox) TextUtils.setTypeFace(res, R.id.chk_remember, "Roboto");
        signIn = initButton(res, R.id.btn_sign_in);
        forgotPassword = initTextView(res, R.id.btn_forgot_password, "Roboto");
        // The forgot-password control is set up as a text view, so its click listener is attached
        // here explicitly.
        forgotPassword.setOnClickListener(this);


        View resetConfirm = res.findViewById(R.id.reset_confirm);
        initButton(resetConfirm, R.id.btn_close_reset_confirm);
        TextUtils.setTypeFace(resetConfirm, R.id.lbl_reset_confirm, "Roboto-Bold");
        // The panel shows only when the flag was already set at the moment this view is built.
        resetConfirm.setVisibility(showResetConfirm ? View.VISIBLE : View.GONE);

        // Clearing the flag right after reading it keeps later rebuilds of this view from showing
        // the panel again.
        showResetConfirm = false;
        createAccount = (Button) TextUtils.appendText(getActivity(), res, R.id.btn_new_account, R.string.lv_new_account_1, R.style.OblaTixButtonText);
        TextUtils.appendText(getActivity(), createAccount, R.string.lv_new_account_2, R.style.OblaTixButtonTextBold);

        return res;
    }

    @Override
    protected void initRootView(RootFragmentListener listener) {
        listener.clearBackgroundMargin();
        listener.showHeader(false, true);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.btn_sign_in:
                dismissKeyboard();
                // Fields are passed as typed, empty ones included; the host listener decides what
                // to do with them.
                listener.doSignIn(email.getText().toString(), password.getText().toString(), remember.isChecked());
                break;
            case R.id.btn_forgot_password:
                switchContentFragment(MainActivity.FRAGMENT_FORGOT_PASSWORD, true);
                break;
            case R.id.btn_close_reset_confirm:
                // The panel is looked up again from the current view because no field keeps a
                // reference to it.
                getView().findViewById(R.id.reset_confirm).setVisibility(View.GONE);
                break;
        }
    }
}
