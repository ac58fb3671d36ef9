/*
 * Renders one page of a three-step sign-up form on top of the StepsPageFragment base. Step 0 takes
 * email, password and language, step 1 takes name, address and country, and step 2 shows a
 * confirmation message. Each page saves and reloads only its own fields through a shared form
 * Bundle keyed by the ARG_ constants. Leaving step 0 needs valid fields, matching emails and a
 * password that passes the strength check. Leaving step 1 sends the account to the Wi-Fi service,
 * as a created customer when logged in or as a sign-up otherwise, and advances only from the
 * response callback; step 2 cannot go back.
 */
package com.oblatix.smartdevicemanager.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.dc.libraries.PasswordHelper;
import com.dc.libraries.ViewHelper;
import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.ayla.AylaApi;
import com.oblatix.smartdevicemanager.ayla.AylaAuth;
import com.oblatix.smartdevicemanager.ayla.AylaUser;
import com.oblatix.smartdevicemanager.util.TextUtils;

import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NewAccountFragment extends StepsPageFragment {
    /**
     * Argument key for this page's step index; the other keys name entries of the shared form
     * data.
     */
    private static final String ARG_STEP = "step";

    private static final String ARG_EMAIL = "email";
    private static final String ARG_PASSWORD = "password";
    private static final String ARG_FIRST_NAME = "first_name";
    private static final String ARG_LAST_NAME = "last_name";
    private static final String ARG_ADDRESS1 = "address1";
    private static final String ARG_ADDRESS2 = "address2";
    private static final String ARG_CITY = "city";
    private static final String ARG_POSTAL_CODE = "postal_code";
    private static final String ARG_COUNTRY = "country";
    private static final String ARG_LANGUAGE = "language";

    public static NewAccountFragment newInstance(int step, Bundle myData) {
        // Returns null for any step above 2, so only pages 0 to 2 exist.
        if (step > 2) return null;

        NewAccountFragment fragment = new NewAccountFragment();
        // Copying myData keeps earlier steps' values (email, password, language) in this page's
        // arguments, where step 1 reads them when building the account, and leaves the caller's
        // bundle unchanged.
        Bundle args = new Bundle(myData);
        args.putInt(ARG_STEP, step);
        fragment.setArguments(args);
        return fragment;
    }

    private int step;

    private StepsFragment parent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing step defaults to 0, the first page.
        if (getArguments() != null)
            step = getArguments().getInt(ARG_STEP, 0);
    }

    /**
     * Only the current step's fields are inflated and the rest stay null, which is why loading and
     * saving check each one for null.
     */
    private EditText email, confirmEmail, password, firstname, lastname,
            address1, address2, city, postalCode;
    private Spinner country, language;
    /**
     * Parallel to the spinners' entries: index i of countryCodes is the code for country item i,
     * and likewise for languages.
     */
    private String[] countryCodes, languageCodes;

    /**
     * Returns the code at the spinner's selected index. It returns null when the spinner or codes
     * are missing, as on another step's page, or when the position is out of range, such as a
     * negative no-selection position.
     */
    private String getSpinnerValue(Spinner s, String[] codes) {
        if (s != null && codes != null) {
            int pos = s.getSelectedItemPosition();
            if (pos >= 0 && pos < codes.length) return codes[pos];
        }
        return null;
    }

    /**
     * Arrays.binarySearch only finds codes in an array sorted ascending. An empty, null or unknown
     * code leaves the current selection as it is.
     */
    private void setSpinnerValue(Spinner s, String[] codes, String code) {
        if (s != null && codes != null && code != null && code.length() > 0) {
            int index = Arrays.binarySearch(codes, code);
            if (index >= 0) {
                s.setSelection(index);
            }
        }
    }

    private String getCountryCode() {
        return getSpinnerValue(country, countryCodes);
    }

    private void setCountryCode(String countryCode) {
        setSpinnerValue(country, countryCodes, countryCode);
    }

    private String getLanguageCode() {
        return getSpinnerValue(language, languageCodes);
    }

    private void setLanguageCode(String languageCode) {
        setSpinnerValue(language, languageCodes, languageCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rtn = null;

        setHeaderTitle(R.string.as_title, true);

        Resources res = getActivity().getResources();
        FragmentActivity activity = getActivity();

        // Any step other than 1 or 2 falls through to the first page's layout.
        switch (step) {
            case 1:
                rtn = inflater.inflate(R.layout.new_account_2, container, false);
                firstname = initTextField(rtn, R.id.txt_firstname);
                lastname = initTextField(rtn, R.id.txt_lastname);
                address1 = initTextField(rtn, R.id.txt_address1);
                address2 = initTextField(rtn, R.id.txt_address2);
                city = initTextField(rtn, R.id.txt_city);
                postalCode = initTextField(rtn, R.id.txt_postal_code);
                country = initSpinner(rtn, R.id.spn_country, R.array.countries);
                countryCodes = res.getStringArray(R.array.country_codes);

                initLabel(rtn, R.id.lbl_firstname);
                initLabel(rtn, R.id.lbl_lastname);
                initLabel(rtn, R.id.lbl_address);
                initLabel(rtn, R.id.lbl_city);
                initLabel(rtn, R.id.lbl_postal_code);
                initLabel(rtn, R.id.lbl_country);
                break;
            case 2:
                rtn = inflater.inflate(R.layout.new_account_3, container, false);
                initTextView(rtn, R.id.lbl_verify);
                break;
            case 0:
            default:
                rtn = inflater.inflate(R.layout.new_account_1, container, false);
                email = initTextField(rtn, R.id.txt_email);
                confirmEmail = initTextField(rtn, R.id.txt_confirm_email);
                password = initTextField(rtn, R.id.txt_password);
                confirmEmail = initTextField(rtn, R.id.txt_confirm_email);
                language = initSpinner(rtn, R.id.spn_language, R.array.languages);
                languageCodes = res.getStringArray(R.array.language_codes);

                initLabel(rtn, R.id.lbl_email);
                initLabel(rtn, R.id.lbl_confirm_email);
                initLabel(rtn, R.id.lbl_password);
                initLabel(rtn, R.id.lbl_language);

                TextUtils.appendText(activity, rtn, R.id.lbl_terms, R.string.as_terms_1, R.style.OblaTixStepsTermsBold);
                TextUtils.appendText(activity, rtn, R.id.lbl_terms, R.string.as_terms_2, R.style.OblaTixStepsTerms);
                break;
        }

        initTextView(rtn, R.id.lbl_steps_title);

        return rtn;
    }

    @Override
    protected boolean willStepsComplete() {
        return true;
    }

    @Override
    protected void didArriveAtStep(View view, int step) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        super.onItemSelected(parent, view, pos, id);
    }

    @Override
    protected void loadFormData(Bundle formData) {
        // Restores only the current step's keys; a missing key gives null text, which shows as an
        // empty field.
        switch (step) {
            case 0:
                if (email != null)
                    email.setText(formData.getString(ARG_EMAIL));

                if (password != null)
                    password.setText(formData.getString(ARG_PASSWORD));

                // Selection goes through setSpinnerValue, so a saved null language keeps the
                // spinner's current choice.
                setLanguageCode(formData.getString(ARG_LANGUAGE));
                break;
            case 1:
                if (firstname != null)
                    firstname.setText(formData.getString(ARG_FIRST_NAME));

                if (lastname != null)
                    lastname.setText(formData.getString(ARG_LAST_NAME));

                if (address1 != null)
                    address1.setText(formData.getString(ARG_ADDRESS1));

                if (address2 != null)
                    address2.setText(formData.getString(ARG_ADDRESS2));

                if (city != null)
                    city.setText(formData.getString(ARG_CITY));

                if (postalCode != null)
                    postalCode.setText(formData.getString(ARG_POSTAL_CODE));

                setCountryCode(formData.getString(ARG_COUNTRY));
                break;
            case 2:
            default:
                break;
        }
    }

    @Override
    protected void saveFormData(Bundle formData) {
        switch (step) {
            case 0:
                if (email != null)
                    formData.putString(ARG_EMAIL, email.getText().toString());

                if (password != null)
                    formData.putString(ARG_PASSWORD, password.getText().toString());

                // May store null when no valid language is selected.
                formData.putString(ARG_LANGUAGE, getLanguageCode());
                break;
            case 1:
                if (firstname != null)
                    formData.putString(ARG_FIRST_NAME, firstname.getText().toString());

                if (lastname != null)
                    formData.putString(ARG_LAST_NAME, lastname.getText().toString());

                if (address1 != null)
                    formData.putString(ARG_ADDRESS1, address1.getText().toString());

                if (address2 != null)
                    formData.putString(ARG_ADDRESS2, address2.getText().toString());

                if (city != null)
                    formData.putString(ARG_CITY, city.getText().toString());

                if (postalCode != null)
                    formData.putString(ARG_POSTAL_CODE, postalCode.getText().toString());

                formData.putString(ARG_COUNTRY, getCountryCode());
                break;
            case 2:
            default:
                break;
        }
    }

    @Override
    protected boolean canProceedFromStep(int step) {
        // validate checks the listed views through the base class. Step 0 also needs email and
        // confirmation to match exactly, so case differences fail, and any other step passes.
        switch (step) {
            case 0:
                return validate(new int[]{
                        R.id.txt_email,
                        R.id.txt_confirm_email,
                        R.id.txt_password,
                        R.id.spn_language
                }) && email.getText().toString().equals(confirmEmail.getText().toString());
            case 1:
                return validate(new int[]{
                        R.id.txt_firstname,
                        R.id.txt_lastname,
                        R.id.spn_country
                });
        }

        return true;
    }

    @Override
    protected boolean canGoBackFromStep(int step) {
        // Only steps 0 and 1 allow going back; the verification page is reached after the account
        // is created.
        return step < 2;
    }

    @Override
    protected boolean willGoBackFromStep(int step) {
        return canGoBackFromStep(step);
    }

    @Override
    protected boolean willProceedFromStep(int step) {
        switch (step) {
            case 0:
                // Length must be 8 to 128. Failing shows the password error label and keeps the
                // user on step 0, while passing hides the label again.
                if (!PasswordHelper.CheckPasswordStrength(password.getText().toString(), 8, 128, true, true, false, false, true)) {
                    View err = ViewHelper.setText(getView(), R.id.lbl_password_error, String.format("*%s", getString(R.string.as_error_password)));
                    if (err != null)
                        err.setVisibility(View.VISIBLE);
                    return false;
                }
                ViewHelper.setViewVisibility(getView(), R.id.lbl_password_error, View.GONE);
                return true;
            case 1:
                // Email, language and password come from the arguments copied from earlier form
                // data, while step 1's own fields are read straight from the views.
                AylaUser user = new AylaUser(getArguments().getString(ARG_EMAIL));
                user.setContactLanguage(getArguments().getString(ARG_LANGUAGE));
                user.setFirstName(firstname.getText().toString());
                user.setLastname(lastname.getText().toString());
                user.setAddress1(address1.getText().toString());
                user.setAddress2(address2.getText().toString());
                user.setCity(city.getText().toString());
                user.setCountry(getCountryCode());
                user.setPostalCode(postalCode.getText().toString());

                AylaUser.Create create = new AylaUser.Create(user, getArguments().getString(ARG_PASSWORD));
                // The mask stays up until either callback removes it.
                mask(R.string.as_loading);
                Callback<AylaUser.CreateResult> callback = new Callback<AylaUser.CreateResult>() {
                    @Override
                    public void success(AylaUser.CreateResult createResult, Response response) {
                        // A returned user means success. Signed-out users and end users continue
                        // to the verification page, while other signed-in users go back by popping
                        // the back stack.
                        if (createResult.user != null) {
                            if (!AylaAuth.isLoggedIn() || AylaAuth.currentIsEndUser())
                                goToNextStep();
                            else if (AylaAuth.isLoggedIn() && !AylaAuth.currentIsEndUser() && NewAccountFragment.this.getActivity() != null)
                                NewAccountFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                        } else {
                            // Without a user, the status picks the message: duplicate email,
                            // invalid password, or a generic error for any other or missing
                            // status.
                            if (createResult.status != null) {
                                switch (createResult.status) {
                                    case EmailExists:
                                        showDialog(R.string.as_error_title, R.string.as_error_dupe, R.string.ew_ok);
                                        break;
                                    case PasswordInvalid:
                                        showDialog(R.string.as_error_title, R.string.as_error_password, R.string.ew_ok);
                                        break;
                                    default:
                                        showDialog(R.string.as_error_title, R.string.as_error_info, R.string.ew_ok);
                                        break;
                                }
                            } else
                                showDialog(R.string.as_error_title, R.string.as_error_info, R.string.ew_ok);
                        }

                        unmask();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A request failure shows the generic error.
                        showDialog(R.string.as_error_title, R.string.as_error_info, R.string.ew_ok);
                        unmask();
                    }
                };

                // a logged-in dealer creates the account for a customer; otherwise the user signs up
                if (AylaAuth.isLoggedIn())
                    AylaApi.getWifiService().createCustomer(create, callback);
                else
                    AylaApi.getWifiService().signUp(create, callback);

                // Returns false so the step never advances on its own; only the success callback
                // moves on, so the verification page appears only after the account exists.
                return false;
            case 2:
            default:
                // Step 2 and unknown steps proceed without checks.
                return true;
        }
    }
}
