/*
 * Shows the driver's schedule as a pull-to-refresh list and fetches it from the domain's
 * driver_schedule.php on creation, on pull and on resume. doGetSchedule sends the action and
 * driver code from UserDataSingleton. A "true" reply is parsed with Gson into the shared list that
 * the adapter renders; any other status empties that list. Tapping a row stores the trip in
 * CallDetailSingleton and then opens SchedualDetailActivity. Subclasses change the title, action,
 * next-day flag and caller registration through four protected hooks.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.Fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.SchedualDetailActivity;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Adapters.CallerNameShow;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Adapters.ScheduleListAdapter;
import com.ellavio.nemt_disptach_hospic_premium_ptt.DataModels.SchedualListMangerDataModel.SchedualListManger;
import com.ellavio.nemt_disptach_hospic_premium_ptt.DataModels.SchedualListMangerDataModel.SchedualObjectDataModel;
import com.ellavio.nemt_disptach_hospic_premium_ptt.R;
import com.ellavio.nemt_disptach_hospic_premium_ptt.SingletonClasses.CallDetailSingleton;
import com.ellavio.nemt_disptach_hospic_premium_ptt.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ScheduleScreenFragment extends Fragment implements CallerNameShow {

    /**
     * The same list instance is given to the adapter and is only cleared and refilled, never
     * replaced, so the adapter always sees the current rows.
     */
    private List<SchedualObjectDataModel> schedualList = new ArrayList<>();
    private ScheduleListAdapter scheduleListAdapter;
    private ProgressDialog progress;
    private AsyncHttpClient asHclient = new AsyncHttpClient();

    PullToRefreshListView mPullRefreshListView;
    TextView userCallTv;

    public ScheduleScreenFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_schedule_screen, container, false);
        userCallTv = (TextView) v.findViewById(R.id.userCallTv);

        // Registration happens after userCallTv is assigned, because onCalResult writes to that
        // view.
        setCallerName();
        TextView scheduleTitleTV = v.findViewById(R.id.scheduleTitleTV);
        scheduleTitleTV.setText(getScheduleTitle());

        // A placeholder dialog, so the check in onStart passes on the first request.
        progress = new ProgressDialog(getActivity());
        mPullRefreshListView = (PullToRefreshListView) v.findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                doGetSchedule();

            }
        });

        ListView listView = mPullRefreshListView.getRefreshableView();
        scheduleListAdapter = new ScheduleListAdapter(getActivity(), schedualList);
        listView.setAdapter(scheduleListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read through the parent, so the position is resolved against the
                // list's own adapter, including any header rows.
                SchedualObjectDataModel trip = (SchedualObjectDataModel) parent.getItemAtPosition(position);
                CallDetailSingleton.getInstance().setSchedualObjectDataModel(trip);
                startActivity(new Intent(getActivity(), SchedualDetailActivity.class));
            }
        });

        // This is the initial load. If the flag checked in onResume is still false, onResume sends
        // a second request right after it.
        doGetSchedule();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every parsed response sets the flag to true. While it stays true, resuming does not
        // reload the list; a reload on resume happens only once the flag is false again.
        if (!SchedualDetailActivity.CheckCurrentTripstatus) {
            doGetSchedule();
        }
    }

    /**
     * The hook registering this fragment as the caller-name listener; NextScheduleScreenFragment
     * registers through a different method.
     */
    protected void setCallerName() {
        HomeScreenFragment.SetCallerName(this);
    }

    protected String getScheduleTitle() {
        return "Today's Schedule";
    }

    /**
     * The value sent as the "action" request parameter.
     */
    protected String getScheduleAction() {
        return "getschedule";
    }

    /**
     * Copied onto nextDayTrip for every parsed trip.
     */
    protected boolean isNextDaySchedule() {
        return false;
    }


    /**
     * The JSON is turned back into a string and Gson maps its "data" array. If parsing throws, the
     * exception is caught before the clear runs, so the old rows stay. A null data value leaves
     * the list empty.
     */
    private void updateScheduleList(final JSONObject result) {
        Gson gson = new Gson();
        try {
            SchedualListManger schedualListManger = gson.fromJson(result.toString(), SchedualListManger.class);
            // The list is cleared before adding, so each response replaces the rows instead of
            // appending to them.
            schedualList.clear();
            if (schedualListManger.data != null) {
                for (SchedualObjectDataModel trip : schedualListManger.data) {
                    trip.nextDayTrip = isNextDaySchedule();
                    schedualList.add(trip);
                }
            }
            scheduleListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void doGetSchedule() {
        final UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(getActivity());
        // Turns off the client's URL encoding of parameters; the setting stays on this client for
        // later requests.
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", getScheduleAction());
        params.put("driverID", userDataSingleton.drv_code);

        String url = "https://" + userDataSingleton.domain + "/android/driver_schedule.php";
        asHclient.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // Shows at most one dialog at a time. The new dialog replaces the field, so
                // onFinish dismisses the one that is visible.
                if (progress != null && !progress.isShowing()) {
                    progress = ProgressDialog.show(getActivity(), "Updating List", "Please wait...", true, false);
                }

            }

            @Override
            public void onSuccess(int arg0, Header[] headers, byte[] response) {
                try {
                    String result = new String(response, "UTF-8");
                    Log.d("Webservices", result);
                    JSONObject jsonResult = new JSONObject(result);
                    // The flag is set whenever the body parses as JSON, whatever its status. A
                    // body that is not JSON leaves the flag unchanged.
                    SchedualDetailActivity.CheckCurrentTripstatus = true;
                    if (jsonResult.getString("status").equalsIgnoreCase("true")) {
                        updateScheduleList(jsonResult);
                    } else {
                        // An empty result also clears the rows, so trips from an earlier response
                        // are not left on screen.
                        schedualList.clear();
                        scheduleListAdapter.notifyDataSetChanged();
                        Toast.makeText(getActivity(), "No Schedule Available", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onFailure(int arg0, Header[] headers, byte[] errorResponse, Throwable e) {
                // The fragment may already be detached when the reply arrives, in which case
                // getActivity is null. The application context is used for the toast.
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
                // onFinish follows both success and failure, so the dialog and the pull indicator
                // both stop whatever the outcome.
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                // Call onRefreshComplete when the list has been refreshed.
                mPullRefreshListView.onRefreshComplete();

            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {

            }
        });
    }

    @Override
    public void onCalResult(String flag, String callerName) {
        // A flag of "YES", in any case, shows "X is speaking" for caller name X; any other flag
        // hides the banner.
        if (flag.equalsIgnoreCase("YES")) {

            userCallTv.setText(callerName + " is speaking");
            userCallTv.setVisibility(View.VISIBLE);
        } else {
            userCallTv.setVisibility(View.GONE);
        }
    }
}
