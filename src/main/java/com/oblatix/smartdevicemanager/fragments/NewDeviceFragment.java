/*
 * Runs a five-step wizard, numbered 0 to 4, that adds a device. The phone first joins the device's
 * own access point, then the device is given a home Wi-Fi network and key, the device's connection
 * is confirmed and it is registered, its settings are written, and its alerts are set up.
 * onCreateView inflates the layout for the current step, didArriveAtStep starts that step's
 * asynchronous scans or queries, and canProceedFromStep gates the Next button. willProceedFromStep
 * does the step's work and returns false, advancing later through goToNextStep from its callbacks.
 * The device serial, the chosen access point and the setup token pass between step pages through
 * the form bundle in saveFormData and loadFormData.
 */
package com.oblatix.smartdevicemanager.fragments;

import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.error.AppPermissionError;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.setup.AylaSetup;
import com.aylanetworks.aylasdk.setup.AylaSetupDevice;
import com.aylanetworks.aylasdk.setup.AylaWifiScanResults;
import com.aylanetworks.aylasdk.setup.AylaWifiStatus;
import com.dc.libraries.ViewHelper;
import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.adapters.DeviceNetworkArrayAdapter;
import com.oblatix.smartdevicemanager.adapters.NetworkArrayAdapter;
import com.oblatix.smartdevicemanager.adapters.SpinnerArrayAdapter;
import com.oblatix.smartdevicemanager.ayla.AylaAlertSettings;
import com.oblatix.smartdevicemanager.ayla.AylaApi;
import com.oblatix.smartdevicemanager.ayla.AylaAuth;
import com.oblatix.smartdevicemanager.ayla.AylaDevice;
import com.oblatix.smartdevicemanager.ayla.AylaUser;
import com.oblatix.smartdevicemanager.controls.EWSlider;
import com.oblatix.smartdevicemanager.controls.EWToggleSwitch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.Instant;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NewDeviceFragment extends StepsPageFragment {
    /**
     * Bundle keys. ARG_STEP goes into the fragment arguments in newInstance; the other three are
     * written to and read from the form data bundle in saveFormData and loadFormData.
     */
    private static final String ARG_STEP = "step";
    private static final String ARG_DSN = "dsn";
    private static final String ARG_NETWORK = "network";
    private static final String ARG_SETUP_TOKEN = "setupToken";

    // Properties we'll need to read for setup
    private static final String[] DEVICE_PROPS = {
            "model_id",
            "system_type",
            "hardness_grains",
            "hardness_unit_enum",
            "iron_level_tenths_ppm",
            "max_days_between_regens",
            "regen_enable_enum",
            "regen_time_secs",
            "salt_level_tenths",
            "salt_type_enum",
            "time_format_enum",
            "user_lockout_enum",
            "volume_unit_enum",
            "weight_unit_enum",
    };

    /**
     * A smaller property set, refreshed when step 4 is reached before the alert controls are
     * filled; model_id and system_type also appear in DEVICE_PROPS.
     */
    private static final String[] ALERT_PROPS = {
            "model_id",
            "system_type",
            "low_salt_trip_level_days",
            "service_reminder_months",
            "wtd_monitor_enum",
    };

    /**
     * Built from a saved DSN in loadFormData or from the access point's DSN when step 0 connects,
     * then replaced by the registration response in registerDevice. It can be null, and steps 2 to
     * 4 and registerDevice check for that before using it.
     */
    private AylaDevice device;
    /**
     * Reset to None on arrival at step 2 and set from the device confirmation. While it is None,
     * willProceedFromStep(2) does nothing; Display makes canProceedFromStep(2) require a valid
     * keycode.
     */
    private com.aylanetworks.aylasdk.AylaDevice.RegistrationType registrationType;
    /**
     * Phone-side access point picked at step 0, cleared by every loadAccessPointList call and kept
     * in the form bundle as a parcelable.
     */
    private ScanResult selectedNetwork;
    /**
     * Network the device itself should join, picked at step 1; it is not saved to the form bundle.
     */
    private AylaWifiScanResults.Result deviceSelectedNetwork;
    /**
     * Token from the device connect call at step 1. It is used for confirmation at step 2 and as
     * the registration code in AP mode, and on its own it lets step 1 proceed.
     */
    private String deviceSetupToken;
    /**
     * onItemClick routes a row click to whichever of these two adapters is non-null, checking
     * networkAdapter first.
     */
    private NetworkArrayAdapter networkAdapter;
    private DeviceNetworkArrayAdapter deviceNetworkAdapter;

    /**
     * The hotspot list, progress bar and refresh button are looked up only in the step 0 and step
     * 1 layouts, so the methods that use them check them for null.
     */
    private LinearLayout hotspotList;
    private ProgressBar hotspotProgress;
    private ImageButton hotspotRefresh;
    private EditText keycode;
    private EditText alertEmail;
    private EditText flowRate;
    private EditText flowTime;
    private EWSlider lowSaltTrip, maxDaysSlider, serviceReminderMonths;
    private Spinner maxDaysSpinner;
    private Spinner systemUnits, hardnessUnits;
    private Spinner dateFormat, timeFormat, saltType, rechargeTime;
    /**
     * Unit the hardness slider currently displays, so updateHardness knows which factor to divide
     * by before converting to the newly chosen unit.
     */
    private int currentHardnessUnits;
    private Spinner serviceReminderType;
    private View saltLevelContainer;
    private EditText nickname;
    private EWSlider hardness, saltLevel, ironLevel;
    private EWToggleSwitch rental;
    private TextView hardnessLabel, rentalLabel;
    private View softenerSettingsContainer;
    private View filterSettingsContainer;
    /**
     * Built in step 3 so onItemSelected can swap the recharge time list between 12-hour and
     * 24-hour labels without rebuilding it.
     */
    SpinnerArrayAdapter adapter_12hour, adapter_24hour;

    private interface NetworkListItemSetupListener {
        boolean isItemSecure(int position);
        String nameForItem(int position);
        int barsForItem(int position);
        void selectItem(int position);
    }

    /**
     * Use this factory method to create a new fragment instance
     *
     * @param initialStep The initial step to be loaded for this wizard.
     * @param args Arguments to be placed in the Fragment.
     * @return A new instance of fragment NewDeviceFragment, or null if the step is out of range.
     */
    public static NewDeviceFragment newInstance(int initialStep, Bundle args) {
		// Steps above 4 are refused with null. Lower values pass this check, and onCreateView's
		// default case inflates the step 0 layout for any step other than 1 to 4.
		if (initialStep > 4) {
			return null;
		}
        NewDeviceFragment fragment = new NewDeviceFragment();

        // The caller's bundle is copied so that adding ARG_STEP does not change it.
        Bundle fragArgs = new Bundle(args);
        fragArgs.putInt(ARG_STEP, initialStep);
        fragment.setArguments(fragArgs);
        return fragment;
    }

    /**
     * Converts the slider's current value from currentHardnessUnits to the unit now selected in
     * hardnessUnits, passing through grains. For example, going from grains to ppm: a slider value
     * of 10 divided by 1 gives 10 gpg, which becomes 10 × HARDNESS_GPG_TO_PPM. Going back divides
     * by that factor and multiplies by 1.
     */
    protected void updateHardness() {
        double conversionFactor = currentHardnessUnits == AylaDevice.HARDNESS_UNITS_GRAINS ? 1 : AylaDevice.HARDNESS_GPG_TO_PPM;
        // The old unit's factor turns the displayed value back into grains; for grains the factor
        // is 1.
        double gpg = hardness.getValue() / conversionFactor;
        int newHardnessUnits = hardnessUnits.getSelectedItemPosition();
        conversionFactor = newHardnessUnits == AylaDevice.HARDNESS_UNITS_GRAINS ? 1 : AylaDevice.HARDNESS_GPG_TO_PPM;
        double newHardness = gpg * conversionFactor;

        // Reset the detailed configuration for the slider
        initSlider(device, hardness, "hardness_grains",
                1, 160, 1, 1, conversionFactor);
        // The slider is reconfigured with the new factor before the converted value is set.
        // currentHardnessUnits is updated here so the next call converts from this unit.
        currentHardnessUnits = newHardnessUnits;
        hardness.setValue(newHardness);

        // The label shows the hardness title with the unit on a second line, chosen by the same
        // grains-or-ppm test as the factor.
        hardnessLabel.setText(String.format("%s\n(%s)", getString(R.string.ds_hardness),
                getString(newHardnessUnits == AylaDevice.HARDNESS_UNITS_GRAINS ? R.string.ds_gpg :
                        R.string.ds_ppm)));
    }

	/**
	 * Inflates, loads, and returns the view for the page.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		setHeaderTitle(R.string.ds_title, true);

        View retVal = null;
        // The step index chooses the layout and which control fields get assigned; fields for
        // other steps stay as they were.
        switch(getStep()) {
            default:
                retVal = inflater.inflate(R.layout.new_device_1b, container, false);
			    hotspotList = retVal.findViewById(R.id.hotspot_list);
                // ViewHelper.setViewVisibility is used both to find and to hide the view, and its
                // result is cast. Progress and refresh stay hidden until setHotSpotLoading is
                // called by a scan.
                hotspotProgress = (ProgressBar) ViewHelper.setViewVisibility(retVal, R.id.progress,
                         View.GONE);
                hotspotRefresh = (ImageButton) ViewHelper.setViewVisibility(retVal, R.id.btn_refresh,
                         View.GONE);
                break;
            case 1:
                retVal = inflater.inflate(R.layout.new_device_2b, container, false);
                hotspotList = retVal.findViewById(R.id.hotspot_list);
                hotspotProgress = (ProgressBar) ViewHelper.setViewVisibility(retVal, R.id.progress,
                         View.GONE);
                hotspotRefresh = (ImageButton) ViewHelper.setViewVisibility(retVal, R.id.btn_refresh,
                         View.GONE);

                // On step 1 this field holds the Wi-Fi key the device will use for the chosen
                // network.
                keycode = initTextField(retVal, R.id.txt_keycode);
                // Re-check the navigation buttons whenever the key changes
                keycode.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Both text callbacks refresh navigation, so canProceedFromStep(1) re-runs
                        // validate(keycode) after every edit.
                        updateNavigationButtons();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        updateNavigationButtons();
                    }
                });
                break;
            case 2:
                retVal = inflater.inflate(R.layout.new_device_3, container, false);
                // On step 2 the same field holds the code typed by the user for Display-mode
                // registration, which willProceedFromStep(2) sends when the type is not APMode.
                keycode = initTextField(retVal, R.id.txt_keycode);
                break;
            case 3:
                retVal = inflater.inflate(R.layout.new_device_4, container, false);
                // Both recharge lists are built up front, and the 12-hour list is installed first,
                // below.
                adapter_12hour = new SpinnerArrayAdapter(getActivity(),
                        R.array.ds_recharge_12_hour_array); // 12 hr format
                adapter_24hour = new SpinnerArrayAdapter(getActivity(),
                        R.array.ds_recharge_24_hour_array); // 24 hr format
                nickname = initTextField(retVal, R.id.txt_nickname);
                systemUnits = initSpinner(retVal, R.id.spn_sys_units,
                        R.array.ds_system_units_array);
                hardnessUnits = initSpinner(retVal, R.id.spn_hard_units,
                        R.array.ds_hardness_units_array);
                // The max-days spinner starts with no adapter. didArriveAtStep fills it only when
                // the device describes max_days_between_regens as an enum list.
                maxDaysSpinner = initSpinner(retVal, R.id.spn_max_days, null);
                dateFormat = initSpinner(retVal, R.id.spn_date_format,
                        R.array.ds_date_format_array);
                timeFormat = initSpinner(retVal, R.id.spn_time_format,
                        R.array.ds_time_format_array);
                saltType = initSpinner(retVal, R.id.spn_salt_type,
                        R.array.ds_salt_type_array);
                // The recharge position stands for an hour: it is read as regen seconds / 3600 and
                // written back times 3600.
                rechargeTime = initSpinner(retVal, R.id.spn_recharge_time, adapter_12hour);

                // Various sections that need to be shown or hidden conditionally
                softenerSettingsContainer = retVal.findViewById(R.id.softener_settings);
                saltLevelContainer = retVal.findViewById(R.id.salt_level);
                filterSettingsContainer = retVal.findViewById(R.id.filter_settings);

                saltLevel = retVal.findViewById(R.id.slr_salt_lvl);
                ironLevel = retVal.findViewById(R.id.slr_iron_lvl);
                hardness = retVal.findViewById(R.id.slr_hardness);
                maxDaysSlider = retVal.findViewById(R.id.slr_max_days);
                rental = retVal.findViewById(R.id.tog_rental);

                initLabel(retVal, R.id.lbl_nickname);
                initLabel(retVal, R.id.lbl_sys_units);
                initLabel(retVal, R.id.lbl_hard_units);
                initLabel(retVal, R.id.lbl_salt_lvl);
                initLabel(retVal, R.id.lbl_iron_lvl);
                initLabel(retVal, R.id.lbl_max_days);
                initLabel(retVal, R.id.lbl_date_format);
                initLabel(retVal, R.id.lbl_time_format);
                initLabel(retVal, R.id.lbl_salt_type);
                initLabel(retVal, R.id.lbl_recharge_time);
                rentalLabel = initLabel(retVal, R.id.lbl_rental);
                hardnessLabel = initLabel(retVal, R.id.lbl_hardness);

                // The rental toggle and its label appear only for dealer accounts.
                // willProceedFromStep checks rental.isShown(), so a hidden toggle never marks a
                // rental.
                rental.setVisibility(AylaAuth.currentIsDealer() ? View.VISIBLE : View.GONE);
                rentalLabel.setVisibility(AylaAuth.currentIsDealer() ? View.VISIBLE : View.GONE);
                break;
            case 4:
                retVal = inflater.inflate(R.layout.new_device_5, container, false);
                alertEmail = initTextField(retVal, R.id.txt_email);
                flowRate = initTextField(retVal, R.id.txt_flow_rate);
                flowTime = initTextField(retVal, R.id.txt_flow_time);
                lowSaltTrip = retVal.findViewById(R.id.slr_low_salt_trip);
                serviceReminderType = initSpinner(retVal, R.id.spn_service_type,
                        R.array.ds_service_reminder_type);
                serviceReminderMonths = retVal.findViewById(R.id.slr_service_months);
                // Minimum value on the months slider is "OFF"
                serviceReminderMonths.setMinIsOff(true);

                initLabel(retVal, R.id.lbl_alert_email);
                initLabel(retVal, R.id.lbl_low_salt);
                initLabel(retVal, R.id.lbl_low_salt_trip);
                initLabel(retVal, R.id.lbl_flow_monitor);
                initLabel(retVal, R.id.lbl_flow_rate);
                initLabel(retVal, R.id.lbl_flow_time);
                initLabel(retVal, R.id.lbl_water_use);
                initLabel(retVal, R.id.lbl_wtd);
                initLabel(retVal, R.id.lbl_errors);
                initLabel(retVal, R.id.lbl_service);
                initLabel(retVal, R.id.lbl_service_months);
                break;
        }
        // Runs for every step. The refresh listener below is attached only when hotspotRefresh was
        // found, which is on steps 0 and 1.
        initTextView(retVal, R.id.lbl_steps_title);

		// Wire up button listeners
		if (hotspotRefresh != null)
			hotspotRefresh.setOnClickListener(this);

        return retVal;
    }

    /**
     * Toggles the active state of network items in the network list to match the clicked item.
     */
    protected void toggleNetworkActiveState(int position) {
        // Null on steps whose layout has no hotspot list, so the call is ignored there.
        if (hotspotList == null) {
            return;
        }

        for (int i = 0; i < hotspotList.getChildCount(); i++) {
            View item = hotspotList.getChildAt(i);
            // Exactly the clicked child is activated and all the others are deactivated; a
            // position outside the list deactivates every row.
            item.setActivated(i == position);
        }
    }

    /**
     * Populates our LinearLayout with network items from the given adapter and activates
     * an item when it is clicked.
     */
    protected void setupNetworkList(final ArrayAdapter<?> adapter, final AdapterView.OnItemClickListener listener) {
        // Every scan result rebuilds the list from scratch, so a refresh replaces rows instead of
        // adding to them.
        hotspotList.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter create a fresh row each time, since this is a
            // plain LinearLayout with no view recycling.
            View view = adapter.getView(i, null, hotspotList);
            view.setClickable(true);
            // Copied into a final local so each row's listener keeps its own index.
            final int index = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleNetworkActiveState(index);
                    // The click is forwarded as if from an AdapterView, with a null parent and id
                    // 0. onItemClick passes that null parent on to the superclass.
                    listener.onItemClick(null, view, index, 0);
                }
            });
            hotspotList.addView(view);
        }
    }

    /**
     * Keeps the hardness units in step with the system units, refreshes the hardness slider
     * and switches the recharge time list between 12hr and 24hr formats.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Picking system units selects the same position in hardness units, so both arrays are
        // expected to list units in matching order. When that selection changes, the hardnessUnits
        // branch below runs and updateHardness converts the slider.
        if (parent == systemUnits) {
            // Use the same pos for hardness units when the system units change
            hardnessUnits.setSelection(pos);
        } else if (parent == hardnessUnits) {
            updateHardness();
        } else if (parent == timeFormat) {
            // Did the time format change?
            int oldRechargeTime = rechargeTime.getSelectedItemPosition();
            // Only TIME_FORMAT_12HOUR selects the 12-hour labels; every other position selects the
            // 24-hour list.
            rechargeTime.setAdapter(pos == AylaDevice.TIME_FORMAT_12HOUR ? adapter_12hour : adapter_24hour);
            rechargeTime.setSelection(oldRechargeTime);
        }

        // The superclass handler runs after the local handling for every spinner.
        super.onItemSelected(parent, view, pos, id);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // On step 0 a click stores the phone-side access point; on step 1 it stores the
        // device-side network used by willProceedFromStep(1).
        if (networkAdapter != null) {
            networkAdapter.setSelectedIndex(i);
            selectedNetwork = networkAdapter.getSelectedItem();
        } else if (deviceNetworkAdapter != null) {
            deviceNetworkAdapter.setSelectedIndex(i);
            deviceSelectedNetwork = deviceNetworkAdapter.getSelectedItem();

            if (Debug.isDebuggerConnected() && deviceSelectedNetwork.ssid.equalsIgnoreCase("example-ssid")) {
                keycode.setText("YOUR_WIFI_PASSWORD");
            }
        }

        super.onItemClick(adapterView, view, i, l);
    }

	/**
	 * Handles click events for view objects in this Fragment which need to do
	 * something other than advance in the steps process.
	 * 
	 * @param v View that was clicked on by the user.
	 */
    @Override
    public void onClick(View v) {
	    // Only the refresh button gets special handling. Step 0 rescans from the phone, step 1
	    // asks the device to scan, and other steps do nothing here; super.onClick runs in every
	    // case.
	    switch(v.getId()) {
		    case R.id.btn_refresh:
                switch(getStep()) {
                    case 0:
                        loadAccessPointList(null);
                        break;
                    case 1:
                        deviceScanForAccessPoints();
                        break;
                }
			    break;
	    }
		super.onClick(v);
    }

    @Override
    protected void loadFormData(Bundle formData) {
        // A missing DSN leaves device as it was instead of clearing it.
        String dsn = formData.getString(ARG_DSN);
        if (dsn != null)
            device = new AylaDevice(dsn, getActivity());

        // Bundle getters return null for absent keys, so a network or token not saved earlier is
        // restored as null.
        selectedNetwork = formData.getParcelable(ARG_NETWORK);
        deviceSetupToken = formData.getString(ARG_SETUP_TOKEN);
    }

    @Override
    protected void saveFormData(Bundle formData) {
        // Only non-null values are written, which is why absent keys read back as null in
        // loadFormData.
        if (device != null)
            formData.putString(ARG_DSN, device.getDsn());
        if (selectedNetwork != null)
            formData.putParcelable(ARG_NETWORK, selectedNetwork);
        if (deviceSetupToken != null)
            formData.putString(ARG_SETUP_TOKEN, deviceSetupToken);
    }

    /**
	 * Allow the user to proceed from each step based on appropriate criteria.
	 */
    @Override
    protected boolean canProceedFromStep(int step) {
	    // Wait until the access point scan has finished.
        if (isScanningAccessPoints()) {
            return false;
        }

	    // Each step enables or disables the Next/Proceed button based on the state
	    // of the UI for that step.
	    boolean proceed = false;
	    // Every step returns false while a scan is running, because isScanningAccessPoints is
	    // checked first.
	    switch(step) {
		    case 0: // Connect 
			    // Step 0 needs a row selected in the phone-side list.
			    proceed = (networkAdapter != null && networkAdapter.getSelectedItem() != null);
			    break;
		    case 1: // Setup
			    // && binds tighter than ||, so a setup token alone lets step 1 proceed; without
			    // one, a picked network and a valid key are both needed.
			    proceed = (deviceSetupToken != null ||
                        deviceSelectedNetwork != null && validate(keycode));
			    break;
		    case 2: // Register
                // Only Display registration needs a validated code. None and APMode pass here, but
                // willProceedFromStep(2) does nothing while the type is None.
                proceed = (registrationType != com.aylanetworks.aylasdk.AylaDevice.RegistrationType.Display
                        || validate(keycode));
			    break;
		    case 3: // Settings
			    // Step 3 proceeds only with a valid nickname.
			    proceed = validate(nickname);
			    break;
		    default:
			    // Step 4 and any later step can always proceed.
			    proceed = true;
			    break;
	    }
		
	    return proceed;
    }

    /**
     * Scanning is inferred from the progress bar being visible; setHotSpotLoading is the only
     * method here that changes it.
     */
    protected boolean isScanningAccessPoints() {
        return hotspotProgress != null && hotspotProgress.getVisibility() == View.VISIBLE;
    }

    /**
     * Refresh and progress are shown opposite to each other, then navigation is re-evaluated so
     * canProceedFromStep sees the new scanning state.
     */
    protected void setHotSpotLoading(boolean loading) {
        if (hotspotRefresh != null)
            hotspotRefresh.setVisibility(loading ? View.GONE : View.VISIBLE);
        if (hotspotProgress != null)
            hotspotProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        updateNavigationButtons();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Were we granted all of the requested SetupPermissions?
        // An empty grantResults array means the request was cancelled. The requestCode is not
        // checked.
        boolean okToProceed = grantResults.length > 0;
        // A single denied entry fails the whole request. For example, {GRANTED, DENIED} leaves
        // okToProceed false, and no rescan happens.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                okToProceed = false;
                break;
            }
        }

        // The access point scan is retried only when every requested permission was granted.
        if (okToProceed) {
            // Yes
            loadAccessPointList(null);
        }
    }

    /**
     * start is null on the first call. Retries pass the time of the first empty result, so the
     * one-minute retry window is measured from there.
     */
    protected void loadAccessPointList(final Instant start) {
        // Cleared so willProceedFromStep(0) can only connect to a network picked from the new
        // list.
        selectedNetwork = null;
        // Nothing happens after detachment or on a step whose layout has no hotspot list.
        if (getActivity() == null || !isAdded() || hotspotList == null)
            return;

        setHotSpotLoading(true);
        // The fragment itself is the click listener for the rows built in setupNetworkList.
        final NewDeviceFragment self = this;
        AylaApi.beginDeviceSetup(new AylaApi.AylaAPScanCallback() {
            @Override
            public void success(ScanResult[] networkList) {
                // Scan callbacks can arrive after the fragment has left its activity, so late
                // results are dropped.
                if (getActivity() == null || !isAdded())
                    return;

                // Each successful scan replaces the adapter, which also clears any earlier
                // selection that canProceedFromStep(0) reads.
                networkAdapter = new NetworkArrayAdapter(NewDeviceFragment.this.getContext(), networkList);
                setupNetworkList(networkAdapter, self);
            }

            @Override
            public void permissionRequired(AppPermissionError error) {
                // Requests the SDK's setup permissions with request code 1.
                // onRequestPermissionsResult restarts the scan only if all of them are granted.
                requestPermissions(AylaSetup.SETUP_REQUIRED_PERMISSIONS, 1);
            }

            @Override
            public void locationServicesNotEnabled() {
                showDialog(R.string.ds_ayla_setup_error, R.string.ds_ayla_location_services);
            }

            @Override
            public void complete(boolean success) {
                if (getActivity() == null || !isAdded())
                    return;
                // If we have no start timestamp or one at most 1 minute old AND the network adapter
                // is empty, let's assume it's still spinning up and grab it later.
                if ((start == null || (Instant.now().getMillis() - start.getMillis()) < 60 * 1000) &&
                        success && networkAdapter != null && networkAdapter.getCount() == 0) {
                    // An empty but successful scan is retried every 1000 ms. The first retry
                    // passes the current time as start, and later retries keep it, so after 60000
                    // ms the else branch hides the spinner. The spinner stays visible between
                    // retries. If success never built an adapter, networkAdapter is null and the
                    // spinner is hidden at once.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadAccessPointList(start != null ? start : Instant.now());
                        }
                    }, 1000);
                } else {
                    setHotSpotLoading(false);
                }
            }

            @Override
            public void error(AylaError e) {

            }
        });
    }

    /**
     * Asks the device, rather than the phone, to list networks it can see; the previous
     * device-side choice is cleared first.
     */
    private void deviceScanForAccessPoints() {
        deviceSelectedNetwork = null;
        // getView is null before the view exists or after it is destroyed, and hotspotList is null
        // on steps without a list.
        if (getView() == null || hotspotList == null)
            return;

        setHotSpotLoading(true);
        final NewDeviceFragment self = this;
        AylaApi.deviceScanForAccessPoints(new AylaApi.AylaAPDeviceScanCallback() {
            @Override
            public void success(AylaWifiScanResults results) {
                if (getActivity() == null || !isAdded())
                    return;

                // The device's scan entries fill a DeviceNetworkArrayAdapter, whose rows set
                // deviceSelectedNetwork when clicked.
                deviceNetworkAdapter = new DeviceNetworkArrayAdapter(NewDeviceFragment.this.getContext(), results.results);
                setupNetworkList(deviceNetworkAdapter, self);
            }

            @Override
            public void error(AylaError e) {
                // Only a Precondition error sends the wizard back to step 0. Other errors leave
                // the user on step 1, and complete still hides the spinner so refresh can be
                // tapped.
                if (e.getErrorType() == AylaError.ErrorType.Precondition) {
                    displayError(R.string.ds_ayla_connect_error, e);
                    goBackToStep(0);
                }
            }

            @Override
            public void complete(boolean success) {
                // setHotSpotLoading checks its views for null itself, so this needs no attachment
                // check.
                setHotSpotLoading(false);
            }
        });
    }

    /**
     * Shows a setup error dialog and logs the message with the SDK error text; when the fragment
     * is detached, neither happens.
     */
    protected void displayError(int message, AylaError error) {
        if (getActivity() == null || !isAdded())
            return;

        showDialog(R.string.ds_ayla_setup_error, message, R.string.ew_ok);
        AylaLog.e("Device Setup Error", getString(message) + " :: " + error.getLocalizedMessage());
    }

	/**
	 * Prepares the page for the step the user has arrived at.
	 */
	@Override
	protected void didArriveAtStep(final View view, int step) {
		switch (step) {
			case 0:
                // Arriving at step 0 starts the phone-side scan straight away.
                loadAccessPointList(null);
				break;
			case 1:
                deviceScanForAccessPoints();
				break;
			case 2:
                // Set to None first so step 2 cannot register until the confirmation below reports
                // the real type.
                registrationType = com.aylanetworks.aylasdk.AylaDevice.RegistrationType.None;
                mask(R.string.ds_ayla_connect_previous);
                // The phone rejoins its previous network before confirmation. Confirmation starts
                // from complete, whatever the done flag says.
                AylaApi.reconnectToPreviousNetwork(new AylaApi.AylaApiCallback() {
                    @Override
                    public void complete(boolean done) {
                        unmask();
                        mask(R.string.ds_ayla_confirm);
                        // Uses the DSN and the token gathered in steps 0 and 1, so device must
                        // have been set by then.
                        AylaApi.confirmDeviceConnected(device.getDsn(), deviceSetupToken,
                                new AylaApi.AylaAPConfirmCallback() {

                            @Override
                            public void success(AylaSetupDevice setupDevice) {
                                unmask();
                                if (getActivity() == null || !isAdded())
                                    return;

                                registrationType = setupDevice.getRegistrationType();
                                // A Display device waits for the user to type its code, so the
                                // manual steps are shown. Any other type registers at once with
                                // the setup token.
                                if (registrationType == com.aylanetworks.aylasdk.AylaDevice.RegistrationType.Display) {
                                    ViewHelper.setViewVisibility(view, R.id.display_mode_steps, View.VISIBLE);
                                    ViewHelper.setViewVisibility(view, R.id.ap_mode_manual, View.GONE);
                                } else {
                                    registerDevice(deviceSetupToken);
                                }
                            }

                            @Override
                            public void error(AylaError error) {
                                // A timeout keeps the user on step 2 with an error. Any other
                                // error returns to step 0 so the access point can be chosen again.
                                if (error.getErrorType() == AylaError.ErrorType.Timeout) {
                                    displayError(R.string.ds_ayla_confirm_timeout, error);
                                } else {
                                    displayError(R.string.ds_ayla_confirm_error, error);
                                    goBackToStep(0);
                                }
                            }

                            @Override
                            public void complete(boolean success) {
                                if (getActivity() == null)
                                    return;
                                // On an unsuccessful completion the first instruction is replaced
                                // with HTML-formatted text and the manual AP-mode section is
                                // shown.
                                if(!success) {
                                    ViewHelper.setText(view, R.id.txt_step_1, Html.fromHtml(getString(R.string.ds_step_3b_1)));
                                    ViewHelper.setViewVisibility(view, R.id.ap_mode_manual, View.VISIBLE);
                                    unmask();
                                }
                            }
                        });
                    }

                    @Override
                    public void error(AylaError error) {

                    }
                });
				break;
            case 3:
                // Without a device, the else branch shows softener defaults instead of querying.
                if (device != null) {
                    mask(R.string.ew_loading);
                    // Both non-SuperHero sections stay hidden until the device type is known.
                    ViewHelper.setViewVisibility(view, R.id.non_sh_settings, View.GONE);
                    ViewHelper.setViewVisibility(view, R.id.non_sh_settings_2, View.GONE);
                    final NewDeviceFragment self = this;
                    // Details, then metadata, then DEVICE_PROPS are fetched in turn. The controls
                    // are filled only inside the last success callback, once all three have
                    // completed.
                    device.queryDetailsOnce(new AylaDevice.AylaDeviceCallback() {
                        @Override
                        public void success(AylaDevice device) {
                            device.queryMetadata(new AylaDevice.AylaDeviceCallback() {
                                @Override
                                public void success(AylaDevice device) {
                                    device.refreshProperties(DEVICE_PROPS, new AylaDevice.AylaDeviceCallback() {
                                        @Override
                                        public void success(AylaDevice device) {
                                            unmask();
                                            if (getActivity() == null || !isAdded())
                                                return;

                                            // SuperHero devices skip these detailed settings; only
                                            // units, date format and nickname are filled below.
                                            if (!device.isSuperHero()) {
                                                ViewHelper.setViewVisibility(view, R.id.non_sh_settings, View.VISIBLE);
                                                ViewHelper.setViewVisibility(view, R.id.non_sh_settings_2, View.VISIBLE);

                                                if (device.getConfig().isSoftenerSystem()) {
                                                    filterSettingsContainer.setVisibility(View.GONE);
                                                    // Softener properties. The hardness slider below is
                                                    // initialised in grains, the unit updateHardness
                                                    // converts from.
                                                    currentHardnessUnits = AylaDevice.HARDNESS_UNITS_GRAINS;
                                                    hardnessUnits.setSelection(device.getHardnessUnits(), false);
                                                    saltType.setSelection(device.getSaltType(), false);
                                                    // With a salt sensor the manual salt level is
                                                    // hidden, and willProceedFromStep(3) likewise skips
                                                    // writing it.
                                                    if (device.getConfig().hasSaltSensor()) {
                                                        saltLevelContainer.setVisibility(View.GONE);
                                                    } else {
                                                        initSlider(self.device, saltLevel,
                                                                "salt_level_tenths",
                                                                0, 8, 1, 4);
                                                    }

                                                    initSlider(self.device, ironLevel,
                                                            "iron_level_tenths_ppm",
                                                            0, 10, .1, 0, 1, false, false);

                                                    initSlider(self.device, hardness,
                                                            "hardness_grains",
                                                            1, 160, 1, 1);

                                                    // Converts the slider from grains into the unit just
                                                    // selected. For example, if ppm is selected, the
                                                    // value is multiplied by HARDNESS_GPG_TO_PPM and the
                                                    // label shows ppm.
                                                    updateHardness();

                                                } else {
                                                    softenerSettingsContainer.setVisibility(View.GONE);
                                                    // Double.MIN_VALUE is passed as the fallback and
                                                    // compared against. Getting back any other value
                                                    // means the config gives a numeric maximum, and the
                                                    // slider is used.
                                                    double maxDays = device.getConfig().getMaxValue(
                                                            "max_days_between_regens",
                                                            Double.MIN_VALUE, false);
                                                    if (maxDays != Double.MIN_VALUE) {
                                                        initSlider(self.device, maxDaysSlider,
                                                                "max_days_between_regens",
                                                                0, 30, 1, 1);
                                                        maxDaysSpinner.setVisibility(View.GONE);
                                                    } else {
                                                        // Only the size of the enum list is used. Position 0
                                                        // is labelled Auto and position i is labelled "i"
                                                        // plus the days word, so a list of four gives Auto,
                                                        // 1, 2 and 3 days. If the list is null, both the
                                                        // slider and the spinner stay visible.
                                                        List<String> enumValues = device.getConfig().getPropertyEnumList(
                                                                "max_days_between_regens");
                                                        if (enumValues != null) {
                                                            String days = getString(R.string.ease_days);
                                                            List<CharSequence> values = new ArrayList<>(enumValues.size());
                                                            for (int i = 0; i < enumValues.size(); i++) {
                                                                String option;
                                                                if (i == 0) {
                                                                    option = getString(R.string.ds_auto);
                                                                } else {
                                                                    option = String.format(Locale.getDefault(), "%d %s", i, days);
                                                                }
                                                                values.add(option);
                                                            }
                                                            SpinnerArrayAdapter adapter = new SpinnerArrayAdapter(
                                                                    getContext(), values);
                                                            maxDaysSpinner.setAdapter(adapter);
                                                            maxDaysSlider.setVisibility(View.GONE);
                                                        }
                                                    }
                                                }

                                                // Regen seconds divided by 3600 give the hour
                                                // position, truncated; for example, 7200 selects
                                                // position 2. When the time format selection reaches
                                                // onItemSelected, the recharge position is reapplied
                                                // after the list swap.
                                                timeFormat.setSelection(device.getTimeFormat(), false);
                                                rechargeTime.setSelection(device.getRegenTime() / 3600);
                                            }

                                            // Units, date format and nickname are filled for every
                                            // device type, SuperHero included.
                                            systemUnits.setSelection(device.getVolumeUnits(), false);
                                            dateFormat.setSelection(device.getDateFormat(), false);
                                            nickname.setText(device.getNickname());
                                            // Navigation is refreshed because the nickname just
                                            // filled decides canProceedFromStep(3).
                                            updateNavigationButtons();
                                        }
                                    });
                                }
                            });
                        }
                    });
                } else {
                    // With no device, the softener controls are set up from defaults, with a null
                    // device passed to initSlider.
                    filterSettingsContainer.setVisibility(View.GONE);
                    initSlider(device, saltLevel, "salt_level_tenths", 0, 8, 1, 4);
                    initSlider(device, ironLevel, "iron_level_tenths_ppm", 0, 10, .1, 0, 1, false, false);
                    initSlider(device, hardness, "hardness_grains", 1, 160, 1, 1);
                    updateHardness();
                }
                break;
            case 4:
                if (device != null) {
                    mask(R.string.ew_loading);
                    final NewDeviceFragment self = this;
                    // Step 4 fetches device details and then ALERT_PROPS before choosing which
                    // alert section to show.
                    device.queryDetailsOnce(new AylaDevice.AylaDeviceCallback() {
                        @Override
                        public void success(AylaDevice device) {
                            device.refreshProperties(ALERT_PROPS, new AylaDevice.AylaDeviceCallback() {
                                @Override
                                public void success(AylaDevice device) {
                                    unmask();
                                    if (getActivity() == null || !isAdded())
                                        return;
                                    // SuperHero devices get their own alert section; the regular
                                    // and connection sections are hidden.
                                    if (device.isSuperHero()) {
                                        ViewHelper.setViewVisibility(view, R.id.shero_alerts, View.VISIBLE);
                                        ViewHelper.setViewVisibility(view, R.id.regular_alerts, View.GONE);
                                        ViewHelper.setViewVisibility(view, R.id.connection_alert, View.GONE);
                                    } else {
                                        ViewHelper.setViewVisibility(view, R.id.shero_alerts, View.GONE);
                                        ViewHelper.setViewVisibility(view, R.id.regular_alerts, View.VISIBLE);
                                        ViewHelper.setViewVisibility(view, R.id.connection_alert, View.VISIBLE);
                                        // The low-salt trip slider is set up only for softeners;
                                        // other systems hide the whole low-salt alert.
                                        if (device.getConfig().isSoftenerSystem()) {
                                            initSlider(self.device, lowSaltTrip,
                                                    "low_salt_trip_level_days",
                                                    0, 120, 1, 10);
                                        } else {
                                            view.findViewById(R.id.low_salt_alert).setVisibility(View.GONE);
                                        }

                                        View lblWtdInactive = view.findViewById(R.id.lbl_wtd_inactive);
                                        View wtdContainer = view.findViewById(R.id.wtd_container);

                                        // The water-to-drain toggles follow whether the feature is
                                        // enabled on the device. When it is disabled, the
                                        // container is drawn at half opacity and the inactive
                                        // label is shown.
                                        if (device.getConfig().hasWaterToDrain()) {
                                            setEnabled(R.id.tog_wtd, device.getWaterToDrainEnabled());
                                            setEnabled(R.id.tog_wtd_alert, device.getWaterToDrainEnabled());
                                            wtdContainer.setAlpha(device.getWaterToDrainEnabled() ? 1.0f : 0.5f);
                                            lblWtdInactive.setVisibility(device.getWaterToDrainEnabled() ?
                                                    View.GONE : View.VISIBLE);
                                        } else {
                                            wtdContainer.setVisibility(View.GONE);
                                            lblWtdInactive.setVisibility(View.GONE);
                                        }

                                        initSlider(self.device, serviceReminderMonths,
                                                "service_reminder_months",
                                                0, 24, 1, 10);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // With no device, both alert sliders are set up from defaults.
                    initSlider(device, lowSaltTrip, "low_salt_trip_level_days",
                            0, 120, 1, 10);
                    initSlider(device, serviceReminderMonths, "service_reminder_months",
                            0, 24, 1, 10);
                }
                break;
		}
	}

    /**
     * The code is the setup token in AP mode or the user-typed code in Display mode. It is called
     * from the step 2 confirmation for non-Display devices and from willProceedFromStep(2).
     */
    private void registerDevice(String registrationCode) {
        if (device == null) {
            return;
        }

        mask(R.string.ds_reg_loading_1);
        final NewDeviceFragment self = this;
        // The registration type is sent as its string value, so registrationType must have been
        // set by the step 2 confirmation.
        AylaApi.getWifiService().registerWithToken(device.getDsn(), registrationCode,
                registrationType.stringValue(),
                new Callback<AylaDevice>() {
                    @Override
                    public void success(AylaDevice aylaDevice, Response response) {
                        unmask();
                        if (getActivity() == null || !isAdded())
                            return;

                        // The server's registered device replaces the local one, and later steps
                        // read and write this object.
                        self.device = aylaDevice;
                        AylaApi.exitDeviceSetup(new AylaApi.AylaApiCallback() {
                            @Override
                            public void complete(boolean success) {
                                // The wizard moves to step 3 once setup mode exits, whatever the
                                // success flag is.
                                goToNextStep();
                            }

                            @Override
                            public void error(AylaError error) {

                            }
                        });
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        unmask();
                        // The error text depends on whether registration was in AP mode or Display
                        // mode.
                        boolean apMode = self.registrationType == com.aylanetworks.aylasdk.AylaDevice.RegistrationType.APMode;
                        showDialog(R.string.ds_reg_error,
                                apMode ? R.string.ds_reg_error_ap :
                                        R.string.ds_reg_error_display,
                                R.string.ew_ok);
                    }
                }
        );
    }

	/**
	 * Runs the work needed before leaving each step. Returning false cancels the
	 * step increment; <code>goToNextStep</code> is called once that work has completed.
	 */
    @Override
    protected boolean willProceedFromStep(int step) {
        // Intercept logic for steps as necessary
        switch (step) {
            // Step 0 always returns false. The step advances only from the success callback, and
            // with no network selected nothing happens.
            case 0: // Select SSID (APMode mobile)
                // Connect the phone to the device's access point.
                if (selectedNetwork != null) {
                    mask(String.format(getString(R.string.ds_ayla_connect), selectedNetwork.SSID));
                    final NewDeviceFragment self = this;
                    AylaApi.connectToDeviceNetwork(selectedNetwork,
                            new AylaApi.AylaAPConnectCallback() {
                                @Override
                                public void success(AylaSetupDevice setupDevice) {
                                    // The DSN reported by the access point becomes the device that
                                    // steps 2 to 4 use.
                                    self.device = new AylaDevice(setupDevice.getDsn(), NewDeviceFragment.this.getContext());
                                    goToNextStep();
                                }

                                @Override
                                public void error(AylaError error) {
                                    switch (error.getErrorType()) {
                                        // A Precondition error only shows a message. Other errors
                                        // also rescan so the user can pick again.
                                        case Precondition:
                                            displayError(R.string.ds_ayla_connect_error_precondition, error);
                                            break;
                                        default:
                                            displayError(R.string.ds_ayla_connect_error_android, error);
                                            loadAccessPointList(null);
                                            break;
                                    }
                                }

                                @Override
                                public void complete(boolean success) {
                                    unmask();
                                }
                            });
                }
                return false;
            case 1: // Select SSID (APMode device)
                // Here the key only has to be non-empty; canProceedFromStep(1) applied validate()
                // before Next could be pressed.
                if (deviceSelectedNetwork != null && keycode.length() > 0) {
                    mask(String.format(getString(R.string.ds_ayla_connect_device), deviceSelectedNetwork.ssid));
                    final NewDeviceFragment self = this;
                    AylaApi.deviceConnectToNetwork(deviceSelectedNetwork.ssid, keycode.getText().toString(),
                            new AylaApi.AylaAPDeviceConnectCallback() {
                                @Override
                                public void success(AylaWifiStatus status, String setupToken) {
                                    self.deviceSetupToken = setupToken;
                                    goToNextStep();
                                }

                                @Override
                                public void error(AylaError error, String setupToken) {
                                    switch (error.getErrorType()) {
                                        // A timeout or network error is treated like success: the
                                        // token the callback returns is kept, and step 2's
                                        // confirmation checks whether the device really arrived.
                                        case Timeout:
                                        case NetworkError:
                                            self.deviceSetupToken = setupToken;
                                            goToNextStep();
                                            break;
                                        // An Internal error is reported as a bad key and keeps the
                                        // user on step 1 to re-enter it.
                                        case Internal:
                                            displayError(R.string.ds_ayla_device_connect_bad_key, error);
                                            break;
                                        // Any other error returns to step 0.
                                        default:
                                            displayError(R.string.ds_ayla_device_connect_error, error);
                                            goBackToStep(0);
                                            break;
                                    }
                                }

                                @Override
                                public void complete(boolean success) {
                                    unmask();
                                }
                            });
                }
                return false;
            case 2:
                // Nothing happens until the step 2 confirmation has set a type other than None.
                if (device != null && registrationType != com.aylanetworks.aylasdk.AylaDevice.RegistrationType.None) {
                    boolean isAP = (registrationType == com.aylanetworks.aylasdk.AylaDevice.RegistrationType.APMode);
                    // AP mode registers with the setup token from step 1; Display mode registers
                    // with the code typed into keycode.
                    String token = isAP ? deviceSetupToken : keycode.getText().toString();
                    // A null or empty token shows the error that matches the mode instead of
                    // registering.
                    if (token != null && token.length() > 0) {
                        registerDevice(token);
                    } else if (isAP) {
                        showDialog(R.string.ds_ayla_setup_error, R.string.ds_ayla_confirm_error, R.string.ew_ok);
                    } else {
                        showDialog(R.string.ds_ayla_setup_error, R.string.ds_reg_error_display,
                                R.string.ew_ok);
                    }
                }
                return false;
            case 3:
                if (device != null) {
                    // Index 0 of the system units list is US. That sets units 0 for volume and, on
                    // softeners, for weight.
                    boolean isUsUnits = systemUnits.getSelectedItemPosition() == 0;

                    // Nickname, date format and volume units are written for every device. The
                    // block below applies only to non-SuperHero devices.
                    device.setNickname(nickname.getText().toString());
                    device.setDateFormat(dateFormat.getSelectedItemPosition());
                    device.setVolumeUnits(isUsUnits ? AylaDevice.VOLUME_UNITS_GALLONS : AylaDevice.VOLUME_UNITS_LITERS);

                    if (!device.isSuperHero()) {
                        if (device.getConfig().isSoftenerSystem()) {
                            if (!device.getConfig().hasSaltSensor()) {
                                device.setSaltLevel(saltLevel.getValue());
                            }
                            // Math.round turns a converted value such as 9.6 gpg into 10, where
                            // truncation would store 9.
                            device.setHardnessUnits(hardnessUnits.getSelectedItemPosition());
                            // Always store hardness in gpg, rounded: the ppm steps fall between
                            // whole grains, and storage truncates.
                            device.setHardnessGrains(Math.round(hardness.getValue() / device.hardnessConversion()));
                            device.setIronLevel(ironLevel.getValue());
                            device.setSaltType(saltType.getSelectedItemPosition());
                            // Weight units follow the same US choice as volume units.
                            device.setWeightUnits(isUsUnits ? AylaDevice.WEIGHT_UNITS_POUNDS : AylaDevice.WEIGHT_UNITS_KILOGRAMS);
                        } else {
                            // Whichever max-days control is visible supplies the value. The
                            // spinner's position is stored as is, so position 0, labelled Auto,
                            // stores 0.
                            if (maxDaysSlider.getVisibility() != View.GONE) {
                                device.setPropertyValueWithName(
                                        "max_days_between_regens",
                                        maxDaysSlider.getValue());
                            } else {
                                device.setPropertyValueWithName(
                                        "max_days_between_regens",
                                        maxDaysSpinner.getSelectedItemPosition());
                            }
                        }

                        device.setTimeFormat(timeFormat.getSelectedItemPosition());
                        // The hour position becomes seconds; for example, position 2 stores 7200.
                        device.setRegenTime(rechargeTime.getSelectedItemPosition() * 3600);

                        // A rental is recorded only when the dealer-only toggle is visible and
                        // switched right. It turns on user lockout and turns off regeneration.
                        if (rental.isShown() && rental.isToggledRight()) {
                            device.setUserLockout(true);
                            device.setRegenEnabled(false);
                            // Set a flag that we're creating a rental
                            device.setIsRental(true);
                        }
                    }

                    mask(R.string.ds_reg_loading_2);
                    // All changed values are written to the device, and the step advances only
                    // from this success callback.
                    device.flushAll(new AylaDevice.AylaDeviceCallback() {
                        @Override
                        public void success(AylaDevice aylaDevice) {
                            unmask();
                            goToNextStep();
                        }
                    });
                }
                return false;
            case 4: // Alerts
                boolean proceed = true;
                if (device != null) {
                    AylaAlertSettings alertSettings = new AylaAlertSettings();

                    // Setup email alerts
                    alertSettings.setEmail1(alertEmail.getText().toString());

                    // Each alert uses the same pattern. The main toggle switched right enables it,
                    // and the alert toggle switched left picks email. In this group, push is the
                    // opposite of email.
                    if (device.getConfig().isSoftenerSystem() &&
                            isToggledRight(R.id.tog_low_salt)) {
                        alertSettings.setLowSaltEmail(isToggledLeft(R.id.tog_low_salt_alert));
                        alertSettings.setLowSaltPush(!alertSettings.isLowSaltEmail());
                        // The cast truncates any fraction of the slider value.
                        alertSettings.setLowSaltTripDays((int)lowSaltTrip.getValue());
                    }

                    if (isToggledRight(R.id.tog_flow_monitor)) {
                        alertSettings.setFlowMonitorEmail(isToggledLeft(R.id.tog_flow_monitor_alert));
                        alertSettings.setFlowMonitorPush(!alertSettings.isFlowMonitorEmail());

                        // If the minutes do not parse, for example "abc", neither trip value is
                        // set. If only the rate fails, the minutes are already stored; in both
                        // cases the exception is just logged.
                        try {
                            alertSettings.setFlowMonitorTripMinutes(Integer.parseInt(flowTime.getText().toString()));
                            alertSettings.setFlowMonitorTripRate(Float.parseFloat(flowRate.getText().toString()));
                        } catch (Exception e) {
                            Log.d("Alert Setup", "Flow Monitor parsing error", e);
                        }
                    }

                    if (isToggledRight(R.id.tog_water_use)) {
                        alertSettings.setExcessiveWaterUseEmail(isToggledLeft(R.id.tog_water_use_alert));
                        alertSettings.setExcessiveWaterUsePush(!alertSettings.isExcessiveWaterUseEmail());
                    }

                    if (isToggledRight(R.id.tog_wtd)) {
                        alertSettings.setWaterToDrainEmail(isToggledLeft(R.id.tog_wtd_alert));
                        alertSettings.setWaterToDrainPush(!alertSettings.isWaterToDrainEmail());
                    }

                    if (isToggledRight(R.id.tog_errors)) {
                        alertSettings.setErrorMessagesEmail(isToggledLeft(R.id.tog_errors_alert));
                        alertSettings.setErrorMessagesPush(!alertSettings.isErrorMessagesEmail());
                    }

                    if (isToggledRight(R.id.tog_service)) {
                        alertSettings.setServiceReminderEmail(isToggledLeft(R.id.tog_service_alert));
                        alertSettings.setServiceReminderPush(!alertSettings.isServiceReminderEmail());
                        alertSettings.setServiceReminderType(serviceReminderType.getSelectedItemPosition());
                        alertSettings.setServiceReminderMonths((int)serviceReminderMonths.getValue());
                    }

                    // In this group and the ones after it, push is read from the alert toggle
                    // switched right instead of being the opposite of email.
                    if (isToggledRight(R.id.tog_replace_batteries)) {
                        alertSettings.setReplaceBatteriesEmail(isToggledLeft(R.id.tog_replace_batteries_alert));
                        alertSettings.setReplaceBatteriesPush(isToggledRight(R.id.tog_replace_batteries_alert));
                    }

                    if (isToggledRight(R.id.tog_no_ro_system)) {
                        alertSettings.setNoRoSystemEmail(isToggledLeft(R.id.tog_no_ro_system_alert));
                        alertSettings.setNoRoSystemPush(isToggledRight(R.id.tog_no_ro_system_alert));
                    }

                    if (isToggledRight(R.id.tog_replace_filter)) {
                        alertSettings.setReplaceFilerEmail(isToggledLeft(R.id.tog_replace_filter_alert));
                        alertSettings.setReplaceFilterPush(isToggledRight(R.id.tog_replace_filter_alert));
                    }

                    if (isToggledRight(R.id.tog_replace_membrane)) {
                        alertSettings.setReplaceMembraneEmail(isToggledLeft(R.id.tog_replace_membrane_alert));
                        alertSettings.setReplaceMembranePush(isToggledRight(R.id.tog_replace_membrane_alert));
                    }

                    if (isToggledRight(R.id.tog_lost_connection)) {
                        alertSettings.setSystemConnectionLostEmail(isToggledLeft(R.id.tog_lost_connection_alert));
                        alertSettings.setSystemConnectionLostPush(isToggledRight(R.id.tog_lost_connection_alert));
                        // 36 hours for SuperHero devices, otherwise 5 minutes
                        alertSettings.setSystemConnectionThresholdMinutes(device.isSuperHero() ? 2160 : 5);
                    }

                    // When validation fails, a notice is shown and the wizard stays on step 4.
                    proceed = alertSettings.validate();

                    if (proceed) {
                        mask(R.string.ds_reg_loading_3);
                        try {
                            // Alert setup never blocks completion. Success, failure and any
                            // exception thrown while starting the call all unmask and advance.
                            AylaApi.getWifiService().setupAlerts(AylaAuth.getCurrentCustomer().getEmail(),
                                    device.getDsn(),
                                    alertSettings, new Callback<Response>() {
                                        @Override
                                        public void success(Response response, Response response2) {
                                            unmask();
                                            goToNextStep();
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            unmask();
                                            goToNextStep();
                                        }
                                    });
                        } catch (Exception e) {
                            unmask();
                            goToNextStep();
                        }
                    } else {
                        showAlert(getString(R.string.ds_alert_validate), getString(R.string.ds_alert_validate_msg), null);
                    }
                }
                // If there is no device, step 4 returns false without advancing.
                return false;
        }
        // Steps without a case here advance straight away.
        return true;
    }

    /**
     * Either dialog button pops the back stack, which leaves the wizard.
     */
    protected void showCongratsDialog() {
        if (getActivity() == null || !isAdded())
            return;

        showDialog(getString(R.string.ew_congrats),
                String.format(getString(R.string.ds_setup_success), device.getNickname()),
                getString(R.string.ew_ok),
                null,
                new RootFragment.DialogListener() {
                    @Override
                    public void confirm() {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                    @Override
                    public void cancel() {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                });
    }

    @Override
    protected boolean willStepsComplete() {
        // The customer is read before the asynchronous query, and the finalize call below uses
        // that customer's email.
        final AylaUser customer = AylaAuth.getCurrentCustomer();
        mask(R.string.ds_reg_loading_4);
        // After metadata is refreshed, a customer who is not an end user triggers
        // finalizeRegistration. Success and failure both lead to the congratulations dialog.
        device.queryMetadata(new AylaDevice.AylaDeviceCallback() {
            @Override
            public void success(AylaDevice device) {
                if (customer != null && !AylaAuth.currentIsEndUser()) {
                    AylaApi.getWifiService().finalizeRegistration(device.getDsn(),
                            customer.getEmail(),
                            new Callback<Response>() {
                                @Override
                                public void success(Response response, Response response2) {
                                    unmask();
                                    showCongratsDialog();
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    unmask();
                                    showCongratsDialog();
                                }
                            }
                    );
                } else {
                    unmask();
                    showCongratsDialog();
                }
            }
        });

        // Returning false leaves completion to the dialog, which pops the wizard off the back
        // stack.
        return false;
    }

    /**
     * Asks the user to confirm aborting setup when going back from steps 1 to 3.
     * Returning false cancels the step decrement.
     */
    @Override
    protected boolean willGoBackFromStep(int step) {
        // Steps 1 to 3 ask for confirmation before going back, and confirming returns to step 0
        // instead of the previous step. Steps 0 and 4 go back without asking.
        if (step != 0 && step <= 3) {
            showDialog(R.string.ds_abort_setup,
                    R.string.ds_abort_setup_msg,
                    R.string.ew_no,
                    R.string.ew_yes,
                    new RootFragment.DialogListener() {
                        @Override
                        public void confirm() {
                            goBackToStep(0);
                        }

                        @Override
                        public void cancel() {
                        }
                    });
            // False cancels this back navigation; the dialog's confirm handler performs its own.
            return false;
        }
        return true;
    }

    /**
     * Going back is always allowed.
     */
    @Override
    protected boolean canGoBackFromStep(int step) {
        return true;
    }
}
