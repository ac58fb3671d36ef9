/*
 * Shows two graphs for the current device: water usage over a day, week, month or year around a
 * selected date, and live water flow. On view creation it loads device details once, then starts
 * three queries that share one callback. An OpCounter lets that callback finish its work once.
 * That pass sets the axis units, draws the usage graph, and starts polling flow data while the
 * device is online. The previous and next buttons, the date picker and the spinner all change
 * graphDate or the period and then redraw the usage graph. Polling continues for as long as
 * frequentDataUpdated returns true.
 */
package com.oblatix.smartdevicemanager.fragments;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.ayla.AylaAuth;
import com.oblatix.smartdevicemanager.ayla.AylaDevice;
import com.oblatix.smartdevicemanager.controls.EWGraph;
import com.oblatix.smartdevicemanager.util.OpCounter;

import org.joda.time.DateTime;

public class GraphsFragment extends RootFragment
        implements DatePickerDialog.OnDateSetListener, AylaDevice.AylaFrequentDataListener{
    /**
     * The comparison is strictly less-than, so an age of 299 keeps polling and an age of 300 stops
     * it.
     */
    private static final long WATER_FLOW_TIMEOUT = 300; // Stop polling water flow once the data age reaches this

    /**
     * Refreshed before drawing; the flow and unit values read afterwards come from these
     * properties.
     */
    private static final String[] PROPS = {
            "total_outlet_water_gals",
            "time_format_enum",
            "current_water_flow_gpm",
            "volume_unit_enum",
            "model_id"
    };

    private EWGraph waterUsage;
    private EWGraph waterFlow;
    private Spinner graphBy;
    private TextView waterUsageYAxis;
    private TextView waterFlowYAxis;
    /**
     * Start of the graphed period; all navigation keeps the time at midnight.
     */
    private DateTime graphDate;
    private TextView dateView;
    private TextView offlineView;

    public GraphsFragment() {
        // Empty constructor is required for fragment subclasses
    }

    /**
     * Factory method to create a new instance.
     *
     * @param item Can be null
     * @return A new instance
     */
    public static GraphsFragment newInstance(Object... item) {
        GraphsFragment res = new GraphsFragment();
        Bundle args = new Bundle();
        res.setArguments(args);
        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View res = inflater.inflate(R.layout.fragment_graphs, container, false);

        //initialize main views
        waterUsage = res.findViewById(R.id.grph_water_usage);
        waterFlow = res.findViewById(R.id.grph_water_flow);
        waterUsageYAxis = initLabel(res, R.id.lbl_water_usage_yaxis);
        waterFlowYAxis = initLabel(res, R.id.lbl_water_flow_yaxis);
        graphBy = initSpinner(res, R.id.spn_graph_by, R.array.graph_by);
        graphDate = DateTime.now().withTime(0, 0, 0, 0);
        dateView = initTextView(res, R.id.lbl_graph_date);
        dateView.setClickable(true);
        // Taps on the date label reach onClick, which opens the date picker.
        dateView.setOnClickListener(this);
        offlineView = initTextView(res, R.id.lbl_offline);
        offlineView.setVisibility(View.GONE);

        initButton(res, R.id.btn_graph_next);
        initButton(res, R.id.btn_graph_previous);


        return res;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AylaDevice device = AylaAuth.getCurrentDevice();
        if (null != device) {
            // This mask is cleared only by the graph callback in updateUsageGraph.
            mask(R.string.ew_loading);


            // The count of 3 matches the three queries below that share opComplete; only a call
            // whose decrement returns true goes on to draw.
            final OpCounter ops = new OpCounter(3);
            // Inside the anonymous callback, this refers to the callback, so the fragment is
            // captured here to register as the frequent-data listener.
            final GraphsFragment self = this;

            final AylaDevice.AylaDeviceCallback opComplete = new AylaDevice.AylaDeviceCallback() {
                @Override
                public void success(AylaDevice device) {
                    if (ops.decrement() && getActivity() != null && isAdded()) {
                        // Any unit other than gallons selects the liters and lpm labels.
                        boolean imperial = device.getVolumeUnits() == AylaDevice.VOLUME_UNITS_GALLONS;
                        waterUsageYAxis.setText(getString(imperial ? R.string.ew_gallons : R.string.ew_liters));
                        waterFlowYAxis.setText(getString(imperial ? R.string.ease_gpm : R.string.ease_lpm));

                        updateUsageGraph();

                        // An offline device gets the offline label and no polling; the usage graph
                        // is still drawn.
                        if(device.isOnline()) {
                            addWaterFlowValue();
                            // Starts polling for the flow property only; each update arrives in
                            // frequentDataUpdated.
                            device.updateFrequentData(new String[]{"current_water_flow_gpm"}, self);
                        } else {
                            offlineView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };

            device.queryDetailsOnce(new AylaDevice.AylaDeviceCallback() {
                @Override
                public void success(AylaDevice device) {
                    // The follow-up queries are skipped if the fragment detached while details
                    // were loading.
                    if (getActivity() != null && isAdded()) {
                        device.queryMetadata(opComplete);
                        device.queryTimeZoneOnce(opComplete);
                        device.refreshProperties(PROPS, opComplete);
                    }
                }
            });
        }
    }

    @Override
    protected void initRootView(RootFragmentListener listener) {
        listener.setBackgroundMargin(R.dimen.oblatix_bg_dashboard);
        listener.showHeader(true, true);
        listener.setHeaderTitle(R.string.wu_title, true);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.btn_graph_previous:
                // The spinner position is matched against the EWGraph constants; a position that
                // matches none leaves the date unchanged but still redraws.
                switch(graphBy.getSelectedItemPosition()){
                    case EWGraph.GRAPH_BY_DAY:
                        graphDate = graphDate.minusDays(1);
                        break;
                    case EWGraph.GRAPH_BY_WEEK:
                        graphDate = graphDate.minusDays(7);
                        break;
                    case EWGraph.GRAPH_BY_MONTH:
                        // Joda clamps the day to the end of the shorter month: 31 March minus one
                        // month gives the last day of February.
                        graphDate = graphDate.minusMonths(1);
                        break;
                    case EWGraph.GRAPH_BY_YEAR:
                        graphDate = graphDate.minusYears(1);
                        break;
                }

                updateUsageGraph();
                break;
            case R.id.btn_graph_next:
                switch(graphBy.getSelectedItemPosition()){
                    case EWGraph.GRAPH_BY_DAY:
                        graphDate = graphDate.plusDays(1);
                        break;
                    case EWGraph.GRAPH_BY_WEEK:
                        graphDate = graphDate.plusDays(7);
                        break;
                    case EWGraph.GRAPH_BY_MONTH:
                        graphDate = graphDate.plusMonths(1);
                        break;
                    case EWGraph.GRAPH_BY_YEAR:
                        graphDate = graphDate.plusYears(1);
                        break;
                }

                updateUsageGraph();
                break;
            case R.id.lbl_graph_date:
                // DatePickerDialog counts months from 0 while Joda counts from 1, so March (3) is
                // passed as 2.
                DatePickerDialog picker = new DatePickerDialog(getActivity(),
                        this,
                        graphDate.getYear(),
                        graphDate.getMonthOfYear() - 1,
                        graphDate.getDayOfMonth());

                picker.show();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updateUsageGraph();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Converts back from the picker's 0-based month; the new date starts at midnight in the
        // default time zone.
        graphDate = new DateTime(year, month + 1, day, 0, 0);
        updateUsageGraph();
    }

    @Override
    public boolean frequentDataUpdated(AylaDevice device, int age) {
        // getView is null after the view is destroyed; returning false then stops further polling.
        if(null != getView()){          // Make sure we're still alive
            addWaterFlowValue();
            return device.isOnline() && age < WATER_FLOW_TIMEOUT;
        } else {
            return false;
        }
    }

    /**************** Private Methods ****************/

    private void addWaterFlowValue(){
        AylaDevice device = AylaAuth.getCurrentDevice();
        // The graph is null until onCreateView has run, and a poll can arrive earlier or later
        // than that.
        if(null != device && null != waterFlow) {
            waterFlow.addLiveDataPoint(device, "current_water_flow_gpm");
        }
    }

    private void updateUsageGraph() {
        AylaDevice device = AylaAuth.getCurrentDevice();

        if(null != device){
            if(null != dateView) {
                // The label uses the device's own date format, which depends on the
                // time_format_enum property that was refreshed.
                dateView.setText(graphDate.toString(device.getDateFormatString()));
            }

            if(null != waterUsage) {
                // Each redraw masks the screen until the graph reports complete, so rapid taps
                // each open and close their own mask.
                mask(R.string.ew_loading);
                waterUsage.graphBy(graphBy.getSelectedItemPosition(), graphDate, device, "total_outlet_water_gals", new EWGraph.GraphCallback() {
                    @Override
                    public void complete() {
                        unmask();
                    }
                });
            }
        }

    }
}
