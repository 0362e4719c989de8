/*
 * Shows the details of one scheduled trip and lets the driver acknowledge it, deny it, or mark a
 * picked-up patient as dropped. The trip comes from the model held by CallDetailSingleton, and the
 * driver code and server domain come from UserDataSingleton. onCreate binds the views and attaches
 * click handlers, then fills the views from the model. It then hides buttons based on trip status,
 * a clock-in flag in shared preferences and the model's nextDayTrip flag. Both request methods
 * send GET requests to driver_schedule.php through one shared AsyncHttpClient and one
 * ProgressDialog field, and close the screen when the JSON reply carries status "true".
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellavio.nemt_disptach_hospic_premium_ptt.Adapters.ShowCallUpdateInfo;
import com.ellavio.nemt_disptach_hospic_premium_ptt.DataModels.SchedualListMangerDataModel.SchedualObjectDataModel;
import com.ellavio.nemt_disptach_hospic_premium_ptt.R;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Services.GET_CURRENT_LOCATION;
import com.ellavio.nemt_disptach_hospic_premium_ptt.SingletonClasses.CallDetailSingleton;
import com.ellavio.nemt_disptach_hospic_premium_ptt.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class SchedualDetailActivity extends Activity {


    LinearLayout leg_id_layout;
    private TextView sd_appTimeTV;
    private TextView sd_callIdTV;
    private TextView sd_loadedMilesTV;
    private TextView sd_tripTypeTV;
    private TextView sd_tripDateTV;
    private TextView sd_clientNameTV;
    private TextView sd_pickupTimeTV;
    private TextView sd_clientLocationTV;
    private TextView sd_clientAddressTV;
    private TextView sd_clientPhoneTV;
    private TextView sd_pickupPhoneTV;
    private TextView pickupInstrTV;
    private TextView sd_dropTimeTV;
    private TextView sd_dropLocationTV;
    private TextView sd_dropAddressTV;
    private TextView sd_destinationPhoneTV;
    private TextView sd_dropInstrTV;
    private TextView sd_weightTV;
    private TextView sd_vehiclePrefTV;
    private TextView sd_tripremarksTV;
    private CheckBox sd_stretcherCB;
    private CheckBox sd_doubleStretcherCB;
    private CheckBox sd_bariatricStretcherCB;
    private CheckBox sd_escortCB;
    private CheckBox sd_wheelChairCB;
    private CheckBox sd_doubleWheelChairCB;
    private CheckBox sd_oxygenCB;
    private Button callAcknowledgeButton;
    private Button callCancelButton;
    private Button callUpdateButton;
    private ProgressDialog progress;
    /**
     * Starts true and is set to false by either request method once the server reports success;
     * being static, the value outlives this activity instance.
     */
    public static boolean CheckCurrentTripstatus = true;
    private CallDetailSingleton callDetailSingleton = CallDetailSingleton.getInstance();
    /**
     * Captured once when the activity is constructed, so a model placed in the singleton later is
     * not seen by this screen; every method below reads fields from this reference.
     */
    private SchedualObjectDataModel schedualObjectDataModel = callDetailSingleton.getSchedualObjectDataModel();
    public static int CheckLayout = 0;
    /**
     * One client serves both request methods; each method turns URL encoding off on it before
     * sending.
     */
    private AsyncHttpClient asHclient = new AsyncHttpClient();
    /**
     * Lati starts null and Longi starts empty; doGetUpdateCallStatus overwrites both, and if
     * reading the location throws they keep whatever they held before.
     */
    String Lati;
    String Longi = "";


    /**
     * Order matters: views must be bound before handlers are attached and before updateView and
     * checkCallStatus read them. The progress dialog is created last because only request
     * callbacks use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws when
        // the content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_schedual_detail_screen);
        initView();
        initActions();
        updateView();
        checkCallStatus();
        // Placeholder only: a request's onStart replaces it with the dialog returned by
        // ProgressDialog.show, and onFinish dismisses whichever dialog the field then holds.
        progress = new ProgressDialog(SchedualDetailActivity.this);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Looks up every view in activity_schedual_detail_screen; it has to run after setContentView,
     * since findViewById finds nothing before the layout is set.
     */
    private void initView() {
        leg_id_layout = (LinearLayout) findViewById(R.id.leg_id_layout);
        sd_appTimeTV = (TextView) findViewById(R.id.sd_appTimeTV);
        sd_callIdTV = (TextView) findViewById(R.id.sd_callIdTV);
        sd_loadedMilesTV = (TextView) findViewById(R.id.sd_loadedMilesTV);
        sd_tripTypeTV = (TextView) findViewById(R.id.sd_tripTypeTV);
        sd_tripDateTV = (TextView) findViewById(R.id.sd_tripDateTV);
        sd_clientNameTV = (TextView) findViewById(R.id.sd_clientNameTV);
        sd_pickupTimeTV = (TextView) findViewById(R.id.sd_pickupTimeTV);
        sd_clientLocationTV = (TextView) findViewById(R.id.sd_clientLocationTV);
        sd_clientAddressTV = (TextView) findViewById(R.id.sd_clientAddressTV);
        sd_clientPhoneTV = (TextView) findViewById(R.id.sd_clientPhoneTV);
        sd_pickupPhoneTV = (TextView) findViewById(R.id.sd_pickupPhoneTV);
        pickupInstrTV = (TextView) findViewById(R.id.pickupInstrTV);
        sd_dropTimeTV = (TextView) findViewById(R.id.sd_dropTimeTV);
        sd_dropLocationTV = (TextView) findViewById(R.id.sd_dropLocationTV);
        sd_dropAddressTV = (TextView) findViewById(R.id.sd_dropAddressTV);
        sd_destinationPhoneTV = (TextView) findViewById(R.id.sd_destinationPhoneTV);
        sd_dropInstrTV = (TextView) findViewById(R.id.sd_dropInstrTV);
        sd_weightTV = (TextView) findViewById(R.id.sd_weightTV);
        sd_vehiclePrefTV = (TextView) findViewById(R.id.sd_vehiclePrefTV);
        sd_tripremarksTV = (TextView) findViewById(R.id.sd_tripremarksTV);
        sd_stretcherCB = (CheckBox) findViewById(R.id.sd_stretcherCB);
        sd_doubleStretcherCB = (CheckBox) findViewById(R.id.sd_doubleStretcherCB);
        sd_bariatricStretcherCB = (CheckBox) findViewById(R.id.sd_bariatricStretcherCB);
        sd_escortCB = (CheckBox) findViewById(R.id.sd_escortCB);
        sd_wheelChairCB = (CheckBox) findViewById(R.id.sd_wheelChairCB);
        sd_doubleWheelChairCB = (CheckBox) findViewById(R.id.sd_doubleWheelChairCB);
        sd_oxygenCB = (CheckBox) findViewById(R.id.sd_oxygenCB);

        callAcknowledgeButton = (Button) findViewById(R.id.callAcknowledgeButton);
        callCancelButton = (Button) findViewById(R.id.callCancelButton);
        callUpdateButton = (Button) findViewById(R.id.callUpdateButton);
    }

    private void initActions() {

        // Acknowledge and deny share doGetUpdateCallAckDeny and differ only in the action string
        // sent to the server.
        callAcknowledgeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doGetUpdateCallAckDeny("updateAcknowledge_status");
            }
        });

        callCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doGetUpdateCallAckDeny("denytrip_status");
            }
        });

        callUpdateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status "5", "2" or "10" opens the ShowCallUpdateInfo dialog. Status "6" asks the
                // driver to confirm the drop. Any other status makes the tap do nothing; for
                // example, "9" hides this button in checkCallStatus anyway.
                if (schedualObjectDataModel.status.equalsIgnoreCase("5") || schedualObjectDataModel.status.equalsIgnoreCase("2") || schedualObjectDataModel.status.equalsIgnoreCase("10")) {
                    new ShowCallUpdateInfo(SchedualDetailActivity.this, SchedualDetailActivity.this).showDialog();

                } else if (schedualObjectDataModel.status.equalsIgnoreCase("6")) {
                    // The builder and the created dialog are both non-cancelable, so back or an
                    // outside tap cannot dismiss it and the driver must choose one of the two
                    // buttons.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(SchedualDetailActivity.this);
                    builder.setMessage("You are going to drop patient at assigned location");
                    builder.setCancelable(false);
                    builder.setPositiveButton("Drop Patient", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends trip status 4; the screen closes only if the server answers
                            // with status "true".
                            doGetUpdateCallStatus();
                            dialog.cancel();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Cancelling also closes the detail screen, not just the dialog.
                            finish();
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.setCancelable(false);
                    alert.show();
                }

            }
        });

        sd_clientAddressTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Navigates to pck_add_withoutroom, a different field from the pck_add text
                    // shown in this view; if no app handles the google.navigation URI,
                    // startActivity throws and the catch only prints the trace.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,

                            Uri.parse("google.navigation:q=" + schedualObjectDataModel.pck_add_withoutroom));

                    startActivity(intent);
                } catch (Exception ex) {

                    ex.printStackTrace();

                }
            }
        });

        sd_dropAddressTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same as the pickup address, but uses drp_add_withoutroom rather than the
                    // displayed drp_add.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,

                            Uri.parse("google.navigation:q=" + schedualObjectDataModel.drp_add_withoutroom));

                    startActivity(intent);
                } catch (Exception ex) {

                    ex.printStackTrace();

                }
            }
        });

        sd_destinationPhoneTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_DIAL only opens the dialer with the number filled in and does not
                    // place the call; any exception is dropped silently.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + schedualObjectDataModel.d_phnum));
                    startActivity(callIntent);
                } catch (Exception ex) {

                }
            }
        });
        sd_clientPhoneTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the only phone handler that checks for null; when trip_tel is null the
                // tap does nothing.
                if (schedualObjectDataModel.trip_tel != null) {
                    try {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + schedualObjectDataModel.trip_tel));
                        startActivity(callIntent);
                    } catch (Exception ex) {

                    }
                }
            }
        });
        sd_pickupPhoneTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + schedualObjectDataModel.pickup_tel));
                    startActivity(callIntent);
                } catch (Exception ex) {
                }

            }
        });
    }

    /**
     * Copies model fields straight into the views. The leg layout is made visible only when ccode
     * is non-empty, and that same ccode value is what fills the loaded-miles view.
     */
    private void updateView() {
        if (!schedualObjectDataModel.ccode.isEmpty()) {
            leg_id_layout.setVisibility(View.VISIBLE);
        }
        sd_appTimeTV.setText(schedualObjectDataModel.org_apptime);
        sd_callIdTV.setText(schedualObjectDataModel.tdid);
        sd_loadedMilesTV.setText(schedualObjectDataModel.ccode);
        sd_tripTypeTV.setText(schedualObjectDataModel.type);
        sd_tripDateTV.setText(schedualObjectDataModel.date);
        sd_clientNameTV.setText(schedualObjectDataModel.trip_user);
        // Exact match only: pck_time "11:59" is shown as "WC", while "11:59 AM" or "11:59 PM" is
        // shown unchanged.
        if (schedualObjectDataModel.pck_time.equalsIgnoreCase("11:59")) {
            sd_pickupTimeTV.setText("WC");
        } else {
            sd_pickupTimeTV.setText(schedualObjectDataModel.pck_time);
        }
        sd_clientLocationTV.setText(schedualObjectDataModel.picklocation);
        sd_clientAddressTV.setText(schedualObjectDataModel.pck_add);
        sd_pickupPhoneTV.setText(schedualObjectDataModel.pickup_tel);
        sd_clientPhoneTV.setText(schedualObjectDataModel.trip_tel);
        pickupInstrTV.setText(schedualObjectDataModel.pickup_instruction);
        // Here the match includes the suffix: drp_time "11:59 PM" is shown as "--", but a bare
        // "11:59" is shown as is.
        if (schedualObjectDataModel.drp_time.equalsIgnoreCase("11:59 PM")) {
            sd_dropTimeTV.setText("--");
        } else {
            sd_dropTimeTV.setText(schedualObjectDataModel.drp_time);
        }

        sd_dropLocationTV.setText(schedualObjectDataModel.droplocation);
        sd_dropAddressTV.setText(schedualObjectDataModel.drp_add);
        sd_destinationPhoneTV.setText(schedualObjectDataModel.d_phnum);
        sd_dropInstrTV.setText(schedualObjectDataModel.destination_instruction);
        sd_weightTV.setText(schedualObjectDataModel.patient_weight);
        sd_vehiclePrefTV.setText(schedualObjectDataModel.v_pref);
        sd_tripremarksTV.setText(schedualObjectDataModel.trip_remarks);

        // Each checkbox is ticked when its model string is non-empty, whatever the value, so "0"
        // still ticks it. Boxes are never unticked here and otherwise keep the layout's default.
        if (!schedualObjectDataModel.stretcher.isEmpty()) {
            sd_stretcherCB.setChecked(true);
        }

        if (!schedualObjectDataModel.dstretcher.isEmpty()) {
            sd_doubleStretcherCB.setChecked(true);
        }
        if (!schedualObjectDataModel.bar_stretcher.isEmpty()) {
            sd_bariatricStretcherCB.setChecked(true);
        }
        if (!schedualObjectDataModel.escort.isEmpty()) {
            sd_escortCB.setChecked(true);
        }
        if (!schedualObjectDataModel.wchair.isEmpty()) {
            sd_wheelChairCB.setChecked(true);
        }
        if (!schedualObjectDataModel.dwchair.isEmpty()) {
            sd_doubleWheelChairCB.setChecked(true);
        }
        if (!schedualObjectDataModel.oxygen.isEmpty()) {
            sd_oxygenCB.setChecked(true);
        }

    }

    /**
     * Runs after updateView and only changes button visibility. The status checks come first, then
     * the clock-in and next-day rules, which can hide buttons again or show acknowledge and deny
     * again.
     */
    private void checkCallStatus() {
        if (schedualObjectDataModel.status.equalsIgnoreCase("9")) {
            callUpdateButton.setVisibility(View.GONE);
        }
        // Statuses 5, 10, 6 and 2 are the ones the update button handles, so acknowledge and deny
        // are hidden for them.
        if (schedualObjectDataModel.status.equalsIgnoreCase("5") || schedualObjectDataModel.status.equalsIgnoreCase("10") || schedualObjectDataModel.status.equalsIgnoreCase("6") || schedualObjectDataModel.status.equalsIgnoreCase("2")) {
            callAcknowledgeButton.setVisibility(View.GONE);
            callCancelButton.setVisibility(View.GONE);
        }

        // A missing preference counts as not clocked in.
        boolean clockedIn = this.getSharedPreferences("com.ellavio.nemt_disptach_hospic", Context.MODE_PRIVATE).getBoolean("UserClockIn", false);

        // Traced cases: next-day, clocked in, status "9" shows only acknowledge and deny.
        // Next-day, clocked in, any other status hides all three. Not clocked in hides all three
        // whatever the status. Clocked in on a same-day trip skips this block and keeps the
        // status-based visibility.
        if (schedualObjectDataModel.nextDayTrip || !clockedIn) {
            // next-day trip or not clocked in: restrict the trip controls
            if (schedualObjectDataModel.nextDayTrip && clockedIn) {
                if (schedualObjectDataModel.status.equalsIgnoreCase("9")) {
                    //only accept and deny
                    callUpdateButton.setVisibility(View.GONE);
                    callAcknowledgeButton.setVisibility(View.VISIBLE);
                    callCancelButton.setVisibility(View.VISIBLE);
                } else {
                    callUpdateButton.setVisibility(View.GONE);
                    callAcknowledgeButton.setVisibility(View.GONE);
                    callCancelButton.setVisibility(View.GONE);
                }
            } else {
                callUpdateButton.setVisibility(View.GONE);
                callAcknowledgeButton.setVisibility(View.GONE);
                callCancelButton.setVisibility(View.GONE);
            }
        }

        // The toast appears only for a same-day trip when not clocked in; a next-day trip hides
        // the buttons without it.
        if ((!clockedIn) && !schedualObjectDataModel.nextDayTrip) {
            Toast.makeText(SchedualDetailActivity.this, "You have to ClockIn First, For update call status.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends action, driverID and tripID both in the URL query and in params. On success the screen
     * closes; on a false status or unreadable reply a toast asks the driver to refresh the list
     * and the screen stays open.
     */
    public void doGetUpdateCallAckDeny(String action) {

        final UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(SchedualDetailActivity.this);
        // With encoding off, the query values are concatenated into the URL exactly as they are
        // stored.
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", action);
        params.put("driverID", userDataSingleton.drv_code);
        params.put("tripID", schedualObjectDataModel.tdid);
        // Logs the full request URL, including the driver code.
        Log.i("URLLLLLLLLL", "https://" + userDataSingleton.domain + "/android/driver_schedule.php?action=" + action + "&driverID=" + userDataSingleton.drv_code + "&tripID=" +
                schedualObjectDataModel.tdid);
        asHclient.get("https://" + userDataSingleton.domain + "/android/driver_schedule.php?action=" + action + "&driverID=" + userDataSingleton.drv_code + "&tripID=" + schedualObjectDataModel.tdid, params, new
                AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        // Shows a new dialog only when the current one is not already visible, so
                        // a second tap while a request runs does not stack dialogs.
                        if (progress != null && !progress.isShowing()) {
                            progress = ProgressDialog.show(SchedualDetailActivity.this, "Updating List", "Please wait...", true, false);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responsebody) {
                        try {
                            // The body is decoded as UTF-8 JSON. If "status" is missing, getString
                            // throws and the catch shows the same message as a false status.
                            String response = new String(responsebody, "UTF-8");
                            Log.d("Webservices", response);
                            JSONObject json = new JSONObject(response);
                            String callUpdateStatusStr = json.getString("status");
                            if (callUpdateStatusStr.equalsIgnoreCase("true")) {
                                CheckCurrentTripstatus = false;
                                Toast.makeText(SchedualDetailActivity.this, "Call status updated.", Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                Toast.makeText(SchedualDetailActivity.this, "Call status not updated.Kindly go back and refresh call schedule list", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(SchedualDetailActivity.this, "Call status not updated.Kindly go back and refresh call schedule list", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responsebody, Throwable error) {
                        // Network or HTTP error path; the activity stays open so the driver can
                        // tap again.
                        Toast.makeText(getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                        error.printStackTrace(System.out);
                    }

                    @Override
                    public void onFinish() {
                        // Runs after both success and failure; it relies on onCreate having
                        // assigned progress, since there is no null check here.
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                    }

                    @Override
                    public void onRetry(int retryNo) {
                        // called when request is retried
                    }

                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                    }
                });
    }

    /**
     * Called only from the drop confirmation, which is shown for status "6"; it reports the trip
     * as status 4 with the current location and local time.
     */
    public void doGetUpdateCallStatus() {
        // If the location lookup throws, the error is ignored and Lati and Longi keep their
        // earlier values; otherwise each double is turned into text, so 40.5 becomes "40.5".
        GET_CURRENT_LOCATION gps = new GET_CURRENT_LOCATION(this);
        try {
            Lati = String.valueOf(gps.getLatitude());
            Longi = String.valueOf(gps.getLongitude());
        } catch (Exception e) {
        }

        // Device-local time in 24-hour form; the space between date and time is why this URL needs
        // the encoding step below.
        String date_timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        final UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(SchedualDetailActivity.this);
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "updateCurrentTrip_Status");
        params.put("driverID", userDataSingleton.drv_code);
        params.put("tripID", schedualObjectDataModel.tdid);
        params.put("lati", Lati);
        params.put("langi", Longi);
        params.put("timestamp", date_timeStr);
        params.put("tripstatus", "4");
        String urlString = "https://" + userDataSingleton.domain + "/android/driver_schedule.php?action=updateCurrentTrip_Status&driverID=" + userDataSingleton.drv_code + "&tripID=" + schedualObjectDataModel.tdid + "&lati=" + Lati + "&langi=" + Longi +
                "&timestamp=" + date_timeStr + "&tripstatus=4";
        // Uri.encode leaves letters, digits, its unreserved characters and the listed extras
        // untouched and percent-encodes the rest. So the timestamp's space becomes %20, while ':',
        // '&', '=', '/' and '?' survive and the URL keeps its structure. Listing '%' also stops
        // existing escapes from being encoded twice.
        String encoded = Uri.encode(urlString, "@#&=*+-_.,:!?()/~'%");
        // The reply is handled exactly as in doGetUpdateCallAckDeny: status "true" clears
        // CheckCurrentTripstatus and closes the screen, anything else leaves it open with a toast.
        asHclient.get(encoded, params, new
                AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        if (progress != null && !progress.isShowing()) {
                            progress = ProgressDialog.show(SchedualDetailActivity.this, "Updating List", "Please wait...", true, false);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responsebody) {
                        try {
                            String response = new String(responsebody, "UTF-8");
                            Log.d("Webservices", response);
                            JSONObject json = new JSONObject(response);
                            String callUpdateStatusStr = json.getString("status");
                            if (callUpdateStatusStr.equalsIgnoreCase("true")) {
                                // Same success handling as acknowledge and deny, so the caller
                                // cannot tell which request cleared the flag.
                                CheckCurrentTripstatus = false;
                                Toast.makeText(SchedualDetailActivity.this, "Call status updated.", Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                Toast.makeText(SchedualDetailActivity.this, "Call status not updated.Kindly go back and refresh call schedule list", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(SchedualDetailActivity.this, "Call status not updated.Kindly go back and refresh call schedule list", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responsebody, Throwable error) {
                        Toast.makeText(getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                        error.printStackTrace(System.out);
                    }

                    @Override
                    public void onFinish() {
                        // Same rule as the other request: progress must already be set by
                        // onCreate, and whichever dialog onStart stored is the one dismissed.
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                    }

                    @Override
                    public void onRetry(int retryNo) {
                        // called when request is retried
                    }

                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                    }
                });
    }

}
