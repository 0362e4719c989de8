/*
 * Hosts the driver's main screen. It is a five-page ViewPager of home, schedule, pay-summary,
 * receipt and next-schedule fragments, switched by a row of image buttons, plus a logout button.
 * On creation it reads the stored "hidepaysummary" flag, builds the buttons and pages, holds a
 * partial wake lock, and starts TestServices with a "Start" action next to a periodic
 * SchedulerJjob job. Logout asks the server first, and only a "true" status undoes all of that
 * (session flag, push-to-talk login, wake lock, jobs and service) before opening LoginActivity.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.Activities;

import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ellavio.nemt_disptach_hospic_premium_ptt.Adapters.InitPagerAdapter;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Fragments.HomeScreenFragment;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Fragments.NextScheduleScreenFragment;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Fragments.PaySummaryScreenFragment;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Fragments.RecieptScreenFragment;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Fragments.ScheduleScreenFragment;
import com.ellavio.nemt_disptach_hospic_premium_ptt.R;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Services.SchedulerJjob;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Services.TestServices;
import com.ellavio.nemt_disptach_hospic_premium_ptt.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.RequestParams;
import com.ellavio.nemt_disptach_hospic_premium_ptt.fcm.UserSessionManager;

import io.wellanor.wellanorSdk.WellaNorClient;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.interfaces.WellaNorLogoutCallback;

import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONObject;

public class MainFragmentActivity extends FragmentActivity {

    private ViewPager pager;
    private PagerAdapter mPagerAdapter;
    List fragmentsList;
    private ImageButton homeScreenIB, schedualScreenIB, nextSchedualScreenIB, payDetaliesScreenIB, recipetScreenIB, logoutIB;
    /**
     * Static, so every instance shares one client; doGetLogOut turns its URL encoding off before
     * each request.
     */
    private static AsyncHttpClient asHclient = new AsyncHttpClient();
    /**
     * Static, and replaced in the logout onStart by the dialog actually shown; onFinish dismisses
     * whichever dialog it holds at that point.
     */
    private static ProgressDialog progress;
    Context context;
    private HomeScreenFragment homeScreenFragment;
    private ScheduleScreenFragment scheduleScreenFragment;
    private PaySummaryScreenFragment paySummaryScreenFragment;
    private RecieptScreenFragment recieptScreenFragment;
    private NextScheduleScreenFragment nextScheduleScreenFragment;
    /**
     * Acquired in onCreate with no timeout, so the CPU stays awake until onDestroy or a successful
     * logout releases it.
     */
    PowerManager.WakeLock wakeLock;

    UserSessionManager userSessionManager;
    /**
     * Unique job ID for the scheduled job.
     */
    private int mJobId = 1;

    /**
     * Holds the stored "hidepaysummary" value; "1" in any case hides the pay-summary button.
     */
    String hidepaysummary="";
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main_fragment);
        userSessionManager = new UserSessionManager();
        context = this;
        // Read before the two init calls, since both of them test this value.
        hidepaysummary = userSessionManager.getmsg(this,"hidepaysummary");

        initButtonActions();
        initFragments();

        // Created here so the null check in the logout onStart passes and a dialog gets shown on
        // the first logout.
        progress = new ProgressDialog(this);
        UserDataSingleton.getInstance(MainFragmentActivity.this).updateObjectOnLogin();

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        wakeLock.acquire();


        Intent intent = new Intent(MainFragmentActivity.this, TestServices.class);
        intent.setAction("Start");
        // On Android 8 and later the service starts in the foreground, and a plain start is the
        // fallback if that throws; below 8 the order is reversed. SetJobSchduler sits inside each
        // try and again in its catch, so when the start throws, scheduling runs twice; the same
        // job id replaces the earlier job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try{
                SetJobSchduler();
                ContextCompat.startForegroundService(MainFragmentActivity.this,intent);
            }catch (Exception e){
                SetJobSchduler();
                startService(intent);
            }
        }else {
            try{
                SetJobSchduler();
                startService(intent);
            }catch (Exception e){
                SetJobSchduler();
                ContextCompat.startForegroundService(MainFragmentActivity.this,intent);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 belongs to the receipt page; results with other codes get only the
        // default handling.
        if (requestCode == 0) {
            recieptScreenFragment.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The isHeld check skips the release when a successful logout has already released the
        // lock.
        if (wakeLock!=null && wakeLock.isHeld()){
            wakeLock.release();
        }
    }
    /**
     * Creates the five page fragments and binds them to the pager. The order in which they are
     * added fixes the index each button jumps to: 0 home, 1 schedule, 2 pay summary, 3 receipt, 4
     * next schedule.
     */
    private void initFragments() {
        homeScreenFragment =  (HomeScreenFragment) Fragment.instantiate(this, HomeScreenFragment.class.getName());
        scheduleScreenFragment = (ScheduleScreenFragment) Fragment.instantiate(this, ScheduleScreenFragment.class.getName());
        nextScheduleScreenFragment = (NextScheduleScreenFragment) Fragment.instantiate(this, NextScheduleScreenFragment.class.getName());
        paySummaryScreenFragment = (PaySummaryScreenFragment) Fragment.instantiate(this, PaySummaryScreenFragment.class.getName());
        recieptScreenFragment = (RecieptScreenFragment) Fragment.instantiate(this, RecieptScreenFragment.class.getName());
        fragmentsList = new Vector();
        // Both branches add the same five pages in the same order, so this flag changes nothing
        // here; only the button visibility in initButtonActions depends on it.
        if(hidepaysummary.equalsIgnoreCase("1")){
            fragmentsList.add(homeScreenFragment);
            fragmentsList.add(scheduleScreenFragment);
            fragmentsList.add(paySummaryScreenFragment);
            fragmentsList.add(recieptScreenFragment);
            fragmentsList.add(nextScheduleScreenFragment);


            mPagerAdapter = new InitPagerAdapter(super.getSupportFragmentManager(), fragmentsList);
            pager = (ViewPager) super.findViewById(R.id.viewpager);
            pager.setAdapter(mPagerAdapter);
            // A limit of 6 is more than the four neighbours a five-page pager can have, so every
            // page stays created once it is built and keeps its state when the user swipes away.
            pager.setOffscreenPageLimit(6);

        }else {
            fragmentsList.add(homeScreenFragment);
            fragmentsList.add(scheduleScreenFragment);
            fragmentsList.add(paySummaryScreenFragment);
            fragmentsList.add(recieptScreenFragment);
            fragmentsList.add(nextScheduleScreenFragment);


            mPagerAdapter = new InitPagerAdapter(super.getSupportFragmentManager(), fragmentsList);
            pager = (ViewPager) super.findViewById(R.id.viewpager);
            pager.setAdapter(mPagerAdapter);
            pager.setOffscreenPageLimit(6);

        }


    }

    /**
     * Looks up the six buttons and wires each one to a pager index or to logout. The listeners
     * read pager only when clicked, so it may still be null here; initFragments sets it right
     * after this call.
     */
    private void initButtonActions() {
        homeScreenIB = (ImageButton)findViewById(R.id.homeScreenIB);
        schedualScreenIB = (ImageButton)findViewById(R.id.schedualScreenIB);
        nextSchedualScreenIB = (ImageButton)findViewById(R.id.nextSchedualScreenIB);
        payDetaliesScreenIB = (ImageButton)findViewById(R.id.payDetaliesScreenIB);
        recipetScreenIB = (ImageButton)findViewById(R.id.recipetScreenIB);
        logoutIB = (ImageButton)findViewById(R.id.logoutIB);


        // With "1" the pay-summary button is removed from the layout, but its page is still in the
        // pager and reachable by swiping.
        if(hidepaysummary.equalsIgnoreCase("1")){
            payDetaliesScreenIB.setVisibility(View.GONE);
        }else {
            payDetaliesScreenIB.setVisibility(View.VISIBLE);
        }
        homeScreenIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(0, true);
            }
        });

        schedualScreenIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(1, true);
            }
        });
        nextSchedualScreenIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 4 is the next-schedule page, because initFragments adds it last.
                pager.setCurrentItem(4, true);
            }
        });

        payDetaliesScreenIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(2, true);
            }
        });

        recipetScreenIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(3, true);
            }
        });


        logoutIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                doGetLogOut();

            }
        });


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back moves the whole task to the background instead of finishing, so the pages, wake
        // lock and service keep running; other keys get the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            moveTaskToBack(true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * The server must answer with JSON that has a "status" field. Only "true" (any case) clears
     * the session locally. Any other value shows "Retry..." and keeps the driver logged in, and so
     * does an answer that can't be read.
     */
    public void doGetLogOut()
    {
        UserDataSingleton userDataSingleton  = UserDataSingleton.getInstance(MainFragmentActivity.this);
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action","logout");
        params.put("driverID",userDataSingleton.drv_code );

        // The action and driver id go both into the query string and into params; with encoding
        // off, the domain and driver code are placed into the URL as they stand.
        asHclient.get("https://"+userDataSingleton.domain+"/android/driver_login.php?action=logout&driverID="+userDataSingleton.drv_code,params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                if (progress!=null && !(progress.isShowing())){
                    // Swaps the static dialog for a shown, non-cancelable one so that onFinish
                    // dismisses the right dialog; if one is already showing, no second dialog
                    // opens.
                    progress = ProgressDialog.show(MainFragmentActivity.this, "Logout", "Please wait...", true,false);
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    // The body is decoded as UTF-8 and must parse as a JSON object with a "status"
                    // field; a parse error or a missing field throws into the catch below, which
                    // shows "Retry...".
                    String response = new String(responseBody,"UTF-8");
                    Log.d("WebservicesLogOUT", response);

                    JSONObject jobj = new JSONObject(response);

                    String status = jobj.getString("status");
                    if (status.equalsIgnoreCase("true"))
                    {


                        // Marks the driver as logged out in stored preferences; commit writes
                        // synchronously, before the screen changes.
                        SharedPreferences user_status = MainFragmentActivity.this.getSharedPreferences("com.ellavio.nemt_disptach_hospic.user", MainFragmentActivity.this.MODE_PRIVATE);
                        SharedPreferences.Editor spEditor = user_status.edit();
                        spEditor.putBoolean("QST_DRIVER_LOGGEDIN_STATUS", false);
                        spEditor.commit();

                        UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(MainFragmentActivity.this);
                        userDataSingleton.isLoggedIn = false;

                        // Push-to-talk logout runs only when the stored "PushToTalk" flag is "1".
                        // Its result arrives later in the callback and is only logged, and
                        // clearCurrentUser runs right away without waiting for it.
                        if (userSessionManager.getmsg(MainFragmentActivity.this, "PushToTalk").equalsIgnoreCase("1")) {
                            try {
                                WellaNorClient.getInstance().logout(new WellaNorLogoutCallback() {
                                    @Override
                                    public void onLogoutComplete(WellaNorException error) {
                                        if (error != null) {

                                            Log.i("EXXXXXXXXx",""+ error.getMessage().toString());
                                            error.printStackTrace();
                                        }else {
                                            Log.i("EXXXXXXXXx","Null");
                                        }

                                    }
                                });
                                WellaNorClient.getInstance().clearCurrentUser();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.i("EXXXXXXXXx",""+e.getMessage().toString());
                            }

                        }


                        // Released without an isHeld check; onDestroy then skips its own release
                        // because the lock is no longer held.
                        if(wakeLock!=null){
                            wakeLock.release();
                        }


                        // Cancels every scheduled job of the app, not only mJobId. On Android 8
                        // and later the service receives a "Stop" action through a foreground
                        // start; on earlier versions it is stopped directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                            jobScheduler.cancelAll();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Intent intent = new Intent(MainFragmentActivity.this, TestServices.class);
                                intent.setAction("Stop");
                                ContextCompat.startForegroundService(MainFragmentActivity.this,intent);
                            } else {
                                context.stopService(new Intent(context, TestServices.class));
                            }
                        }else {
                            Intent intent = new Intent(context, TestServices.class);
                            intent.setAction("Stop");
                            context.stopService(intent);
                        }



                        // The login screen opens first, then this activity finishes, so Back can't
                        // return to the main screen.
                        Intent intentLogin = new Intent(MainFragmentActivity.this, LoginActivity.class);
                        startActivity(intentLogin);
                        MainFragmentActivity.this.finish();
                    }

                    else
                    {
                        Toast.makeText(MainFragmentActivity.this, "Retry...", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainFragmentActivity.this, "Retry...", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                // A transport or HTTP failure only shows the exception message in a toast, and the
                // driver stays logged in.
                Toast.makeText(getApplicationContext(), " " + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace(System.out);

            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {

            }

            @Override
            public void onFinish() {
                // Dismisses whichever dialog progress holds now, which is the one onStart showed.
                if (progress.isShowing())
                {
                    progress.dismiss();
                }
            }
        });

    }

    /**
     * Schedules SchedulerJjob every 900000 ms (15 minutes) under id mJobId. Scheduling again with
     * the same id replaces the pending job, so repeated calls from onCreate still leave a single
     * job.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void SetJobSchduler(){
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName componentName = new ComponentName(this, SchedulerJjob.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobInfo info = new JobInfo.Builder(mJobId, componentName)
                    .setPeriodic(900000L)
                    .build();
            jobScheduler.schedule(info);
        }
    }
}
