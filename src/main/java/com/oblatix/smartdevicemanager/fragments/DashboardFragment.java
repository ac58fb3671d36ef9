package com.oblatix.smartdevicemanager.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.ayla.AylaAlert;
import com.oblatix.smartdevicemanager.ayla.AylaAuth;
import com.oblatix.smartdevicemanager.ayla.AylaDevice;
import com.oblatix.smartdevicemanager.controls.EWSlider;
import com.oblatix.smartdevicemanager.controls.EWToggleSwitch;
import com.oblatix.smartdevicemanager.util.TextUtils;

import java.util.List;
import java.util.Locale;

// Shows information about the water usage and status. There's also a
// toggle and text field for specifying if the dealer should have access.
public class DashboardFragment extends RootFragment implements
        AylaDevice.AylaFrequentDataListener,
        EWToggleSwitch.OnToggledListener,
        EWSlider.onSliderChangedListener,
        View.OnClickListener {

    /* Maximum age of frequent data, in seconds, for polling to continue */
    private static final long FREQUENT_DATA_TIMEOUT = 300;

    /* Device properties being polled or refreshed */
    private static final String[] DEVICE_PROPS = {
            "avg_daily_use_gals",
            "gallons_used_today",
            "model_id",
            "system_type",
            "out_of_salt_estimate_days",
            "regen_enable_enum",
            "regen_status_enum",
            "regen_time_secs",
            "salt_level_tenths",
            "volume_unit_enum",
            "avg_daily_gal_tenths",
            "days_in_operation",
            "dispensed_gal",
            "filter_life_remaining_days",
            "tds_removal_percent"
    };

    /* Controls for viewing water usage */
    private View alertNotify;
    private TextView alertLabel;
    private TextView usedTodayLabel;
    private TextView usedTodayValue;
    private TextView usedTodayUnits;
    private TextView usedAvgValue;
    private TextView usedAvgUnits;

    /* Controls for dealer access */
    private View dealerArea;
    private EWToggleSwitch accessToggle;
    private TextView accessLabel;

    /* Controls for recharging */
    private TextView statusLabel;
    private View rechargeArea;
    private Button rechargeButton;
    private Button scheduleButton;

    private View saltLevelContainer;
    private EWSlider saltLevelSlider;
    private TextView saltLevel;
    private TextView daysLeftLabel;

    /* Superhero text fields */
    private View sHeroArea;
    private TextView sHeroRejection;
    private TextView sHeroDaysLeft;

    /* Set while the salt update dialog is shown, so that frequent data doesn't move the slider */
    private boolean isSettingSalt = false;

    /* Creates an instance of this fragment */
    public static DashboardFragment newInstance(Object... params) {
        DashboardFragment fragment = new DashboardFragment();
        // Arguments are set to an empty bundle. newInstance stores nothing from params.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup vg, Bundle savedInstanceState) {
        View rv = inf.inflate(R.layout.fragment_dashboard, vg, false);

        alertNotify = rv.findViewById(R.id.alert_notify);
        alertLabel = (TextView) TextUtils.setTypeFace(rv, R.id.lbl_new_alerts, "Roboto");

        usedTodayLabel = rv.findViewById(R.id.lbl_used_today);
        usedTodayValue = (TextView) TextUtils.setTypeFace(rv, R.id.lbl_used_today_value, "Roboto-Bold");
        usedTodayUnits = (TextView) TextUtils.setTypeFace(rv, R.id.lbl_used_today_units, "Roboto");
        usedAvgValue = (TextView) TextUtils.setTypeFace(rv, R.id.lbl_used_avg_value, "Roboto-Bold");
        usedAvgUnits = (TextView) TextUtils.setTypeFace(rv, R.id.lbl_used_avg_units, "Roboto");

        dealerArea = rv.findViewById(R.id.dealer_area);
        accessToggle = rv.findViewById(R.id.tog_dealer_access);
        accessLabel = (TextView) TextUtils.setTypeFace(rv, R.id.lbl_dealer_access_msg, "Roboto");

        statusLabel = (TextView) TextUtils.setTypeFace(rv, R.id.lbl_conn_status, "Roboto");

        rechargeArea = rv.findViewById(R.id.recharge_area);
        rechargeButton = (Button) TextUtils.setTypeFace(rv, R.id.btn_recharge_now, "Roboto");
        scheduleButton = (Button) TextUtils.setTypeFace(rv, R.id.btn_schedule_recharge, "Roboto");

        saltLevelContainer = rv.findViewById(R.id.salt_level);
        saltLevelSlider = rv.findViewById(R.id.slr_salt_lvl);
        saltLevelSlider.setListener(this);

        saltLevel = initLabel(rv, R.id.lbl_salt_lvl);
        daysLeftLabel = initLabel(rv, R.id.lbl_days_left);

        sHeroArea = rv.findViewById(R.id.shero_area);
        sHeroRejection = rv.findViewById(R.id.shero_rejection_value);
        sHeroDaysLeft = rv.findViewById(R.id.shero_days_left_value);

        /* Register button callbacks */
        rechargeButton.setOnClickListener(this);
        scheduleButton.setOnClickListener(this);
        accessToggle.setOnToggledListener(this);

        // The dealer area stays hidden until the share query confirms an end user with a dealer.
        dealerArea.setVisibility(View.GONE);

        /* Initially hide the alert notification view, we'll make it visible if need be */
        alertNotify.setVisibility(View.GONE);
        // Alpha starts at 0 so that the first fade-in begins fully transparent.
        alertNotify.setAlpha(0);
        View closeAlerts = rv.findViewById(R.id.img_close_alerts);
        // The close control is wired only when the layout contains it.
        if (closeAlerts != null) closeAlerts.setOnClickListener(this);

        return rv;
    }

    @Override
    public void onViewCreated(View rv, Bundle savedInstanceState) {
        super.onViewCreated(rv, savedInstanceState);

        /* Start polling on frequent data */
        final AylaDevice selected = AylaAuth.getCurrentDevice();
        if (selected != null) {
            // The context is set before any query runs on the device.
            selected.setContext(getActivity());

            /* Mask this fragment while refreshing data */
            mask(R.string.ew_loading);

            /* Once details are known, refresh timezone, a batch of properties and metadata */
            final DashboardFragment me = this;
            selected.queryDetailsOnce(new AylaDevice.AylaDeviceCallback() {
                @Override public void success(AylaDevice device) {
                    // The time zone is needed before the status line can show the superhero
                    // connection time in the device's local time.
                    device.queryTimeZoneOnce(new AylaDevice.AylaDeviceCallback() {
                        @Override public void success(AylaDevice device) {
                            if (getActivity() == null || !isAdded()) return;
                            updateConnectionStatus(device);
                        }
                    });
                    device.refreshProperties(DEVICE_PROPS, new AylaDevice.AylaDeviceCallback() {
                        @Override public void success(AylaDevice device) {
                            // The fragment may have been detached before this reply arrives. Views
                            // and getString must not be touched then, so the mask is left as is.
                            if (getActivity() == null || !isAdded()) return;

                            /* Set salt controls for this model
                             * Don't show the salt controls for superhero or nonsoftener systems */
                            if (device.isSuperHero() || !device.getConfig().isSoftenerSystem()) {
                                saltLevelContainer.setVisibility(View.GONE);
                            } else if (device.getConfig().hasSaltSensor()) {
                                // Systems with a salt sensor
                                // Provide a percentage and display "days left"
                                saltLevelSlider.setEnabled(false);
                                saltLevelSlider.setMinValue(0);
                                saltLevelSlider.setMaxValue(100);
                                saltLevelSlider.setStepValue(1);
                                saltLevelSlider.setValue(device.getSaltLevelPercent());
                                saltLevel.setText(getString(R.string.ds_salt_lvl) + " %");
                                daysLeftLabel.setText(String.format(Locale.getDefault(), "%s %d",
                                        getString(R.string.db_days_left), device.getOutOfSaltDays()));
                            } else {
                                // Systems without a salt sensor
                                // Provide levels and hide "days left"
                                saltLevelSlider.setMinValue(device.getConfig().getMinValue("salt_level_tenths", 0, true));
                                saltLevelSlider.setMaxValue(device.getConfig().getMaxValue("salt_level_tenths", 8, true));
                                saltLevelSlider.setStepValue(device.getConfig().getStepValue("salt_level_tenths", 1, true));
                                saltLevelSlider.setValue(device.getSaltLevel());
                                daysLeftLabel.setVisibility(View.GONE);
                            }
                            updateWaterUsage(device);
                            updateRechargeStatus(device);
                            queryNewAlerts(device);

                            /* Only watch frequent data for online, non-superhero devices */
                            if (!device.isSuperHero() && device.isOnline()) {
                                // me is passed instead of this because, inside the anonymous
                                // callback, this refers to the callback rather than the fragment.
                                device.updateFrequentData(DEVICE_PROPS, me);
                            }
                            // The loading mask from above is lifted only here, after every view
                            // has been filled from the refreshed properties.
                            unmask();
                        }
                    });

                    // Refresh device metadata (nickname, etc.)
                    device.queryMetadataOnce(new AylaDevice.AylaDeviceCallback() {
                        @Override
                        public void success(AylaDevice device) {
                            /* Update header and dealer visibility */
                            updateHeader(device);
                            // Shares are fetched before the dealer area is shown, so the toggle
                            // reflects the server's sharing state.
                            if (AylaAuth.currentIsEndUser()) {
                                AylaAuth.queryShares(new AylaAuth.AuthCallback() {
                                    @Override
                                    public void success(AylaAuth auth) {
                                        updateDealerArea(device);
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void initRootView(RootFragmentListener listener) {
        listener.setBackgroundMargin(R.dimen.oblatix_bg_dashboard);
        listener.showHeader(true, true);
        // The default nickname shows until the device metadata arrives and updateHeader replaces
        // it.
        listener.setHeaderTitle(R.string.ew_def_nickname, true);
    }

    // Helper method to grab a list of alerts and update the new alerts notification
    private void queryNewAlerts(AylaDevice device) {
        /* Query alerts created since the last time the user marked alerts read */
        AylaAlert.queryAlertsSince(device, getLastAlertCheckDate(device), 30,
                new AylaAlert.Callback() {
                    @Override public void success(List<AylaAlert> alerts) {
                        if (getActivity() != null) updateAlertNotify(alerts);
                    }
                });
    }

    // Updates the header title with the device nickname, or the default nickname
    private void updateHeader(AylaDevice device) {
        String title = device.getNickname();
        if (title != null && title.length() != 0) {
            // A null or empty nickname falls back to the default title.
            setHeaderTitle(title, true);
        } else {
            setHeaderTitle(R.string.ew_def_nickname, true);
        }
    }

    // Shows the dealer access settings for end users of devices that have a dealer.
    private void updateDealerArea(AylaDevice device) {
        // The dealer area appears only for an end user whose device has a dealer. Otherwise it
        // stays hidden as set in onCreateView.
        if (AylaAuth.currentIsEndUser() && device.getDealerId() != null) {
            dealerArea.setVisibility(View.VISIBLE);
            updateAccessMessage();
        }
    }

    // Updates the dealer access text label with the correct message.
    private void updateAccessMessage() {
        if (getView() == null || getActivity() == null) return;
        AylaDevice device = AylaAuth.getCurrentDevice();
        if (device == null) return;

        /* Check if the dealer has access to this device */
        boolean canAccess = AylaAuth.deviceIsShared(device.getDsn());
        // The label is chosen from the toggle's state after it has been set from the share state,
        // so the two always agree.
        accessToggle.setToggledLeft(canAccess);
        accessLabel.setText(getString(accessToggle.isToggledLeft() ?
                R.string.db_access_allowed : R.string.db_access_denied));
    }

    // Shows the number of new alerts in the alert notification view.
    private void updateAlertNotify(List<AylaAlert> alerts) {
        // This needs an attached activity. The only caller checks getActivity() first.
        Resources res = getActivity().getResources();
        String format = res.getString(R.string.db_alerts_format);
        alertLabel.setText(String.format(format, alerts.size()));

        /* Set the visibility of the alert notification view */
        if (alerts.size() > 0) {
            alertNotify.setVisibility(View.VISIBLE);
            // The view must be VISIBLE before the fade-in, or the alpha change wouldn't show.
            alertNotify.animate().alpha(1);
        } else {
            alertNotify.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animator) { }
                @Override public void onAnimationRepeat(Animator animator) { }
                @Override public void onAnimationCancel(Animator animator) { }
                @Override public void onAnimationEnd(Animator animator) {
                    alertNotify.setVisibility(View.GONE);
                }
            });
        }
    }

    // Updates the connection status view to show Online, or Offline
    // depending on that status of the currently selected device.
    private void updateConnectionStatus(AylaDevice selected) {
        /* Display online or offline */
        boolean isOnline = selected != null && selected.isOnline();
        // A null device is shown as offline.
        String status = getString(isOnline ? R.string.ew_online : R.string.ew_offline);
        // If the device is a Superhero and is online, display the date/time when device was connected
        if (selected != null && selected.isSuperHero() && isOnline) {
            // The connection time uses the device's time zone and the format string it supplies.
            // Locale.US only affects the surrounding parentheses.
            status += String.format(Locale.US, " (%s)", selected.getConnectedAt().
                    toDateTime(selected.getTimeZone()).toString(selected.getDateTimeFormatString()));
        }
        statusLabel.setText(String.format("%s: %s", getString(R.string.ew_status), status));
    }

    // Updates the recharge / schedule buttons
    @SuppressWarnings("deprecation")
    private void updateRechargeStatus(AylaDevice selected) {
        boolean isRecharging, isScheduled, isEnabled, canRecharge, canSchedule;
        String text;
        Drawable rechargeIcon = null;
        Drawable scheduleIcon = null;
        if (getActivity() == null) return;
        Resources res = getActivity().getResources();

        // No recharging or scheduling for Superhero devices
        if (selected != null && selected.isSuperHero()) {
            rechargeArea.setVisibility(View.GONE);
            return;
        }

        /* Display recharge area */
        rechargeArea.setVisibility(View.VISIBLE);

        isEnabled = selected != null && selected.getRegenEnabled();
        isRecharging = selected != null && selected.isRecharging();
        isScheduled = selected != null && selected.isRechargeScheduled();
        // A recharge can start only when regeneration is enabled and nothing is running or
        // scheduled. A null device leaves all three flags false, so both buttons are disabled.
        canRecharge = isEnabled && !(isRecharging || isScheduled);
        // Scheduling stays available while a recharge is scheduled, because the same button then
        // cancels that schedule.
        canSchedule = isEnabled && !isRecharging;

        /* Determine text for the buttons
         * Display recharging when recharge is active */
        int buttonHeight = (int) (0.5f * rechargeButton.getHeight());
        text = getString(isRecharging ? R.string.db_recharging : R.string.db_recharge);
        rechargeIcon = isRecharging ? null : res.getDrawable(R.drawable.recharge_icon);

        if (rechargeIcon != null) {
            rechargeIcon.setBounds(0, 0, buttonHeight, buttonHeight);
            // 128 of 255 dims the icon to about half, in step with the 0x80 alpha on the disabled
            // text colour.
            rechargeIcon.setAlpha(canRecharge ? 255 : 128);
            rechargeButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        } else {
            rechargeButton.setGravity(Gravity.CENTER);
        }
        rechargeButton.setCompoundDrawablesWithIntrinsicBounds(rechargeIcon, null, null, null);
        rechargeButton.setGravity(isRecharging ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
        rechargeButton.setText(text);
        // 0xffffffff is opaque white, and 0x80ffffff is the same white at about half opacity for
        // the disabled state.
        rechargeButton.setTextColor(canRecharge ? 0xffffffff : 0x80ffffff);
        rechargeButton.setEnabled(canRecharge);

        /* Determine text for the scheduling button
         * Display Cancel Schedule when active */
        text = getString(isScheduled ? R.string.db_cancel_recharge : R.string.db_schedule);
        scheduleIcon = isScheduled ? null : res.getDrawable(R.drawable.schedule_icon);

        if (scheduleIcon != null) {
            scheduleIcon.setBounds(0, 0, buttonHeight, buttonHeight);
            scheduleIcon.setAlpha(canSchedule ? 255 : 128);
        }
        scheduleButton.setCompoundDrawablesWithIntrinsicBounds(scheduleIcon, null, null, null);
        scheduleButton.setGravity(isScheduled ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
        scheduleButton.setText(text);
        scheduleButton.setTextColor(canSchedule ? 0xffffffff : 0x80ffffff);
        scheduleButton.setEnabled(canSchedule);
    }

    // Updates the water usage views according to the data
    @SuppressWarnings("deprecation")
    private void updateWaterUsage(AylaDevice selected) {
        // Readings default to 0 so that a null device still yields zero values.
        double usedToday = 0;
        double usedAvg = 0;
        double conv = 1.0d;
        int tds = 0, days = 0;

        Activity activity = getActivity();
        if (activity == null) return;

        Resources res = activity.getResources();
        if (selected != null) {
            // Gets the dispensed states from the device
            if (selected.isSuperHero()) {
                usedAvg = selected.getSHeroAvgDailyGals();
                usedToday = selected.getSHeroDispensedGals();
                tds = selected.getSHeroTDSRemovalPercent();
                days = selected.getSHeroFilterLifeRemainingDays();
            } else {
                usedAvg = selected.getGallonsUsedAverage();
                usedToday = selected.getGallonsUsedToday();
            }
            // Convert from g to l if necessary
            conv = selected.volumeConversion();
            usedToday *= conv;
            usedAvg *= conv;

            // Hide or show the superhero fields
            sHeroArea.setVisibility(selected.isSuperHero() ? View.VISIBLE : View.GONE);
        }

        // The Usage label color can be green or red
        // if the used today is less or greater than used average
        int color = res.getColor(R.color.oblatix_dkblue);
        if (!selected.isSuperHero()) {
            // When today equals the average, the colour stays dark blue. Superhero devices always
            // keep dark blue.
            if (usedToday < usedAvg) {
                color = res.getColor(R.color.oblatix_green);
            } else if (usedToday > usedAvg) {
                color = res.getColor(R.color.oblatix_red);
            }
        }

        String units = res.getString(selected != null && selected.isVolumeLiters() ?
                R.string.ew_liters : R.string.ew_gallons);

        // Show Used Today and Used Avg fields
        usedTodayValue.setText(String.format(Locale.getDefault(), "%d", (int) usedToday));
        usedTodayValue.setTextColor(color);
        usedTodayUnits.setText(units);
        // Superhero devices show a running total rather than today's use. toLowerCase uses the
        // default locale.
        usedTodayLabel.setText(getString(selected.isSuperHero() ?
                R.string.db_total : R.string.db_used_today).toLowerCase());
        usedAvgUnits.setText(units);
        if (selected.isSuperHero()) {
            // Superhero averages keep one decimal, so 12.94 shows as 12.9, with the decimal
            // separator of the default locale.
            usedAvgValue.setText(String.format(Locale.getDefault(), "%.1f", usedAvg));
            sHeroRejection.setText(String.format(Locale.getDefault(), "%d", tds));
            sHeroDaysLeft.setText(String.format(Locale.getDefault(), "%d", days));
        } else {
            usedAvgValue.setText(String.format(Locale.getDefault(), "%d", (int) usedAvg));
        }
    }

    /**
     * The return value decides whether polling continues. If the view is already gone, this
     * returns false and no views are touched, which ends polling for a destroyed fragment.
     */
    @Override public boolean frequentDataUpdated(AylaDevice device, int ageSeconds) {
        boolean cont = false;
        View rv = getView();
        if (rv != null) {
            // Refresh water usage data and recharge status
            updateWaterUsage(device);
            updateRechargeStatus(device);
            updateConnectionStatus(device);

            if (!isSettingSalt && !device.isSuperHero()) {
                // Update salt level controls for non-superhero devices
                if (device.getConfig().hasSaltSensor()) {
                    // Systems with a salt sensor show a percentage
                    saltLevelSlider.setValue(device.getSaltLevelPercent());
                } else {
                    // Systems without a salt sensor show levels
                    saltLevelSlider.setValue(device.getSaltLevel());
                }
            }
            // Days left is rewritten on every poll, even while the salt prompt holds the slider
            // and even when the label is hidden.
            daysLeftLabel.setText(String.format(Locale.getDefault(), "%s %d",
                    getString(R.string.db_days_left), device.getOutOfSaltDays()));

            // Polling goes on only while the device is online and the data is younger than
            // FREQUENT_DATA_TIMEOUT. A sample 299 seconds old keeps it going, while one 300
            // seconds old, or an offline device, stops it.
            cont = device.isOnline() && ageSeconds < FREQUENT_DATA_TIMEOUT;
        }
        return cont;
    }

    // Makes a request to recharge the connected device.
    private void rechargeNow() {
        final AylaDevice device = AylaAuth.getCurrentDevice();
        if (device == null) return;

        /* Show progress and issue the command
         * After finishing, updates the recharge status */
        mask(R.string.ew_loading);
        // The status is redrawn from the device returned in the callback, and the mask is lifted
        // only on success.
        device.rechargeNow(new AylaDevice.AylaDeviceCallback() {
            @Override public void success(AylaDevice device) {
                updateRechargeStatus(device);
                unmask();
            }
        });
    }

    // Makes a request to schedule a recharge for the connected device.
    private void scheduleRecharge() {
        final AylaDevice device = AylaAuth.getCurrentDevice();
        if (device == null) return;

        /* Show progress and issue the command
         * After finishing, updates the recharge status */
        mask(R.string.ew_loading);
        device.scheduleRecharge(new AylaDevice.AylaDeviceCallback() {
            @Override public void success(AylaDevice device) {
                updateRechargeStatus(device);
                unmask();
            }
        });
    }

    // Makes a request to cancel a scheduled recharge for the connected device.
    private void cancelRecharge() {
        final AylaDevice device = AylaAuth.getCurrentDevice();
        if (device == null) return;

        /* Show progress and issue the command
         * After finishing, updates the recharge status */
        mask(R.string.ew_loading);
        device.cancelRecharge(new AylaDevice.AylaDeviceCallback() {
            @Override public void success(AylaDevice device) {
                updateRechargeStatus(device);
                unmask();
            }
        });
    }

    /* Handles button callbacks */
    @Override public void onClick(View button) {
        final AylaDevice device = AylaAuth.getCurrentDevice();
        if (device == null) return;

        switch (button.getId()) {
            case R.id.btn_recharge_now:
                /* Show a dialog asking to verify the recharge now request */
                showDialog(R.string.db_recharge_now,
                        R.string.db_recharge_now_msg, R.string.ew_no, R.string.ew_yes, new DialogListener() {
                            @Override
                            public void confirm() {
                                rechargeNow();
                            }

                            @Override
                            public void cancel() {}
                        }
                );
                break;
            case R.id.btn_schedule_recharge:
                // The dialog is picked from the device state at click time, so one button both
                // schedules and cancels.
                if (device.isRechargeScheduled()) {
                    /* Show a dialog asking to verify the cancel schedule recharge request */
                    showDialog(R.string.db_cancel_recharge,
                            R.string.db_cancel_recharge_msg, R.string.ew_no, R.string.ew_yes, new DialogListener() {
                                @Override
                                public void confirm() {
                                    cancelRecharge();
                                }

                                @Override
                                public void cancel() {}
                            }
                    );
                } else {
                    /* Show a dialog asking to verify the schedule recharge request */
                    showDialog(R.string.db_recharge_later,
                            R.string.db_recharge_later_msg, R.string.ew_no, R.string.ew_yes, new DialogListener() {
                                @Override
                                public void confirm() {
                                    scheduleRecharge();
                                }

                                @Override
                                public void cancel() {}
                            }
                    );
                }
                break;
            // Stamping the check date makes later queries, which ask for alerts since that date,
            // skip these alerts.
            case R.id.img_close_alerts:
                /* Mark alerts checked before now */
                markLastAlertCheckDate(device);
                // Closing hides the banner at once, without the fade used in updateAlertNotify.
                if (alertNotify != null) alertNotify.setVisibility(View.GONE);
                break;
        }
    }

    /* Handles toggle switch updates for dealer access */
    @Override public void onToggled(EWToggleSwitch toggle) {
        final AylaDevice device = AylaAuth.getCurrentDevice();
        if (device == null) return;

        AylaAuth.ShareCallback callback = new AylaAuth.ShareCallback() {
            @Override public void success(AylaAuth auth) {
                updateAccessMessage();
                unmask();
            }

            @Override public void failure(AylaAuth auth) {
                updateAccessMessage();
                unmask();
            }
        };

        // Success and failure both re-read the share state. After a failed request the toggle and
        // label go back to the actual access.
        mask(R.string.ew_loading);
        if (toggle.isToggledLeft()) {
            AylaAuth.shareWithDealer(device.getDsn(), callback);
        } else {
            AylaAuth.unshareFromDealer(device.getDsn(), callback);
        }
    }

    private void setSaltLevel(double level) {
        // Getting the device
        final AylaDevice device = AylaAuth.getCurrentDevice();
        if (device == null) return;
        // The mask stays up until the new salt level has been flushed to the device.
        mask(R.string.ew_loading);
        // Setting the value
        device.setSaltLevel(level);
        // Force the device to update the datapoint
        device.flushPropertyDataPoints(new AylaDevice.AylaDeviceCallback() {
            @Override
            public void success(AylaDevice device) {
                // Unmasking the UI again
                unmask();
            }
        });
    }

    /* Handles slider updates */
    @Override public void onSliderChanged(EWSlider slider, double value) {
        final AylaDevice device = AylaAuth.getCurrentDevice();
        if (device == null) return;

        // No prompt is shown when the slider already equals the device's stored salt level, so
        // writing that same value back asks nothing.
        if (slider.getValue() != device.getSaltLevel()) {
            // This is set before the dialog opens so that polled salt values can't move the slider
            // while the user decides. Either answer clears it again.
            isSettingSalt = true;

            DialogListener listener = new DialogListener() {
                @Override public void confirm() {
                    isSettingSalt = false;
                    // The value is read from the slider when the user confirms, not taken from the
                    // value argument of the change callback.
                    setSaltLevel(saltLevelSlider.getValue());
                }

                // On cancel the slider goes back to the device's own reading. That is a percentage
                // for sensor systems and a level otherwise, matching how the slider was set up.
                @Override public void cancel() {
                    isSettingSalt = false;
                    /* Return the level to its previous state */
                    if (device.getConfig().hasSaltSensor()) {
                        saltLevelSlider.setValue(device.getSaltLevelPercent());
                    } else {
                        saltLevelSlider.setValue(device.getSaltLevel());
                    }
                }
            };
            showDialog(R.string.db_set_salt, R.string.db_set_salt_msg,
                    R.string.ew_no, R.string.ew_yes, listener);
        }
    }
}
