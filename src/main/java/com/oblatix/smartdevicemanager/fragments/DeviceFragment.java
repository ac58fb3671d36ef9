/*
 * Hosts the footer for one device and swaps the page shown in device_content through the child
 * fragment manager. It slides a marker under the footer button that matches the active page.
 * switchFragment pushes each new page onto the child back stack, and onBackStackChanged realigns
 * the marker after back navigation. The first page is chosen only after the first global layout,
 * so that button widths and positions are known. The current device's DSN is shown, and the graphs
 * button is hidden for isSuperHero devices.
 */
package com.oblatix.smartdevicemanager.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.oblatix.smartdevicemanager.MainActivity;
import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.ayla.AylaAuth;
import com.oblatix.smartdevicemanager.ayla.AylaDevice;

public class DeviceFragment extends RootFragment implements View.OnClickListener, FragmentManager.OnBackStackChangedListener {

    /**
     * Bundle key for the page id that newInstance stores and the first layout pass reads back.
     */
    private static final String ARG_INITIAL_FRAGMENT = "fragment";

    private ImageView marker;
    private Button btnHome;
    private Button btnGraphs;
    private Button btnAlerts;
    private Button btnEase;
    private TextView dsnText;


    /**
     * Factory method to create a new instance.
     *
     * @return A new instance
     */
    public static DeviceFragment newInstance(int initialFragment, Object... item) {
        // The item varargs are ignored; only initialFragment reaches the arguments.
        DeviceFragment res = new DeviceFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INITIAL_FRAGMENT, initialFragment);
        res.setArguments(args);
        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate, before any view exists, so updateFooter has to tolerate a null
        // marker.
        getChildFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View res = inflater.inflate(R.layout.fragment_device, container, false);
        btnHome = initButton(res, R.id.btn_footer_dashboard_home);
        btnGraphs = initButton(res, R.id.btn_footer_dashboard_graphs);
        btnAlerts = initButton(res, R.id.btn_footer_dashboard_alerts);
        btnEase = initButton(res, R.id.btn_footer_dashboard_ease);

        dsnText = initLabel(res, R.id.txt_dsn);
        marker = res.findViewById(R.id.footer_marker);

        return res;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AylaDevice device = AylaAuth.getCurrentDevice();
        if(null != device){
            dsnText.setText("DSN " + device.getDsn());

            // With the button GONE, the remaining buttons shift position; updateFooter reads
            // getLeft at call time, so the marker still lands correctly.
            if(device.isSuperHero())
                btnGraphs.setVisibility(View.GONE);
        }

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes this run once; before layout, getWidth and
                // getLeft return 0.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The marker takes the home button's width, so it spans one footer slot.
                marker.setMinimumWidth(btnHome.getWidth());
                // Load initial fragment, unless the child manager has restored a page
                Fragment page = getChildFragmentManager().findFragmentById(R.id.device_content);
                // After recreation the child manager already holds a page, so only the marker
                // moves and no duplicate page is pushed.
                if (page != null) {
                    updateFooter(page);
                } else if (getArguments() != null) {
                    switchFragment(getArguments().getInt(ARG_INITIAL_FRAGMENT));
                }
            }
        });
    }



    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    public DeviceFragment() {
        super();
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        // Fragment ids: 8 home, 9 graphs, 10 alerts, 11 ease
        switch(view.getId()){
            case R.id.btn_footer_dashboard_home:
                switchFragment(MainActivity.FRAGMENT_MY_DASHBOARD);
                break;
            case R.id.btn_footer_dashboard_graphs:
                switchFragment(MainActivity.FRAGMENT_MY_GRAPHS);
                break;
            case R.id.btn_footer_dashboard_alerts:
                switchFragment(MainActivity.FRAGMENT_MY_ALERTS);
                break;
            case R.id.btn_footer_dashboard_ease:
                switchFragment(MainActivity.FRAGMENT_MY_EASE);
                break;
        }
    }

    @Override
    public void onBackStackChanged() {
        // Can be null once the stack is popped empty; updateFooter then leaves the marker where it
        // is.
        Fragment activeFragment = getChildFragmentManager().findFragmentById(R.id.device_content);
        updateFooter(activeFragment);
    }

    private void updateFooter(Fragment fragment) {
        if(null != marker && null != fragment){
            // Home is the fallback for DashboardFragment and for any other page type.
            Button target = btnHome;
            if(fragment instanceof GraphsFragment){
                target = btnGraphs;
            } else if(fragment instanceof AlertsFragment){
                target = btnAlerts;
            } else if(fragment instanceof EaseFragment){
                target = btnEase;
            }

            if(null != target){
                // translationX is set to the button's left offset; if the alerts button starts at
                // 540 px, the marker slides to 540.
                marker.animate().translationX(target.getLeft());
            }
        }
    }

    public void switchFragment(int fragmentId){
        RootFragment fragment;
        // Any unmatched id falls to the dashboard; both MY_DASHBOARD and an unknown value such as
        // 42 load DashboardFragment.
        switch(fragmentId){
            case MainActivity.FRAGMENT_MY_GRAPHS:
                fragment = GraphsFragment.newInstance();
                break;
            case MainActivity.FRAGMENT_MY_ALERTS:
                fragment = AlertsFragment.newInstance();
                break;
            case MainActivity.FRAGMENT_MY_EASE:
                fragment = EaseFragment.newInstance();
                break;
            default:
                fragment = DashboardFragment.newInstance();
                break;
        }

        // Transactions are only committed while the fragment is attached; otherwise the call does
        // nothing.
        if(null != fragment && null != getActivity() && isAdded() ) {
            // Every switch adds a back stack entry, even a repeat of the current page, so back
            // steps through each visited page in turn.
            getChildFragmentManager().beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.device_content, fragment)
                    .commit();

            // commit runs asynchronously, so findFragmentById may not return the new page yet; the
            // new instance is passed in directly instead.
            updateFooter(fragment);
        }
    }
}
