/*
 * Drives the driver sign-in screen. It collects the user name, password and server domain, fetches
 * the vehicle and voice-member lists from that domain, and sends the login request once a vehicle
 * is picked. A successful login stores driver data and voice settings in shared preferences, may
 * sign in to the push-to-talk voice client, registers the Firebase messaging token with the
 * server, and opens MainFragmentActivity. The first login tap only loads the lists; the vehicle
 * picker or a later tap performs the real login, steered by the vehicalListUpdated and
 * selectVehical fields. If the session is already marked logged in and GPS is on, onResume skips
 * the form and goes straight to the main screen.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.ellavio.nemt_disptach_hospic_premium_ptt.DataModels.MemberName;
import com.ellavio.nemt_disptach_hospic_premium_ptt.DataModels.VehicleObjectDataModel;
import com.ellavio.nemt_disptach_hospic_premium_ptt.R;
import com.ellavio.nemt_disptach_hospic_premium_ptt.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.RequestParams;
import com.ellavio.nemt_disptach_hospic_premium_ptt.fcm.UserSessionManager;

import io.wellanor.wellanorSdk.WellaNorClient;
import io.wellanor.wellanorSdk.WellaNorConfiguration;
import io.wellanor.wellanorSdk.WellaNorUser;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.interfaces.WellaNorLoginCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * Firebase messaging token, filled asynchronously from onCreate. It can still be null or empty
     * when the login response arrives, so doGetUserLogint fetches it again in that case.
     */
    String FCMToken;
    private CheckBox rememberMeCheckButton;
    private Button loginButton, hybridWebLinkButton, userVehicalET;
    private EditText userNameET, userPasswordET, userDomainET;
    /**
     * Holds stored key/value strings, read with getmsg and written with setmsg. These include the
     * hour format, the pay-summary flag and the voice-layer settings.
     */
    UserSessionManager um;
    /**
     * Preferences file "member", where doGetPTMemberList stores the member list as JSON under
     * "membername".
     */
    SharedPreferences mPrefs;
    /**
     * Member names from the last non-empty member-list response.
     */
    ArrayList<MemberName> membername = new ArrayList<MemberName>();

    /**
     * Becomes true once a vehicle-list response has been parsed. Together with selectVehical it
     * decides whether the login button fetches the lists or logs in.
     */
    private Boolean vehicalListUpdated = false;
    /**
     * Parsed vehicles in server order. Index i matches vehicleStringList[i], and selectVehical
     * indexes into this list.
     */
    private List<VehicleObjectDataModel> vehicleObjectDataModelList = new ArrayList();
    /**
     * Index of the picked vehicle, or -1 when none is picked. It is reset to -1 when the vehicle
     * lookup in doGetUserLogint fails.
     */
    private int selectVehical = -1;
    /**
     * Picker labels built as "vname ( vnumber )". Stays null until updateVehicleList runs.
     */
    private CharSequence[] vehicleStringList;

    /**
     * Form values captured by updateStrings. Every request URL and the remember-me store reuse
     * them.
     */
    private String userNameStr = "", userPasswordStr = "", userDomainStr = "";
    /**
     * Device value sent as the "imei" login parameter. Stays empty if READ_PHONE_STATE is not
     * granted.
     */
    private String phoneIMINum = "";

    /**
     * Client shared by the vehicle-list, member-list and token-registration calls. doGetUserLogint
     * replaces it with a new instance.
     */
    private AsyncHttpClient asHclient = new AsyncHttpClient();
    /**
     * Each request's onStart replaces this with the dialog it just showed, and onFinish dismisses
     * it. The member-list request shows no dialog.
     */
    private ProgressDialog progress;
    /**
     * Value of "hidepaysummary" from the last login response, or empty when the response lacks it.
     */
    String hidepaysummary = "";

    // dialog asking to enable location services
    static AlertDialog alert;
    /**
     * Checked for an enabled GPS provider before any login step.
     */
    LocationManager manager;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST = 100;

    /**
     * Set by a back press and cleared again 2000 ms later.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialized here so the FirebaseInstanceId call below has a default app to work with.
        FirebaseApp.initializeApp(LoginActivity.this);
        // The title feature must be requested before setContentView, which is why this line comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login_screen);

        mPrefs = getSharedPreferences("member", MODE_PRIVATE);
        // Fetches the messaging token in the background. On failure only a toast with the
        // exception is shown, and FCMToken stays null.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (task.isSuccessful()) {
                    FCMToken=task.getResult().getToken();
                } else {
                    Toast.makeText(LoginActivity.this, "" + task.getException(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        um = new UserSessionManager();
        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Runtime permission requests exist only from API 23, and getPermissions is annotated to
        // require that level.
        if (Build.VERSION.SDK_INT >= 23) {
            getPermissions();
        }
        // Views must be bound before initActions attaches listeners to them.
        initView();
        initActions();
        // For a session already marked logged in, signs in to the voice client again when
        // PushToTalk was stored as "1". WellaNorLogin itself skips the login when a voice user is
        // already current.
        if (UserDataSingleton.getInstance(LoginActivity.this).isLoggedIn) {
            if (um.getmsg(this, "PushToTalk").equalsIgnoreCase("1")) {
                WellaNorLogin(um.getmsg(getApplicationContext(), "voice_layer_user"), um.getmsg(getApplicationContext(), "voice_layer_password"));
            }
        }
    }

    @SuppressLint("MissingPermission")
    protected void onResume() {
        super.onResume();
        try {
            // With GPS on and a logged-in session, the form is skipped: the voice login runs as in
            // onCreate, then the main screen opens and this activity finishes.
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (UserDataSingleton.getInstance(LoginActivity.this).isLoggedIn) {
                    if (um.getmsg(this, "PushToTalk").equalsIgnoreCase("1")) {
                        WellaNorLogin(um.getmsg(getApplicationContext(), "voice_layer_user"), um.getmsg(getApplicationContext(), "voice_layer_password"));
                    }
                    // open main screen
                    startActivity(new Intent(LoginActivity.this, MainFragmentActivity.class));
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /* device identifier sent with the login request */
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            // Without READ_PHONE_STATE the device value keeps its old content, and only the
            // remembered form values are restored.
            if (ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                updateTextFeildsRememberMe();
                return;
            }
            // From API 26 a new random UUID is used, so the value sent as "imei" changes on every
            // resume. Older versions use the telephony device id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                phoneIMINum = UUID.randomUUID().toString();
            } else {
                phoneIMINum = telephonyManager.getDeviceId().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Refills the form only when remember-me was stored as true; otherwise the typed text is
        // left as it is.
        updateTextFeildsRememberMe();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds the form views and creates an initial progress dialog. This keeps progress non-null
     * before any request's onStart replaces it.
     */
    private void initView() {

        progress = new ProgressDialog(LoginActivity.this);
        userNameET = (EditText) findViewById(R.id.userNameET);
        userPasswordET = (EditText) findViewById(R.id.userPasswordET);
        userDomainET = (EditText) findViewById(R.id.userDomainET);
        rememberMeCheckButton = (CheckBox) findViewById(R.id.rememberMeCheckButton);
        loginButton = (Button) findViewById(R.id.loginButton);
        hybridWebLinkButton = (Button) findViewById(R.id.hybridWebLinkButton);
        userVehicalET = (Button) findViewById(R.id.userVehicalET);
    }

    /**
     * Wires the two-stage login through the login button and the vehicle picker.
     */
    private void initActions() {

        // loginButton On Click Listener
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // GPS is required first. Without it only the settings prompt appears and nothing
                // is sent.
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    showAlertDialog();
                } else if (vehicalListUpdated || selectVehical != -1) {
                    if (selectVehical != -1) {
                        updateStrings();
                        rememberMeAction();
                        doGetUserLogint();
                    } else {
                        Toast.makeText(LoginActivity.this, "Select a Vehicle First !",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // First tap, with no list loaded and no vehicle picked: stores the form, then
                    // loads vehicles and members. The two requests run at the same time, and the
                    // user must still pick a vehicle.
                    updateStrings();
                    rememberMeAction();
                    doGetVehicalList();
                    doGetPTMemberList();
                }
            }
        });

        // Shows the vehicle labels. Picking item i stores i as selectVehical and logs in right
        // away.
        userVehicalET.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle("Pick a Vehicle");
                builder.setItems(vehicleStringList, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        userVehicalET.setText(vehicleStringList[item]);
                        selectVehical = item;
                        // Any exception thrown while starting the login is caught and ignored
                        // here, and the picker dialog simply closes.
                        try {
                            updateStrings();
                            rememberMeAction();
                            doGetUserLogint();
                        } catch (Exception e) {
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    private void hideKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Copies the form into the string fields, so it must run before rememberMeAction and before
     * any request. The domain also loses every space, e.g. " ab c " becomes "abc".
     */
    private void updateStrings() {
        userNameStr = userNameET.getText().toString().trim();
        userPasswordStr = userPasswordET.getText().toString().trim();
        userDomainStr = userDomainET.getText().toString().trim()
                .replaceAll(" ", "").trim();
    }

    /**
     * Writes synchronously with commit. When the box is unchecked, the flag is set false and the
     * stored name, password and domain are blanked, so nothing is restored on the next resume.
     */
    private void rememberMeAction() {
        SharedPreferences sharedPref = getSharedPreferences(
                "com.ellavio.nemt_disptach_hospic", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (rememberMeCheckButton.isChecked()) {
            editor.putBoolean("rememberMeAction", true);
            editor.putString("userNameStr", userNameStr);
            editor.putString("userPasswordStr", userPasswordStr);
            editor.putString("userDomainStr", userDomainStr);
            editor.commit();
        } else {
            editor.putBoolean("rememberMeAction", false);
            editor.putString("userNameStr", "");
            editor.putString("userPasswordStr", "");
            editor.putString("userDomainStr", "");
            editor.commit();
        }

    }

    /**
     * Reverse of rememberMeAction. Loads the stored values into both the string fields and the
     * inputs, and ticks the box.
     */
    private void updateTextFeildsRememberMe() {

        SharedPreferences sharedPref = getSharedPreferences("com.ellavio.nemt_disptach_hospic", MODE_PRIVATE);
        Boolean rememberStatus = sharedPref.getBoolean("rememberMeAction", false);
        if (rememberStatus) {
            userNameStr = sharedPref.getString("userNameStr", "");
            userPasswordStr = sharedPref.getString("userPasswordStr", "");
            userDomainStr = sharedPref.getString("userDomainStr", "");
            userNameET.setText(userNameStr);
            userPasswordET.setText(userPasswordStr);
            userDomainET.setText(userDomainStr);
            rememberMeCheckButton.setChecked(true);
        }

    }

    /**
     * Handles a successful login response. Expects "userdata" to be a non-empty array and uses
     * only its first object.
     */
    private void updateUserLogin(JSONObject jObject) {
        try {
            JSONArray subArray = jObject.getJSONArray("userdata");
            JSONObject arrayObject = subArray.getJSONObject(0);
            if (arrayObject.has("hidepaysummary")) {
                hidepaysummary = arrayObject.getString("hidepaysummary");
            } else {
                hidepaysummary = "";
            }
            // Defaults to "24" when the response has no "hourformat".
            String hourformat = "24";
            if (arrayObject.has("hourformat")) {
                hourformat = (arrayObject.getString("hourformat"));
            }

            um.setmsg(getApplicationContext(), "hourformat", hourformat);
            um.setmsg(getApplicationContext(), "hidepaysummary", hidepaysummary);
            // "drv_code", "fname" and "lname" are required. If one is missing, getString throws
            // JSONException, caught below: nothing after it is stored and the main screen does not
            // open.
            String driverCode = arrayObject.getString("drv_code").trim();
            String FName = arrayObject.getString("fname").trim();
            String LName = arrayObject.getString("lname").trim();
            // Driver identity goes to its own preferences file, separate from the remember-me
            // file, with the domain taken from the form.
            SharedPreferences sharedPref = getSharedPreferences(
                    "com.ellavio.nemt_disptach_hospic.user", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("QST_DRIVER_CODE", driverCode);
            editor.putString("QST_DRIVER_F_NAME", FName);
            editor.putString("QST_DRIVER_L_NAME", LName);
            editor.putString("QST_DRIVER_DOMAIN", userDomainStr);
            editor.putBoolean("QST_DRIVER_LOGGEDIN_STATUS", true);
            editor.commit(); // commit changes

            // The block runs only when both the voice user and password are present, yet it reads
            // six keys. If any of the other four is missing, getString throws and the catch below
            // skips opening the main screen.
            if (arrayObject.has("voice_layer_user") && arrayObject.has("voice_layer_password")) {
                String voice_layer_key = arrayObject.getString("voice_layer_key");
                String chanel_name = arrayObject.getString("chanel_name");
                String PushToTalk = arrayObject.getString("PushToTalk");
                String voice_layer_udid = arrayObject.getString("voice_layer_udid");
                String voice_layer_user = arrayObject.getString("voice_layer_user");
                String voice_layer_password = arrayObject.getString("voice_layer_password");
                // Stored before WellaNorLogin is called, because that method reads
                // voice_layer_udid and voice_layer_key back from storage rather than taking them
                // as arguments.
                um.setmsg(getApplicationContext(), "voice_layer_user", voice_layer_user);
                um.setmsg(getApplicationContext(), "voice_layer_password", voice_layer_password);
                um.setmsg(getApplicationContext(), "PushToTalk", PushToTalk);
                um.setmsg(getApplicationContext(), "chanel_name", chanel_name);
                um.setmsg(getApplicationContext(), "voice_layer_udid", voice_layer_udid);
                um.setmsg(getApplicationContext(), "voice_layer_key", voice_layer_key);
                if (PushToTalk.equalsIgnoreCase("1")) {
                    WellaNorLogin(voice_layer_user, voice_layer_password);
                }
            }
            // open main screen
            startActivity(new Intent(LoginActivity.this,
                    MainFragmentActivity.class));
            // finish only schedules the close. The caller in doGetUserLogint keeps running and
            // still saves the response and registers the token.
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the login request with the form credentials, the device values and the picked vehicle.
     * When "status" is "true", it completes the login through updateUserLogin and token
     * registration.
     */
    public void doGetUserLogint() {
        // ANDROID_ID, sent as "udid" here and also used for token registration.
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // A fresh client is created for each login, with URL encoding switched off.
        asHclient = new AsyncHttpClient();
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "login");
        params.put("username", userNameStr);
        params.put("password", userPasswordStr);
        params.put("imei", phoneIMINum);
        params.put("udid", android_id);
        try {
            // Example: with selectVehical -1, get(-1) throws. The catch resets the list flag and
            // the selection so the next login tap fetches vehicles again, and the request is still
            // sent without vehicle parameters.
            VehicleObjectDataModel vObj = vehicleObjectDataModelList
                    .get(selectVehical);
            params.put("vnumber", vObj.vnumber.trim());
            params.put("vname", vObj.vname.trim());
            params.put("id", vObj.id.trim());
        } catch (Exception e1) {
            e1.printStackTrace();
            vehicalListUpdated = false;
            selectVehical = -1;
        }
        // Spaces are stripped again here. The same domain is the host of every other request too.
        String httpsLink = "https://" + userDomainStr.replaceAll(" ", "") + "/android/driver_login.php";

        asHclient.get(httpsLink, params, new AsyncHttpResponseHandler() {
            // When the response returned by REST has Http
            // response code '200'
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                try {
                    // The body is decoded as UTF-8. A response without a "status" key throws and
                    // ends up in the toast below.
                    String responseString = new String(responseBody, "UTF-8");
                    JSONObject jObject = new JSONObject(responseString);
                    String status = jObject.getString("status");
                    // Compared case-insensitively, so "TRUE" also counts. Any other value is
                    // reported as invalid credentials.
                    if (status.equalsIgnoreCase("true")) {
                        updateUserLogin(jObject);
                        // The raw response is saved after updateUserLogin, under "UserLoginData"
                        // in the remember-me preferences file.
                        SharedPreferences sharedPreferences = getSharedPreferences("com.ellavio.nemt_disptach_hospic", MODE_PRIVATE);
                        SharedPreferences.Editor loign_data = sharedPreferences.edit();
                        loign_data.putString("UserLoginData", responseString);
                        loign_data.commit();
                        // If the token from onCreate has not arrived, it is requested again and
                        // registered once ready. Otherwise the cached token is registered straight
                        // away.
                        if (FCMToken == null || FCMToken.isEmpty()) {
                            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                @Override
                                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                    if (task.isSuccessful()) {
                                        FCMToken = task.getResult().getToken();
                                        sendRegistrationIdToBackend1(FCMToken);
                                    } else {
                                        Toast.makeText(LoginActivity.this, "" + task.getException(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                        } else {
                            Log.d("FMAINFRAGMENT", "" + FCMToken);
                            sendRegistrationIdToBackend1(FCMToken);
                        }
                    } else {
                        Toast.makeText(LoginActivity.this,
                                "Invalid User ID/PASSWORD", Toast.LENGTH_LONG)
                                .show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), " " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            // When the response returned by REST has Http
            // response code other than '200' such as '404',
            // '500' or '403' etc
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {

                // Cancels the dialog shown in onStart and shows the error message.
                progress.cancel();
                Toast.makeText(getApplicationContext(), " " + error.getMessage(), Toast.LENGTH_LONG).show();
                error.printStackTrace(System.out);

            }

            // Called when request starts
            @Override
            public void onStart() {
                // Initialize Progress Dialog properties
                progress = ProgressDialog
                        .show(LoginActivity.this,
                                "Requesting for login",
                                "Please wait...",
                                true, true);
            }

            // Called when request is retried
            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFinish() {

                // Dismisses only if the dialog is still shown, since onFailure may already have
                // cancelled it.
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }
        });
    }


    /**
     * Rebuilds the vehicle list from the "data" array. Each entry is converted with Gson into
     * VehicleObjectDataModel and given a picker label.
     */
    private void updateVehicleList(JSONObject jObject) {
        Gson gson = new Gson();
        JSONObject jobject1 = null;
        try {
            JSONArray jsonArray = null;
            jsonArray = jObject.getJSONArray("data");
            // The array is sized to the response, so labels and models keep the same indices. An
            // empty array still sets vehicalListUpdated, which leaves an empty picker and the
            // "Select a Vehicle First" toast on login.
            vehicleStringList = new CharSequence[jsonArray.length()];
            vehicleObjectDataModelList.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                jobject1 = jsonArray.getJSONObject(i);
                VehicleObjectDataModel vObj = gson.fromJson(jobject1.toString(), VehicleObjectDataModel.class);
                vehicleObjectDataModelList.add(vObj);
                vehicleStringList[i] = vObj.vname + " ( " + vObj.vnumber + " )";
            }
            // Reached only when every entry parsed. If an exception stops the loop partway, the
            // model list stays partly filled and the flag keeps its old value.
            userVehicalET.setVisibility(View.VISIBLE);
            vehicalListUpdated = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks the domain for its vehicles. "action" is sent both in the query string and as a
     * parameter.
     */
    public void doGetVehicalList() {

        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "getvehicles");

        String httpsLink = "https://" + userDomainStr + "/android/driver_login.php?action=getvehicles";
        asHclient.get(httpsLink, params, new AsyncHttpResponseHandler() {
            // When the response returned by REST has Http
            // response code '200'
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                try {
                    String responseString = new String(responseBody, "UTF-8");
                    Log.d("Webservices", responseString);
                    JSONObject jObject = new JSONObject(responseString);
                    String status = jObject.getString("status");
                    // Only a "status" of "true" updates the list. Otherwise the user is told no
                    // list is available, and the login button keeps fetching lists.
                    if (status.equalsIgnoreCase("true")) {
                        updateVehicleList(jObject);
                    } else {
                        Toast.makeText(LoginActivity.this,
                                "Vehicle List Not Available", Toast.LENGTH_LONG)
                                .show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // When the response returned by REST has Http
            // response code other than '200' such as '404',
            // '500' or '403' etc
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {

                // A network or HTTP failure is reported as a connection or domain problem.
                progress.cancel();
                Toast.makeText(getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                error.printStackTrace(System.out);

            }

            // Called when request starts
            @Override
            public void onStart() {
                // Initialize Progress Dialog properties
                progress = ProgressDialog
                        .show(LoginActivity.this,
                                "Checking Vehicle List",
                                "Please wait...",
                                true, true);
            }

            // Called when request is retried
            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFinish() {

                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }
        });
    }

    /**
     * Double press to exit. A press within 2000 ms of the previous one launches the home screen
     * and finishes this activity; every press sets the flag again and posts a reset.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        // running Handler will reset the doubleBackToExitPressedOnce variable to false, as soon as 2 seconds are passed after the last button click.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Non-cancelable prompt that either opens the location source settings or just closes. It is
     * kept in the static alert so the button handlers can dismiss it.
     */
    public void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You need to activate location service to use this feature. Please turn on network or GPS mode in location settings")
                .setTitle("Enable GPS")
                .setCancelable(false)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        alert.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alert.dismiss();
                    }
                });
        alert = builder.create();
        alert.show();
    }

    /**
     * Checks each listed permission and requests all missing ones in a single call. Nothing is
     * requested when all are granted.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void getPermissions() {
        int modifyAudioSettings = checkCallingOrSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        int recordAudio = checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO);
        int foregroundAudio = checkCallingOrSelfPermission(Manifest.permission.FOREGROUND_SERVICE);
        int location = checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int coarse_Loaction = checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        int state = checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
        int permission_internet = checkCallingOrSelfPermission(Manifest.permission.INTERNET);
        int access_wifi_state = checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE);
        int change_wifi_state = checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE);
        int write_external = checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int camera = checkCallingOrSelfPermission(Manifest.permission.CAMERA);
        int change_network_state = checkCallingOrSelfPermission(Manifest.permission.CHANGE_NETWORK_STATE);
        int account = checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS);
        int phone_state = checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
        int recieve = checkCallingOrSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        int read_external = checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Only permissions not yet granted are added, so the system dialog asks about those alone.
        List<String> permissions = new ArrayList<>();
        if (modifyAudioSettings != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        if (recordAudio != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.RECORD_AUDIO);
        if (foregroundAudio != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.FOREGROUND_SERVICE);
        if (location != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (phone_state != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        if (coarse_Loaction != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (state != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        if (permission_internet != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.INTERNET);
        if (access_wifi_state != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        if (change_wifi_state != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
        if (write_external != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (recieve != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        if (read_external != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (camera != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.CAMERA);
        if (change_network_state != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.CHANGE_NETWORK_STATE);
        if (account != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.GET_ACCOUNTS);
        if (!permissions.isEmpty()) {
            requestPermissions(permissions.toArray(new String[permissions.size()]), PERMISSIONS_REQUEST);
        }
    }


    /**
     * Results for this activity's request are only logged per permission, and nothing here reacts
     * to a denial. Other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST) {
            for (int index = 0; index < permissions.length; index++) {
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Permissions", "Permission Granted: " + permissions[index]);
                } else if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                    Log.d("Permissions", "Permission Denied: " + permissions[index]);
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Registers the messaging token with the server for this device, passing reg_id and udid in
     * the query string. The response is only logged.
     */
    public void sendRegistrationIdToBackend1(String regid) {
        final String regId = regid;
        String android_id = Settings.Secure.getString(getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        UserDataSingleton.getInstance(LoginActivity.this);
        // The token and device id are concatenated into the URL as they are, and the shared client
        // has URL encoding switched off.
        final String httpsLink = "https://" + userDomainStr
                + "/android/userRegistration.php?action=add_reg_id"
                + "&reg_id=" + regId + "&udid=" + android_id;
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        asHclient.get(httpsLink, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {

                try {
                    Log.d("FCMMAINFRAGMENT", "" + regId);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRetry(int retryNo) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace(System.out);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Signs in to the push-to-talk voice client with the given credentials. The configuration uses
     * the stored udid and key plus the fixed project id.
     */
    public void WellaNorLogin(String Username, String password) {
        String project_id = "PPTHITS";
        String udid = um.getmsg(getApplicationContext(), "voice_layer_udid");
        String key = um.getmsg(getApplicationContext(), "voice_layer_key");
        WellaNorConfiguration wellaNorConfiguration = new WellaNorConfiguration(project_id, udid, key);
        wellaNorConfiguration.isAudioPreStreamEnabled = true;
        // An initialization error is only logged, and the login below still runs.
        try {
            WellaNorClient.Initialize(this, wellaNorConfiguration);
        } catch (Exception ex) {
            Log.i("sdbbcxcxx", ex.getMessage());
        }
        // Skips the login when the client already has a current user, so repeated calls from
        // onCreate, onResume and updateUserLogin do not log in again.
        if (WellaNorClient.getInstance().getCurrentUser() == null) {
            WellaNorClient.getInstance().login(Username, password, new WellaNorLoginCallback() {
                @Override
                public void onLoginComplete(WellaNorUser user, String s, WellaNorException e) {
                    // An error shows a toast; success only logs the user name.
                    if (e != null) {
                        Toast.makeText(LoginActivity.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        Log.i("sdsfdfdfd", e.getMessage());
                    } else {
                        Log.i("sdsfdfdfd", user.name);
                    }
                }

            });
        }
    }

    /**
     * Fetches the voice member names from the domain and caches them as JSON in the "member"
     * preferences file.
     */
    public void doGetPTMemberList() {

        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "getusernames");
        String httpsLink = "https://" + userDomainStr + "/android/driver_login.php?action=getusernames";
        asHclient.get(httpsLink, params, new AsyncHttpResponseHandler() {
            // When the response returned by REST has Http
            // response code '200'
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                try {

                    String responseString = new String(responseBody, "UTF-8");
                    Log.d("Webservices", responseString);
                    JSONObject jObject = new JSONObject(responseString);
                    String status = jObject.getString("status");
                    if (status.equalsIgnoreCase("true")) {
                        JSONArray jsonArray = jObject.getJSONArray("data");
                        // An empty array keeps the previously stored list. Otherwise the in-memory
                        // list is replaced and written with commit.
                        if (jsonArray.length() > 0) {
                            membername.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // Both "real_name" and "voice_name" are required. A missing one
                                // throws, and the whole response is dropped without storing
                                // anything.
                                String real_name = jsonObject.getString("real_name");
                                String voice_name = jsonObject.getString("voice_name");
                                membername.add(new MemberName(real_name, voice_name));
                            }
                            SharedPreferences.Editor prefsEditor = mPrefs.edit();
                            Gson gson = new Gson();
                            String json = gson.toJson(membername);
                            prefsEditor.putString("membername", json);
                            prefsEditor.commit();

                        }
                    } else {
                        Toast.makeText(LoginActivity.this,
                                "Member List Not Available", Toast.LENGTH_LONG)
                                .show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            // When the response returned by REST has Http
            // response code other than '200' such as '404',
            // '500' or '403' etc
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                // No progress dialog belongs to this request, so a failure only shows the message.
                Toast.makeText(getApplicationContext(), " " + error.getMessage(), Toast.LENGTH_LONG).show();
                error.printStackTrace(System.out);

            }

            // Called when request starts
            @Override
            public void onStart() {


            }

            // Called when request is retried
            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }
        });
    }

}
