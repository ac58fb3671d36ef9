/*
 * Shows a paged, searchable list of customer accounts and a count of shared devices, both fetched
 * through the Wi-Fi service. onViewCreated builds the list and its adapter, then
 * onViewStateRestored starts the first load. Later pages are requested when scrolling stops at the
 * last row. The search icon or the search field's editor action restarts from page zero, using the
 * field's text as the filter. The fields isLoading, page and filter carry paging state between the
 * scroll listener, the search handlers and the async callbacks, and tapping a row hands that
 * customer to the inherited listener.
 */
package com.oblatix.smartdevicemanager.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.adapters.CustomerArrayAdapter;
import com.oblatix.smartdevicemanager.ayla.AylaApi;
import com.oblatix.smartdevicemanager.ayla.AylaAuth;
import com.oblatix.smartdevicemanager.ayla.AylaUser;
import com.oblatix.smartdevicemanager.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyCustomersFragment extends RootFragment implements AdapterView.OnItemClickListener {
    public static MyCustomersFragment newInstance(Object... parameters) {
        MyCustomersFragment fragment = new MyCustomersFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    private EditText search;
    private TextView shares;
    private AbsListView customerList;

    private List<AylaUser> customers;
    private CustomerArrayAdapter adapter;

    /**
     * Set while a page request is in flight and cleared in both callbacks. While it is true,
     * loadNewCustomerPage ignores scroll and search triggers, including refreshes.
     */
    private boolean isLoading;
    /**
     * page is the index of the next page to request and advances as soon as a request is sent;
     * perPage is how many customers each request asks for.
     */
    private int perPage = 20, page;
    /**
     * Search text captured at the last refresh, so later pages keep the same filter even if the
     * field is edited in the meantime.
     */
    private String filter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rtn = inflater.inflate(R.layout.fragment_my_customers, container, false);

        customerList = rtn.findViewById(R.id.lst_customers);
        customerList.setOnItemClickListener(this);
        customerList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // load the next page once scrolling stops at the end of the list
                if (scrollState == SCROLL_STATE_IDLE) {
                    // getCount() - 1 is the index of the last loaded row; loadNewCustomerPage
                    // itself decides whether a further page exists.
                    if (customerList.getLastVisiblePosition() >= adapter.getCount() - 1)
                        loadNewCustomerPage(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        search = initTextField(rtn, R.id.txt_search);
        shares = initTextView(rtn, R.id.lbl_share_count);
        shares.setVisibility(View.GONE);

        Button newCustomerButton = (Button) TextUtils.appendText(getActivity(), rtn, R.id.btn_new_customer, R.string.lv_new_account_1, R.style.OblaTixButtonText);
        TextUtils.appendText(getActivity(), newCustomerButton, R.string.lv_new_account_2, R.style.OblaTixButtonTextBold);
        // Shown only when the signed-in user is not an admin.
        newCustomerButton.setVisibility(!AylaAuth.currentIsAdmin() ? View.VISIBLE : View.GONE);

        // The icon is sized from the button's height once it has been laid out, so it is square at
        // twice that height.
        Drawable plusIcon = getActivity().getResources().getDrawable(R.drawable.new_account_icon);
        newCustomerButton.post(() -> {
            // For example, a 40 px tall button gets an 80 by 80 icon at its start edge.
            int size = (int) (newCustomerButton.getHeight() * 2.0F);
            plusIcon.setBounds(0, 0, size, size);
            newCustomerButton.setCompoundDrawablesRelative(plusIcon, null, null, null);
        });

        rtn.findViewById(R.id.img_search).setOnClickListener(this);

        return rtn;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHeaderTitle(R.string.mc_title, true);

        // This is the list handed to the adapter; loadNewCustomerPage clears it and appends to it,
        // then calls notifyDataSetChanged.
        customers = new ArrayList<>();
        adapter = new CustomerArrayAdapter(getActivity(), customers);
        customerList.setAdapter(adapter);

        // The share count label stays hidden unless this request succeeds; failure leaves it
        // hidden.
        AylaApi.getWifiService().queryCustomerShares(new Callback<AylaApi.CustomerList>() {
            @Override
            public void success(AylaApi.CustomerList customerList, Response response) {
                // The response may arrive after the fragment is detached, and getString below
                // needs an attached fragment.
                if (getActivity() == null) return;
                shares.setVisibility(View.VISIBLE);

                // Builds the label from three appended runs: the count and the customer word in
                // bold, then the shared-devices text in regular weight.
                TextUtils.appendText(shares, String.format("%d", customerList.shares), new TextUtils.TypefaceSpan("Roboto-Bold"));
                TextUtils.appendText(shares, getString(R.string.mc_customer), new TextUtils.TypefaceSpan("Roboto-Bold"));
                TextUtils.appendText(shares, getString(R.string.mc_devices_shared), new TextUtils.TypefaceSpan("Roboto"));
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Each time the view state is restored, the list is reloaded from page zero with the
        // current search text.
        loadNewCustomerPage(true);
    }

    public void loadNewCustomerPage(boolean refresh) {
        // A refresh requested mid-load is dropped, not queued.
        if (isLoading) return;

        if (refresh) {
            page = 0;
            filter = search.getText().toString();
            customers.clear();
        }

        // only request another page when the previous one came back full
        if ((page * perPage) > customers.size()) return;

        isLoading = true;
        mask(R.string.mc_loading);

        AylaApi.getWifiService().queryCustomers(page, perPage, filter, new Callback<AylaApi.CustomerList>() {
            @Override
            public void success(AylaApi.CustomerList customerList, Response response) {
                // An empty or missing page leaves the list untouched; the paging guard then stops
                // further requests, because the size falls short of page times perPage.
                if (customerList.customers != null && customerList.customers.size() > 0) {
                    customers.addAll(customerList.customers);
                    adapter.notifyDataSetChanged();
                }

                unmask();
                isLoading = false;
            }

            @Override
            public void failure(RetrofitError error) {
                // page has already advanced, so after a failed first page 1 × 20 > 0 and no more
                // pages load until a refresh.
                unmask();
                isLoading = false;
            }
        });

        // page advances right after sending. Example: after the first request page is 1; if 20
        // rows came back, 1 × 20 > 20 is false and page 1 is fetched; if only 15 came back, 20 >
        // 15 stops further requests.
        page += 1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Handles the search icon registered in onCreateView; any other id goes to
            // RootFragment's handling.
            case R.id.img_search:
                dismissKeyboard();
                v.clearFocus();
                loadNewCustomerPage(true);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected boolean onEditorFinished(TextView textView) {
        boolean rtn = false;
        switch (textView.getId()) {
            // The editor action on the search field does the same refresh as the search icon, and
            // returns true to mark the action consumed.
            case R.id.txt_search:
                dismissKeyboard();
                textView.clearFocus();
                loadNewCustomerPage(true);
                rtn = true;
                break;
            default:
                rtn = super.onEditorFinished(textView);
                break;
        }
        return rtn;
    }

    // AdapterView.OnItemClickListener
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the customer from the clicked AdapterView, which is backed by adapter; nothing
        // happens if no listener is set.
        if (listener != null)
            listener.onCustomerClicked((AylaUser) parent.getItemAtPosition(position));
    }
}
