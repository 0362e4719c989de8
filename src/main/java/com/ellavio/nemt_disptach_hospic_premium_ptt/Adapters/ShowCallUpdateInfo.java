/*
 * Runs a dialog for updating the status of the trip held in CallDetailSingleton and sends the
 * result to the server. showDialog inflates call_status_update_alert, initView shows or hides
 * options by the trip's current status, and initActions maps the chosen radio button to a numeric
 * status code in callUpdateStatus. Pressing acknowledge sends a GET request with driver, trip,
 * status, comments, location and timestamp; a true status from the server closes the dialog, opens
 * SignatureActivity when the code is 6 and finishes the host activity. showDialog must run before
 * doGetUpdateCallStatus, which reads the dialog's comment box and alert.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.SchedualDetailActivity;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.SignatureActivity;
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

public class ShowCallUpdateInfo {

    private Context context;
    private Activity activity;

    /**
     * Created in showDialog; cancel and a successful update dismiss it.
     */
    public AlertDialog alert;
    private AlertDialog.Builder alerView;
    private View CallStatusView = null;
    private ProgressDialog progress;

    private AsyncHttpClient asHclient = new AsyncHttpClient();
    String Lati ;
    /**
     * These yes/no flags are set from the check boxes only when the picked status is chosen;
     * otherwise they keep their last value, starting at no, and are still appended to the query
     * string.
     */
    private String paperWorkStr = "no";
    private String personalBelonggingsStr = "no";
    private String mediacationStr = "no";

    private LinearLayout pickedStatusOptionsLinearLayout;
    private RadioGroup callStatusRadioGroup;

    private RadioButton radio_arrived;
    private RadioButton radio_picked;
    private RadioButton radio_notAtHome;
    private RadioButton radio_notGoing;
    private RadioButton radio_tripCancle;

    private EditText commentsBoxET;
    private Button callAcknowledgeButton;
    private Button callCancelButton;

    private CheckBox paperWorkCheckBox;
    private CheckBox personalBelongingsCheckBox;
    private CheckBox medicationCheckBox;

    private CallDetailSingleton callDetailSingleton = CallDetailSingleton.getInstance();
    /**
     * Taken once when this object is built, so the dialog works on the trip held by the singleton
     * at that moment.
     */
    private SchedualObjectDataModel schedualObjectDataModel = callDetailSingleton.getSchedualObjectDataModel();




    /**
     * Starts as 10, the code the arrived button sets; initView and the radio listener overwrite
     * it.
     */
    private int callUpdateStatus = 10;
    public ShowCallUpdateInfo(Context context, Activity activity) {

        this.activity = activity;
        this.context = context;
    }
    String Longi ="";
    public void showDialog() {

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        CallStatusView = mInflater.inflate(R.layout.call_status_update_alert, null);

        // This ProgressDialog is only a non-null placeholder; onStart replaces it with the one it
        // shows.
        progress = new ProgressDialog(activity);

        // The dialog view must exist before initView looks up its children, and initView must run
        // before initActions, which attaches listeners to them.
        initView();
        initActions();

        alerView = new AlertDialog.Builder(activity);
        alerView.setView(CallStatusView);
        alert = alerView.create();
        alert.show();
    }

    private void initView() {

        pickedStatusOptionsLinearLayout = (LinearLayout) CallStatusView.findViewById(R.id.pickedStatusOptionsLinearLayout);

        callStatusRadioGroup = (RadioGroup) CallStatusView.findViewById(R.id.callStatusRadioGroup);

        radio_arrived = (RadioButton) CallStatusView.findViewById(R.id.radio_arrived);
        radio_picked = (RadioButton) CallStatusView.findViewById(R.id.radio_picked);
        radio_notAtHome = (RadioButton) CallStatusView.findViewById(R.id.radio_notAtHome);
        radio_notGoing = (RadioButton) CallStatusView.findViewById(R.id.radio_notGoing);
        radio_tripCancle = (RadioButton) CallStatusView.findViewById(R.id.radio_tripCancle);

        commentsBoxET = (EditText) CallStatusView.findViewById(R.id.commentsBoxET);
        paperWorkCheckBox = (CheckBox) CallStatusView.findViewById(R.id.paperWorkCheckBox);
        personalBelongingsCheckBox = (CheckBox) CallStatusView.findViewById(R.id.personalBelongingsCheckBox);
        medicationCheckBox = (CheckBox) CallStatusView.findViewById(R.id.medicationCheckBox);

        callAcknowledgeButton = (Button) CallStatusView.findViewById(R.id.callAcknowledgeButton);
        callCancelButton = (Button) CallStatusView.findViewById(R.id.callCancelButton);

        // Status 5 offers only arrived; any other status offers picked instead and starts with
        // nothing checked.
        if (schedualObjectDataModel.status.equalsIgnoreCase("5")) {
            radio_arrived.setVisibility(View.VISIBLE);
            radio_picked.setVisibility(View.GONE);
        } else {
            radio_arrived.setVisibility(View.GONE);
            radio_picked.setVisibility(View.VISIBLE);
            callStatusRadioGroup.clearCheck();
        }

        // For status 10 picked is preselected; the listener is not attached yet, so
        // callUpdateStatus is set to 6 here by hand. For any other status the paperwork,
        // belongings and medication options stay hidden until picked is chosen.
        if (schedualObjectDataModel.status.equalsIgnoreCase("10")) {
            radio_arrived.setEnabled(false);
            radio_picked.setChecked(true);
            callUpdateStatus = 6;
        } else {
            pickedStatusOptionsLinearLayout.setVisibility(View.GONE);
        }
    }

    private void initActions() {

        callStatusRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Each button sets its status code: radio_arrived 10, radio_picked 6,
                // radio_notAtHome 7, radio_notGoing 8, radio_tripCancle 3; only radio_picked shows
                // the extra check boxes.
                switch(checkedId){
                    case R.id.radio_arrived:
                        pickedStatusOptionsLinearLayout.setVisibility(View.GONE);
                        callUpdateStatus = 10;
                        break;
                    case R.id.radio_picked:
                        pickedStatusOptionsLinearLayout.setVisibility(View.VISIBLE);
                        callUpdateStatus = 6;
                        break;
                    case R.id.radio_notAtHome:
                        pickedStatusOptionsLinearLayout.setVisibility(View.GONE);
                        callUpdateStatus = 7;
                        break;
                    case R.id.radio_notGoing:
                        pickedStatusOptionsLinearLayout.setVisibility(View.GONE);
                        callUpdateStatus = 8;
                        break;
                    case R.id.radio_tripCancle:
                        pickedStatusOptionsLinearLayout.setVisibility(View.GONE);
                        callUpdateStatus = 3;
                        break;
                }
            }
        });

        callAcknowledgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // -1 means no button in the group is checked, so nothing is sent.
                if (callStatusRadioGroup.getCheckedRadioButtonId() == -1) {
                    Toast.makeText(activity, "Select a status", Toast.LENGTH_LONG).show();
                    return;
                }
                // The check boxes are read only for status 6, the only code whose request params
                // carry them.
                if(callUpdateStatus == 6){
                    if(paperWorkCheckBox.isChecked()){
                        paperWorkStr ="yes";
                    }
                    else{
                        paperWorkStr ="no";
                    }
                    if(personalBelongingsCheckBox.isChecked()){
                        personalBelonggingsStr ="yes";
                    }
                    else{
                        personalBelonggingsStr ="no";
                    }
                    if(medicationCheckBox.isChecked()){
                        mediacationStr ="yes";
                    }
                    else{
                        mediacationStr = "no";
                    }
                }
                doGetUpdateCallStatus();
            }
        });

        callCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });


    }


    public void doGetUpdateCallStatus() {

        // If reading the location throws, the exception is dropped and the previous values are
        // sent: Lati starts null and Longi empty.
        GET_CURRENT_LOCATION lc = new GET_CURRENT_LOCATION(activity);
        try {
            Lati=String.valueOf(lc.getLatitude());
            Longi=String.valueOf(lc.getLongitude());
        } catch (Exception e) {
        }


        // The timestamp is device local time.
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
        String currentDate = sdf.format(new Date());

        UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(activity);

        asHclient.setURLEncodingEnabled(false);

        // The same fields go both into params and into the hand-built query string; the three
        // check-box fields are added to params only for status 6 but always appear in the query.
        RequestParams params = new RequestParams();
        params.put("action","updateCurrentTrip_Status");
        params.put("driverID", userDataSingleton.drv_code);
        params.put("tripID", schedualObjectDataModel.tdid);
        params.put("tripstatus", callUpdateStatus);
        params.put("comments", commentsBoxET.getText().toString());
        params.put("lati", Lati);
        params.put("langi", Longi);
        params.put("timestamp", currentDate);

        if (callUpdateStatus == 6) {
            params.put("paperwork", paperWorkStr);
            params.put("personal_belonging", personalBelonggingsStr);
            params.put("medication", mediacationStr);
        }
        // The comment text is encoded on its own so an & or = inside it cannot split the query.
        String url = "https://"+
                userDataSingleton.domain
                +"/android/driver_schedule.php?action=updateCurrentTrip_Status"
                +"&driverID="+userDataSingleton.drv_code
                +"&tripID=" + schedualObjectDataModel.tdid + "&tripstatus=" + callUpdateStatus
                +"&comments="+Uri.encode(commentsBoxET.getText().toString())
                +"&paperwork="+paperWorkStr+"&lati="+Lati+"&langi="+Longi+"&timestamp="+currentDate
                +"&personal_belonging="+personalBelonggingsStr+"&medication="+mediacationStr;
        // The second pass leaves URL punctuation and % alone, so escapes from the first pass
        // survive, and encodes the rest; the space between date and time in the timestamp becomes
        // %20, while a comment a b, already a%20b, is not encoded twice.
        String encodedURL = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
        // The request runs asynchronously; the handler callbacks below update the UI.
        asHclient.get(encodedURL, params, new AsyncHttpResponseHandler() {

            // The placeholder from showDialog is not showing, so a new indeterminate,
            // non-cancelable dialog replaces it.
            public void onStart() {
                if(progress!=null && !progress.isShowing())
                {
                    progress = ProgressDialog.show(activity, "Updating List", "Please wait...", true, false);
                }

            }
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {

                try {
                    // The body is read as UTF-8 JSON; only a status field equal to true, ignoring
                    // case, counts as success.
                    String stringData = new String(arg2, "UTF-8"); // for UTF-8 encoding
                    Log.d("Webservices",stringData);
                    JSONObject json = new JSONObject(stringData);

                    if (json.getString("status").equalsIgnoreCase("true")) {
                        SchedualDetailActivity.CheckCurrentTripstatus = false;

                        Toast.makeText(activity,"Call status updated.",Toast.LENGTH_LONG).show();
                        alert.dismiss();

                        // A picked trip, code 6, goes on to SignatureActivity with driver, domain
                        // and trip ids; every success then finishes the host activity.
                        if(callUpdateStatus == 6){
                            Intent intent = new Intent(activity, SignatureActivity.class);
                            intent.putExtra("DriverId",userDataSingleton.drv_code);
                            intent.putExtra("DomainUrl",userDataSingleton.domain);
                            intent.putExtra("TripId",schedualObjectDataModel.tdid );
                            activity.startActivity(intent);
                        }
                        activity.finish();


                    } else {
                        Toast.makeText(activity,"Call status not updated.Kindly go back and refresh call schedule list",Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    // A body that is not JSON or has no status lands here and shows the same
                    // message as a false status.
                    e.printStackTrace();
                    Toast.makeText(activity,"Call status not updated.Kindly go back and refresh call schedule list",Toast.LENGTH_LONG).show();
                }
            }
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                // Network or HTTP failures only show a toast; the dialog stays open so acknowledge
                // can be pressed again.
                Toast.makeText(activity.getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                arg3.printStackTrace(System.out);

            }
            // Dismisses the progress dialog shown in onStart after success or failure.
            public void onFinish() {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            public void onRetry(int retryNo) {
            }
            public void onProgress(int bytesWritten, int totalSize) {
            }
        });

    }

}
