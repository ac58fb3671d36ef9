package com.oblatix.smartdevicemanager.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.adapters.SpinnerArrayAdapter;
import com.oblatix.smartdevicemanager.ayla.AylaDevice;
import com.oblatix.smartdevicemanager.ayla.AylaDeviceConfig;
import com.oblatix.smartdevicemanager.ayla.AylaUser;
import com.oblatix.smartdevicemanager.controls.EWSlider;
import com.oblatix.smartdevicemanager.controls.EWToggleSwitch;
import com.oblatix.smartdevicemanager.util.TextUtils;

import org.joda.time.DateTime;
import org.joda.time.Instant;

/**
 * Base for the app's fragments. The host activity must implement RootFragmentListener. Every
 * helper that forwards to the host does nothing while the fragment is detached, and returns null
 * where it returns a value.
 */
public class RootFragment extends Fragment
        implements AdapterView.OnItemSelectedListener,
        AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener,
        View.OnClickListener,
        View.OnFocusChangeListener {

    public interface RootFragmentListener {
        void onCustomerClicked(AylaUser user);
        void onAddSystemClicked(AylaUser user);
        void onDeviceClicked(AylaDevice device);

        void doSignIn(String user, String password, boolean stayLoggedOn);

        void setHeaderTitle(int stringResId, boolean animate);
        void setHeaderTitle(String title, boolean animate);
        void showHeader(boolean showHeader, boolean showMenuButton);
        void switchContentFragment(int fragmentId, boolean addToBackstack);

        void setBackgroundMargin(int weight);
        void clearBackgroundMargin();

        void mask(int stringResId);
        void mask(String mask);
        void unmask();

        void launchWebUrl(String url);

        Dialog showDialog(int titleId, int messageId, int noLabelId, int yesLabelId, DialogListener listener);
        Dialog showDialog(String title, String message, String noLabel,
                                 String yesLabel, DialogListener listener);
    }

    public interface DialogListener {
        void confirm();
        void cancel();
    }

    protected RootFragmentListener listener;

    /**
     * Initializes the common root view elements once the view has been created.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host is set in onAttach, which runs before the view exists, so this is normally
        // true. Subclasses override initRootView to change the header or background per screen.
        if(listener != null) {
            initRootView(listener);
        }
    }

    /*** Startup Lifecycle Methods *********************************************/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails at attach time with a readable
        // message, not later at the first callback.
        try {
            listener = (RootFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement RootFragment.RootFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        unmask();
    }

    /**
     * Method to initialize common root view elements such as the header and
     * the background margin.
     */
    protected void initRootView(RootFragmentListener listener) {
        // Defaults for every screen: header visible with its menu button, and the standard
        // background margin.
        listener.showHeader(true, true);
        listener.setBackgroundMargin(R.dimen.oblatix_bg_default);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Needs both an activity and a view. Clearing focus also fires onFocusChange on fields set up
     * through initTextView, and that calls onEditorFinished for the field that held focus.
     */
    protected void dismissKeyboard() {
        if(getActivity() != null && getView() != null) {
            InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            View currentView = getActivity().getCurrentFocus();
            if (currentView != null) {
                currentView.clearFocus();
            }
        }
    }

    /*** Interfaces and Listeners **********************************************/

    @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) { }

    @Override public void onNothingSelected(AdapterView<?> adapterView) { }

    @Override public void onClick(View v) { }

    /*** Helper Methods ********************************************************/

    protected void setHeaderTitle(int stringResId, boolean animate) {
        if(listener != null) {
            listener.setHeaderTitle(stringResId, animate);
        }
    }

    protected void setHeaderTitle(String title, boolean animate) {
        if(listener != null) {
            listener.setHeaderTitle(title, animate);
        }
    }

    protected void switchContentFragment(int fragmentId, boolean addToBackstack) {
        if(listener != null) {
            listener.switchContentFragment(fragmentId, addToBackstack);
        }
    }

    protected void launchWebUrl(String url) {
        if(listener != null) {
            listener.launchWebUrl(url);
        }
    }

    /**
     * Returns true when a toggle is toggled left, or when there is no view yet
     *
     * @param resId ID of a toggle
     * @return True if toggle is toggled left
     */
    protected boolean isToggledLeft(int resId) {
        View view = getView();
        if(view != null) {
            view = getView().findViewById(resId);
            return view != null && view instanceof EWToggleSwitch
                    && ((EWToggleSwitch) view).isToggledLeft();
        }
        // With no view yet, every toggle reads as left, so isToggledRight returns false until the
        // view exists.
        return true;
    }

    /**
     * Returns true when a toggle is toggled right
     *
     * @param resId ID of a toggle
     * @return True if toggle is toggled right
     */
    protected boolean isToggledRight(int resId) {
        return !isToggledLeft(resId);
    }

    protected void setEnabled(int id, boolean enabled) {
        if(getView() != null) {
            View view = getView().findViewById(id);
            if(view != null) {
                view.setEnabled(enabled);
            }
        }
    }

    /**
     * Fades the view with the given id in or out. Without animate the duration is 0, but the
     * listener still runs, so visibility is updated in both cases.
     */
    protected void showView(View root, int id, boolean show, boolean animate){
        final View view = root.findViewById(id);
        if(view != null) {
            view.animate()
                    .setDuration(animate ? getResources().getInteger(R.integer.default_animation_duration) : 0)
                    .alpha(show ? 1.0f : 0.0f)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // GONE is set only after the fade-out ends, so the fade stays visible.
                            // A cancelled hide leaves the view at its current visibility.
                            if (!show) {
                                view.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            // VISIBLE is set when the fade-in starts, or a GONE view would animate
                            // its alpha without being shown.
                            if (show) {
                                view.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override public void onAnimationCancel(Animator animation) {
                        }
                        @Override public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .start();
        }
    }

    protected void mask() {
        // Passes 0 as the string resource id. What the mask shows for 0 is up to the host.
        mask(0);
    }

    protected void mask(int stringResId) {
        if(listener != null) {
            listener.mask(stringResId);
        }
    }

    protected void mask(String mask) {
        if(listener != null) {
            listener.mask(mask);
        }
    }

    protected void unmask() {
        if(listener != null) {
            listener.unmask();
        }
    }

    public AlertDialog showAlert(String title, String body, DialogInterface.OnClickListener callback) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(getString(R.string.ew_ok), callback)
                .create();
        alertDialog.show();
        return alertDialog;
    }

    public Dialog showDialog(int titleId, int messageId) {
        // Label ids of 0 and a null DialogListener are passed through to the host unchanged.
        // Returns null while detached.
        return showDialog(titleId, messageId, 0, 0, null);
    }

    public Dialog showDialog(int titleId, int messageId, DialogListener listener) {
        return showDialog(titleId, messageId, 0, 0, listener);
    }

    public Dialog showDialog(int titleId, int messageId, int noId) {
        return showDialog(titleId, messageId, noId, 0, null);
    }

    public Dialog showDialog(int titleId, int messageId, int noId, DialogListener listener) {
        return showDialog(titleId, messageId, noId, 0, listener);
    }

    protected Dialog showDialog(int titleId, int messageId, int noLabelId, int yesLabelId, DialogListener listener) {
        // The DialogListener parameter hides the field, so this.listener is the host activity.
        if(this.listener != null) {
            return this.listener.showDialog(titleId, messageId, noLabelId, yesLabelId, listener);
        }
        return null;
    }

    public Dialog showDialog(String title, String message, String noLabel, String yesLabel, DialogListener listener) {
        if(this.listener != null) {
            return this.listener.showDialog(title, message, noLabel, yesLabel, listener);
        }
        return null;
    }

    /**
     * Initializes the spinner view with a provided array.
     *
     * @param rootView root view to use during resource find
     * @param id Resource id of the spinner
     * @param arrayResId String array of the spinner items
     * @return the spinner view
     */
    protected Spinner initSpinner(View rootView, int id, int arrayResId) {
        return initSpinner(rootView, id, new SpinnerArrayAdapter(getActivity(), arrayResId));
    }

    /**
     * Initializes the spinner view with a provided adapter.
     *
     * @param rootView root view to use during resource find
     * @param id Resource id of the spinner
     * @param adapter adapter of the spinner items
     * @return the spinner view
     */
    protected Spinner initSpinner(View rootView, int id, ArrayAdapter<CharSequence> adapter) {
        Spinner spinner = rootView.findViewById(id);
        // A null adapter keeps whatever adapter the spinner already has. The spinner must exist
        // under rootView, because the result of findViewById is used without a check.
        if(adapter != null) {
            spinner.setAdapter(adapter);
        }
        // Selections reach onItemSelected in this fragment or in a subclass override.
        spinner.setOnItemSelectedListener(this);
        return spinner;
    }

    /**
     * Method to initialize a slider view with values taken from the
     * AylaDeviceConfig file.
     *
     * @param device Ayla device instance
     * @param slider slider view to initialize
     * @param propName_sc Ayla device property name to initailize with
     * @param minVal Min value of the slider, will be overwritten by anything found in the config file
     * @param maxVal Max value of the slider, will be overwritten by anything found in the config file
     * @param step Step value of the slider, will be overwritten by anything found in the config file
     * @param initialVal Default value of the slider, will be overwritten by anything found in the config file
     */
    protected void initSlider(final AylaDevice device, EWSlider slider, String propName_sc,
                           double minVal, double maxVal, double step, double initialVal) {
        initSlider(device, slider, propName_sc, minVal, maxVal, step, initialVal, 1);
    }

    /**
     * Method to initialize a slider view with values taken from the
     * AylaDeviceConfig file and multiplied by a provided factor.
     *
     * @param device Ayla device instance
     * @param slider slider view to initialize
     * @param propName_sc Ayla device property name to initailize with
     * @param minVal Min value of the slider, will be overwritten by anything found in the config file
     * @param maxVal Max value of the slider, will be overwritten by anything found in the config file
     * @param step Step value of the slider, will be overwritten by anything found in the config file
     * @param initialVal Default value of the slider, will be overwritten by anything found in the config file
     * @param factor Multiple to apply to each value prior to initializing the slider
     */
    protected void initSlider(final AylaDevice device, EWSlider slider, String propName_sc,
                           double minVal, double maxVal, double step, double initialVal, double factor) {
        initSlider(device, slider, propName_sc, minVal, maxVal, step, initialVal, factor, true, true);
    }

    /**
     * Method to initialize a slider view with values taken from the
     * AylaDeviceConfig file and multiplied by a provided factor.
     *
     * @param device Ayla device instance
     * @param slider slider view to initialize
     * @param propName_sc Ayla device property name to initailize with
     * @param minVal Min value of the slider, will be overwritten by anything found in the config file
     * @param maxVal Max value of the slider, will be overwritten by anything found in the config file
     * @param step Step value of the slider, will be overwritten by anything found in the config file
     * @param initialVal Default value of the slider, will be overwritten by anything found in the config file
     * @param factor Multiple to apply to each value prior to initializing the slider
     * @param roundStep Whether to round the step value instead of applying the factor to it
     * @param roundSteppedValue Passed on to the config's step value lookup
     */
    protected void initSlider(final AylaDevice device, EWSlider slider, String propName_sc,
                           double minVal, double maxVal, double step, double initialVal,
                           double factor, boolean roundStep, boolean roundSteppedValue) {
        if(device != null) {
            AylaDeviceConfig cfg = device.getConfig();
            // With a device, config values are floored before the factor is applied. Example:
            // config min 2.7 with factor 10 gives floor(2.7) * 10 = 20.
            slider.setMinValue(Math.floor(cfg.getMinValue(propName_sc, minVal, true)) * factor);
            slider.setMaxValue(Math.floor(cfg.getMaxValue(propName_sc, maxVal, true)) * factor);
            // With roundStep, the step is floored and the factor is not applied to it. Example:
            // step 0.5 with factor 10 gives 0, while without roundStep it gives 5.
            if(roundStep) {
                slider.setStepValue(Math.floor(cfg.getStepValue(propName_sc, step, roundSteppedValue)));
            } else {
                slider.setStepValue(cfg.getStepValue(propName_sc, step, roundSteppedValue) * factor);
            }
            // The current property value, or the config default if the device has no value, is
            // scaled by the config conversion (1 if none) and by the factor. It is not floored.
            slider.setValue(device.getPropertyValueWithName(propName_sc, cfg.getDefaultValue(propName_sc, initialVal, false)).doubleValue() * device.getConfig().getConversion(propName_sc, 1) * factor);
        } else {
            // Without a device, the factor is applied before flooring. Example: min 2.7 with
            // factor 10 gives floor(27) = 27, unlike the device path above.
            slider.setMinValue(Math.floor(minVal * factor));
            slider.setMaxValue(Math.floor(maxVal * factor));
            slider.setStepValue(Math.floor(step * factor));
            slider.setValue(Math.floor(initialVal * factor));
        }
    }

    /**
     * Called when a {@link TextView} field loses focus.
     *
     * @param view the {@link TextView} who's focus changed
     * @param hasFocus true if the {@link TextView} has focus
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Losing focus counts as finishing an edit, the same as pressing done.
        if(!hasFocus && view instanceof TextView) {
            onEditorFinished((TextView) view);
        }
    }

    /**
     * Hook for subclasses. The base version ignores the event.
     */
    protected boolean onEditorFinished(TextView v) {
        return false;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Soft keyboard actions arrive with a null event. A hardware Enter counts only on key down
        // and only without Shift, so Shift+Enter does not finish the field.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT
                || (event != null && !event.isShiftPressed() &&
                    event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // For DONE, this runs here and again from onFocusChange when clearFocus below removes
            // focus. Implementations must tolerate being called twice.
            onEditorFinished(view);
            if(actionId == EditorInfo.IME_ACTION_DONE){
                view.clearFocus();
                dismissKeyboard();
            }
        }
        // Returning false leaves the action unconsumed, so the system still handles it, for
        // example by moving focus on NEXT.
        return false;
    }

    /**
     * Initializes a text field to deliver {@link #onEditorFinished(TextView)} callbacks
     * when the user clicks the "done" key.
     * @param root root view to use to find the given resource
     * @param id id of the text field to set focus change and editor listeners
     * @return found {@link TextView}
     */
    protected EditText initTextField(View root, int id) {
        // The id must refer to an EditText. A plain TextView makes this cast throw
        // ClassCastException.
        return (EditText)initTextView(root, id, "Roboto");
    }

    /**
     * Initializes a text label with proper typeface.
     *
     * @param root root view to use to find the given resource
     * @param id id of the text label to initialize
     * @return found {@link TextView}
     */
    protected TextView initLabel(View root, int id) {
        return initTextView(root, id, "Roboto-Bold");
    }

    /**
     * Initializes a text field to deliver {@link #onEditorFinished(TextView)} callbacks
     * when the user clicks the "done" key.
     * @param root root view to use to find the given resource
     * @param id id of the text field to set focus change and editor listeners
     * @return found {@link TextView}
     */
    protected TextView initTextView(View root, int id) {
        return initTextView(root, id, "Roboto");
    }

    /**
     * Initializes a text field to deliver {@link #onEditorFinished(TextView)} callbacks
     * when the user clicks the "done" key.
     * @param root root view to use to find the given resource
     * @param id id of the text field to set focus change and editor listeners
     * @param typefacePath path to the typeface
     * @return found {@link TextView}
     */
    protected TextView initTextView(View root, int id, String typefacePath) {
        TextView textView = (TextView) TextUtils.setTypeFace(root, id, typefacePath);
        if(textView != null) {
            // Registers this fragment for both done key actions and focus loss, so either one
            // reaches onEditorFinished.
            textView.setOnEditorActionListener(this);
            textView.setOnFocusChangeListener(this);
        }
        return textView;
    }

    protected Button initButton(final View root, int id){
        final View v = root.findViewById(id);
        // Returns null if the id is missing or is not a Button. Clicks go to onClick in this
        // fragment.
        if(v != null && v instanceof Button) {
            TextUtils.setTypeFace(v, "Roboto-Bold");
            v.setOnClickListener(this);
            return (Button)v;
        }
        return null;
    }

    /**
     * An EditText passes only when it is non-empty, and whitespace counts as content. A Spinner
     * passes only when it has a selection. Any other view always passes.
     */
    protected boolean validate(View view) {
        if(view instanceof EditText) {
            return ((EditText) view).getText().length() > 0;
        } else if(view instanceof Spinner) {
            return ((Spinner) view).getSelectedItem() != null;
        }
        return true;
    }

    protected boolean validate(int[] fields){
        View v = getView();
        if(v != null) {
            for ( int i = 0; i < fields.length; i++ ){
                View field = v.findViewById(fields[i]);
                // Ids not found in the view are skipped and count as valid. An empty array passes
                // whenever a view exists.
                if(field != null && !validate(field)){
                    return false;
                }
            }
            return true;
        }
        // With no view yet, validation always fails.
        return false;
    }

    /**
     * Retrieves the last time the user checked for device alerts for the given
     * device
     *
     * @param device [AylaDevice] Which device to check the last alert date for
     * @return The last time the user checked for alerts on the given device
     */
    public DateTime getLastAlertCheckDate(AylaDevice device) {
        DateTime lastCheck = null;

        if(device != null) {
            SharedPreferences prefs = getActivity().getSharedPreferences("OBLATIX_PREFS", Context.MODE_PRIVATE);
            // One preference key per device serial, for example LAST_ALERT_CHECK_ABC123.
            String key = String.format("%s_%s", "LAST_ALERT_CHECK", device.getDsn());
            // A device that was never marked defaults to 0 millis, the epoch, so every alert
            // counts as newer than the last check. The result is in the default time zone.
            long lastCheckMilis = prefs.getLong(key, 0);
            lastCheck = new DateTime(new Instant(lastCheckMilis));
        }

        // Null only when device is null.
        return lastCheck;
    }

    /**
     * Marks the current time and date as the last time the user checked for
     * alerts for the given device.
     *
     * @param device [AylaDevice] Device to mark alerts for
     */
    public void markLastAlertCheckDate(AylaDevice device) {
        if(device != null) {
            String key = String.format("%s_%s", "LAST_ALERT_CHECK", device.getDsn());
            // commit writes synchronously, so a read right after this call sees the new time.
            getActivity().getSharedPreferences("OBLATIX_PREFS", Context.MODE_PRIVATE)
                                      .edit()
                                      .putLong(key, Instant.now().getMillis())
                                      .commit();
        }
    }
}
