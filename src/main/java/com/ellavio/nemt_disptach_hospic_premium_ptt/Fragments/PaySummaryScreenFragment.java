/*
 * Fetches the signed-in driver's pay figures from the server and shows them in three groups: the
 * current pay period, the previous pay period and the last working day. It also shows a banner
 * naming who is speaking. onCreateView binds every view, registers for caller callbacks, wires
 * pull-to-refresh and starts the first load. doGetPayDetailes runs an asynchronous GET; on a
 * "true" status, updatePayDetailes maps the "data" object into PayDetailesDataModel and
 * updateTextView copies it onto the screen. The views must be bound before any response arrives,
 * because the callbacks write to them directly.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.Fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Adapters.CallerNameShowPay;
import com.ellavio.nemt_disptach_hospic_premium_ptt.DataModels.PayDetailesDataModel;
import com.ellavio.nemt_disptach_hospic_premium_ptt.DataModels.SchedualListMangerDataModel.SchedualListManger;
import com.ellavio.nemt_disptach_hospic_premium_ptt.R;
import com.ellavio.nemt_disptach_hospic_premium_ptt.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class PaySummaryScreenFragment extends Fragment implements CallerNameShowPay {


    /**
     * The "last pay period" views are filled from the model's pr_ fields, not its last_ fields.
     */
    private TextView lastPayPeriodLabel, lastPayPeriodLabeldate;
    private TextView lastPay_totalHours;
    private TextView lastPay_overTimeHours;
    private TextView lastPay_hourlyRate;
    private TextView lastPay_payableAmount;


    private TextView currentPayPeriodLabel, currentPayPeriodLabeldate;
    private TextView currentPay_totalHours;
    private TextView currentPay_overTimeHours;
    private TextView currentPay_hourlyRate;
    private TextView currentPay_payableAmount;

    /**
     * The "yesterday" views are filled from the model's last_ fields.
     */
    private TextView yesterday_hours;
    private TextView yesterday_overTimeHours;
    private TextView yesterday_amount;
    private TextView yesterday_status;


    /**
     * The prefixes here do not line up with the model: lastPay_last_* shows pr_runs and pr_miles,
     * and yesterday_pr_* shows last_runs and last_miles.
     */
    private TextView currentPay_cr_runs;
    private TextView currentPay_cr_miles;
    private TextView lastPay_last_runs;
    private TextView lastPay_last_miles;
    private TextView yesterday_pr_runs;
    private TextView yesterday_pr_miles;
    private SchedualListManger schedualListManger;
    /**
     * Starts as a plain dialog so the non-null check in the request's onStart passes;
     * ProgressDialog.show later swaps in the visible one.
     */
    private ProgressDialog progress;
    /**
     * Replaced with a fresh client on every doGetPayDetailes call.
     */
    private AsyncHttpClient asHclient = new AsyncHttpClient();

    PullToRefreshScrollView mPullRefreshScrollView;
    ScrollView mScrollView;
    TextView userCallTv;
    int current_check = 0;
    int next_check = 0;

    public PaySummaryScreenFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pay_detailes_screen, container, false);
        userCallTv = (TextView) v.findViewById(R.id.userCallTv);

        // Registering here lets HomeScreenFragment push call state to onCalResult; userCallTv is
        // bound just above so the callback has a view to write to.
        HomeScreenFragment.SetCallerNamePay(this);
        currentPayPeriodLabeldate = v.findViewById(R.id.currentPayPeriodLabeldate);
        currentPayPeriodLabel = v.findViewById(R.id.currentPayPeriodLabel);
        currentPay_totalHours = v.findViewById(R.id.currentPay_totalHours);
        currentPay_overTimeHours = v.findViewById(R.id.currentPay_overTimeHours);
        currentPay_hourlyRate = v.findViewById(R.id.currentPay_hourlyRate);
        currentPay_payableAmount = v.findViewById(R.id.currentPay_payableAmount);

        lastPayPeriodLabeldate = v.findViewById(R.id.lastPayPeriodLabeldate);
        lastPayPeriodLabel = v.findViewById(R.id.lastPayPeriodLabel);
        lastPay_totalHours = v.findViewById(R.id.lastPay_totalHours);
        lastPay_overTimeHours = v.findViewById(R.id.lastPay_overTimeHours);
        lastPay_hourlyRate = v.findViewById(R.id.lastPay_hourlyRate);
        lastPay_payableAmount = v.findViewById(R.id.lastPay_payableAmount);


        yesterday_hours = v.findViewById(R.id.yesterday_hours);
        yesterday_overTimeHours = v.findViewById(R.id.yesterday_overTimeHours);
        yesterday_amount = v.findViewById(R.id.yesterday_amount);
        yesterday_status = v.findViewById(R.id.yesterday_status);


        currentPay_cr_runs = v.findViewById(R.id.currentPay_cr_runs);
        currentPay_cr_miles = v.findViewById(R.id.currentPay_cr_miles);
        lastPay_last_runs = v.findViewById(R.id.lastPay_last_runs);
        lastPay_last_miles = v.findViewById(R.id.lastPay_last_miles);
        yesterday_pr_runs = v.findViewById(R.id.yesterday_pr_runs);
        yesterday_pr_miles = v.findViewById(R.id.yesterday_pr_miles);


        // Must exist before the first request, because onFinish calls progress.isShowing() with no
        // null check.
        progress = new ProgressDialog(getActivity());
        mPullRefreshScrollView = (PullToRefreshScrollView) v.findViewById(R.id.pull_refresh_scrollview);
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {

                // A pull reloads everything through the same path as the initial load, and the
                // indicator stops in onFinish.
                doGetPayDetailes();

            }
        });

        mScrollView = mPullRefreshScrollView.getRefreshableView();

        // Loads every time the view is created, so returning to this screen always refetches.
        doGetPayDetailes();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

    }


    /**
     * Expects a top-level "data" object. If it is missing or cannot be parsed, the exception is
     * only printed and the screen keeps whatever it showed before.
     */
    private void updatePayDetailes(final JSONObject result) {
        Gson gson;
        PayDetailesDataModel payDetailesDataModel;
        gson = new Gson();
        try {
            payDetailesDataModel = gson.fromJson(result.getJSONObject("data").toString(), PayDetailesDataModel.class);
            updateTextView(payDetailesDataModel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Concatenating with "" or "$" turns each field into text. A null reference field would appear
     * as the word null, for example "$null".
     */
    private void updateTextView(PayDetailesDataModel payDetailesDataModel) {
        currentPayPeriodLabeldate.setText(payDetailesDataModel.cr_daystart + " to " + payDetailesDataModel.cr_dayend);
        currentPay_totalHours.setText(payDetailesDataModel.cr_totalhours+"");
        currentPay_overTimeHours.setText(payDetailesDataModel.cr_totalovetime+"");
        currentPay_hourlyRate.setText("$" + payDetailesDataModel.cr_hourrate);
        currentPay_payableAmount.setText("$" + payDetailesDataModel.cr_payableamount);

        lastPayPeriodLabeldate.setText(payDetailesDataModel.pr_daystart + " to " + payDetailesDataModel.pr_dayend);
        lastPay_totalHours.setText(payDetailesDataModel.pr_totalhours + "");
        lastPay_overTimeHours.setText(payDetailesDataModel.pr_totalovetime + "");
        lastPay_hourlyRate.setText("$" + payDetailesDataModel.pr_hourrate);
        lastPay_payableAmount.setText("$" + payDetailesDataModel.pr_payableamount);


        yesterday_hours.setText(payDetailesDataModel.last_totalhours + "");
        yesterday_overTimeHours.setText(payDetailesDataModel.last_totalovetime + "");
        yesterday_amount.setText("$" + payDetailesDataModel.last_payableamount);
        yesterday_status.setText(payDetailesDataModel.last_approval + "");


        currentPay_cr_runs.setText(payDetailesDataModel.cr_runs + "");
        currentPay_cr_miles.setText(payDetailesDataModel.cr_miles + "");
        lastPay_last_runs.setText(payDetailesDataModel.pr_runs + "");
        lastPay_last_miles.setText(payDetailesDataModel.pr_miles + "");
        yesterday_pr_runs.setText(payDetailesDataModel.last_runs + "");
        yesterday_pr_miles.setText(payDetailesDataModel.last_miles + "");


    }


    /**
     * Builds the query into the URL (action and driverID) and also passes the same pair in params.
     * URL encoding is disabled, so drv_code and domain from UserDataSingleton are inserted exactly
     * as stored.
     */
    public void doGetPayDetailes() {
        final UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(getActivity());
        asHclient = new AsyncHttpClient();
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "getpay_detail");
        params.put("driverID", userDataSingleton.drv_code);

        String url = "https://" + userDataSingleton.domain + "/android/driver_schedule.php?action=getpay_detail&driverID=" + userDataSingleton.drv_code;
        asHclient.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // Avoids stacking a second dialog when a pull-to-refresh fires while a load is
                // still in progress.
                if (progress != null && !progress.isShowing()) {
                    progress = ProgressDialog.show(getActivity(), "Updating List", "Please wait...", true, false);
                }

            }

            @Override
            public void onSuccess(int arg0, Header[] headers, byte[] response) {
                try {
                    // The body is decoded as UTF-8 JSON. Only a "status" string equal to "true",
                    // in any letter case, updates the views; a missing status throws and is caught
                    // below.
                    String result = new String(response, "UTF-8");
                    Log.d("Webservices", result);
                    JSONObject jsonResult = new JSONObject(result);
                    if (jsonResult.getString("status").equalsIgnoreCase("true")) {
                        updatePayDetailes(jsonResult);
                    } else {
                        // Any other status leaves the previously shown figures in place.
                        Toast.makeText(getActivity(), "No Payment Deailes Available", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onFailure(int arg0, Header[] headers, byte[] errorResponse, Throwable e) {
                // The response can arrive after the fragment has detached, when getActivity()
                // returns null.
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG)
                            .show();
                }
                e.printStackTrace(System.out);
            }

            @Override
            public void onRetry(int retryNo) {

            }


            @Override
            public void onFinish() {
                // onFinish follows both success and failure, so the dialog is always closed and
                // the refresh indicator always stops here.
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                // Call onRefreshComplete when the list has been refreshed.
                mPullRefreshScrollView.onRefreshComplete();

            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {

            }
        });
    }

    @Override
    public void onCalResult(String flag, String callerName) {
        // Only "YES", in any letter case, shows the banner, for example "Ann is speaking".
        // Anything else hides it with GONE, so its space collapses.
        if (flag.equalsIgnoreCase("YES")) {

            userCallTv.setText(callerName + " is speaking");
            userCallTv.setVisibility(View.VISIBLE);
        } else {
            userCallTv.setVisibility(View.GONE);
        }
    }
}
