/*
 * Drives a driver's home screen: a clock-in/clock-out toggle with a running elapsed-time display,
 * a text chat with dispatch sent to and polled from the web service on the user's domain, and
 * optional push-to-talk voice over the WellaNor SDK. onCreateView reads session and preference
 * values, starts the voice connection when PushToTalk is "1", builds the views and actions,
 * fetches messages and starts two self-repeating Handler loops: a 20-second message poll and a
 * one-second timer refresh. Both loops are gated by handelrCheck, which is true only between
 * onResume and onPause. Clock state lives in the shared preference keys UserClockIn and
 * UserClockInTime, which the clock-in/out replies and the message poll write and the button
 * handler, initView and the timer read. Incoming voice messages are matched to real names from the
 * stored member list, and those names are pushed to four statically registered caller-name
 * listeners so other screens can show who is speaking.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.Fragments;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.MassegeListActivity;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Adapters.CallerNameShow;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Adapters.CallerNameShowPay;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Adapters.CallerNameShowSchedule;
import com.ellavio.nemt_disptach_hospic_premium_ptt.DataModels.MemberName;
import com.ellavio.nemt_disptach_hospic_premium_ptt.R;
import com.ellavio.nemt_disptach_hospic_premium_ptt.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger.RequestParams;
import com.ellavio.nemt_disptach_hospic_premium_ptt.fcm.UserSessionManager;

import io.wellanor.wellanorSdk.PaginatedResponse;
import io.wellanor.wellanorSdk.WellaNorChannel;
import io.wellanor.wellanorSdk.WellaNorClient;
import io.wellanor.wellanorSdk.WellaNorConfiguration;
import io.wellanor.wellanorSdk.WellaNorConnectionState;
import io.wellanor.wellanorSdk.WellaNorMessage;
import io.wellanor.wellanorSdk.WellaNorMessagePlayer;
import io.wellanor.wellanorSdk.WellaNorMessageRecorder;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.interfaces.WellaNorConnectionListener;
import io.wellanor.wellanorSdk.interfaces.WellaNorFetchCallback;
import io.wellanor.wellanorSdk.interfaces.WellaNorMessageEventListener;
import io.wellanor.wellanorSdk.interfaces.WellaNorPlayerEventListener;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Holds its views, the voice SDK objects and two Handlers as instance fields; the static listener
 * fields are shared by every instance and are filled from other screens through the static setters
 * at the end.
 */
public class HomeScreenFragment extends Fragment {

    private static final String TAG = "AnimationStarter";
     /**
      * Receive caller-name updates from MessageClient: "YES" with the real name when a known
      * member starts speaking, "No" with an empty name when the message is updated. Set only
      * through the static setters below.
      */
     public static CallerNameShow callerNameShow;
     public static CallerNameShowPay callerNameShowPay;
     /**
      * Same listener type as callerNameShowPay but a separate slot, filled by
      * SetCallerNameReceipt.
      */
     public static CallerNameShowPay callerNameShowRec;
    public static CallerNameShowSchedule callerNameShowSchedule;
    private TextView checkInTimeTV;
    private TextView userFullNameTV;
    private ImageButton checkInCheckOutButton;
    private EditText userEnterdMessageTV;
    private ImageButton messageSendButton;
    private LinearLayout chatMessagesLinearLayout;
    private TextView currentCheckInTimeTV;
    private View adminChatView;
    /**
     * Shared by the send, clock-in and clock-out requests; each onStart replaces it and the
     * matching onFinish dismisses whichever dialog it holds at that moment.
     */
    private ProgressDialog progress;
    ObjectAnimator textColorAnim;
    /**
     * Ends up pointing at the "member" preferences file, which holds the member name list as JSON.
     */
    SharedPreferences mPrefs;
    /**
     * When "1", initView hides both clock-in layouts.
     */
    String hidepaysummary="";
    TextView userCallTv;

    LinearLayout msgsend_layout,pushtotalk_layout,clockinbuttonvalue_layout,clockinvalue_layout;

    ImageView img_mack_show,msglistBtn,talkBtn,inear_btn,voice_history;
    UserSessionManager us;

    ScrollView msg_layout;
    /**
     * Formats the elapsed clock-in time; only the time of day is printed, so updateCheckInTime
     * must hand it a Date whose local time of day equals the elapsed duration.
     */
    private final SimpleDateFormat _sdfWatchTime = new SimpleDateFormat(
            "HH:mm:ss");


    /**
     * Both handlers drive the loops started in loopForUpdateMessages; onDestroy sets both to null,
     * which is what stops each loop from posting itself again.
     */
    Handler handlerForAdminMessages = new Handler();
    Handler handlerForCheckInTimer = new Handler();


    private WellaNorMessagePlayer player;


    /**
     * True between onResume and onPause; while it is false the loops keep ticking but skip their
     * work.
     */
    private boolean handelrCheck = false;

    /**
     * Progress of the voice channel setup: 0 before PPTConnection runs, 1 once the client is
     * initialized, 2 once the named channel is found and its listeners are set. The voice history
     * button opens only at 2.
     */
    int chechchannei=0;

    /**
     * Replaced with a new client on every doGetReciveMsg call; the send and clock requests use
     * whichever instance is current.
     */
    private AsyncHttpClient asHclient = new AsyncHttpClient();

    /**
     * Session flag read in onCreateView; "1" enables the voice connection and the message and talk
     * tab buttons.
     */
    String PushToTalk="";
    WellaNorClient client;
    WellaNorChannel channel;
    /**
     * Obtained in PPTConnection; the hold-to-talk button records into channel through it.
     */
    WellaNorMessageRecorder recorder;

    ArrayList<WellaNorChannel> channels;
    /**
     * Maps voice user names to real names; loaded from JSON in onCreateView and may be null when
     * nothing is stored.
     */
    ArrayList<MemberName> getmembername=new ArrayList<>();
    /**
     * Real name of the last matched speaker, set in onMessagePosted.
     */
    String SpeakingName="";

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The order below matters: PushToTalk must be read before initView, which uses it to show
        // or hide the tab buttons, and initView must finish before initActions attaches listeners
        // to the views it looks up.
        View view = inflater.inflate(
                R.layout.fragment_home_screen, container, false);

        // Inflated once here and added by initView to the chat list as its first, empty dispatch
        // bubble.
        adminChatView = inflater.inflate(
                R.layout.infalte_send_message_admin_layout, container, false);


        us=new UserSessionManager();
        // Session flags come back from UserSessionManager as strings, with "1" meaning enabled.
        hidepaysummary=us.getmsg(getActivity(),"hidepaysummary");

        mPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        mPrefs = getActivity().getSharedPreferences("member", Context.MODE_PRIVATE);

        PushToTalk=us.getmsg(getActivity(), "PushToTalk");
        if (PushToTalk.equalsIgnoreCase("1")){
            // Runs asynchronously; channel, player and the message listener are ready only after
            // its fetch callback finds the named channel.
            PPTConnection();
        }

        Gson gson = new Gson();

        // With no stored list the JSON is empty and Gson returns null, so getmembername can be
        // null from here on.
        String json = mPrefs.getString("membername", "");
        Type type = new TypeToken<List<MemberName>>() {}.getType();
        getmembername = gson.fromJson(json, type);

        initView(view);
        initActions();


        // Fetches right away; onResume, which follows onCreateView, fetches again.
        doGetReciveMsg();

        // Starts the two repeating loops, once per view creation.
        loopForUpdateMessages();

        return view;
    }

 

    /**
     * Looks up all views, then sets the initial visibility, the clock button state and the timer
     * font from the session and preference flags.
     */
    private void initView(View view) {

        voice_history=(ImageView)view.findViewById(R.id.voice_history);
        msglistBtn=(ImageView)view.findViewById(R.id.msglistBtn);
        img_mack_show=(ImageView)view.findViewById(R.id.img_mack_show);
        inear_btn=(ImageView)view.findViewById(R.id.inear_btn);
        talkBtn=(ImageView)view.findViewById(R.id.talkBtn);

        // The tab buttons switch between the chat and push-to-talk panes, so they are shown only
        // when push-to-talk is on.
        if (PushToTalk.equalsIgnoreCase("1")){
            msglistBtn.setVisibility(View.VISIBLE);
            talkBtn.setVisibility(View.VISIBLE);


        }else{
            msglistBtn.setVisibility(View.GONE);
            talkBtn.setVisibility(View.GONE);
        }


        userCallTv = (TextView) view. findViewById(R.id.userCallTv);


        msg_layout=(ScrollView)view. findViewById(R.id.msg_layout);

        pushtotalk_layout=(LinearLayout) view. findViewById(R.id.pushtotalk_layout);

        msgsend_layout=(LinearLayout) view. findViewById(R.id.msgsend_layout);

        clockinbuttonvalue_layout=(LinearLayout)view.findViewById(R.id.clockinbuttonvalue_layout);
        clockinvalue_layout=(LinearLayout)view.findViewById(R.id.clockinvalue_layout);

        userFullNameTV = (TextView) view. findViewById(R.id.userFullNameTV);
        checkInTimeTV = (TextView) view. findViewById(R.id.checkInTimeTV);
        currentCheckInTimeTV = (TextView) view.findViewById(R.id.currentCheckInTimeTV);

        userEnterdMessageTV = (EditText) view.findViewById(R.id.userEnterdMessageTV);
        messageSendButton = (ImageButton) view.findViewById(R.id.messageSendButton);

        checkInCheckOutButton = (ImageButton) view.findViewById(R.id.checkInCheckOutButton);
        chatMessagesLinearLayout = (LinearLayout) view.findViewById(R.id.chatMessagesLinearLayout);
        // The blank dispatch bubble goes in first, so bubbles appended later by the poll and by
        // sends follow it.
        chatMessagesLinearLayout.addView(adminChatView);

        if (hidepaysummary.equalsIgnoreCase("1")){
            clockinvalue_layout.setVisibility(View.GONE);
            clockinbuttonvalue_layout.setVisibility(View.GONE);
        }else{
            clockinvalue_layout.setVisibility(View.VISIBLE);
            clockinbuttonvalue_layout.setVisibility(View.VISIBLE);
        }

        // Getting user's clock in state from shared preference
        boolean userClockIn = getActivity().getSharedPreferences(
                "com.ellavio.nemt_disptach_hospic", Context.MODE_PRIVATE).getBoolean("UserClockIn", false);

        // If user is not clock-in then showing clock-in icon on check-in/check-out button or else showing clock out icon
        if (!userClockIn) {
            // The label names the action a tap will perform. The clock replies and the message
            // poll set the same icon and label pairs, so these must stay in step with UserClockIn.
            checkInCheckOutButton.setImageResource(R.drawable.clock_out);
            checkInTimeTV.setText("Clock In");
        }
        else {
            checkInCheckOutButton.setImageResource(R.drawable.clock_in);
            checkInTimeTV.setText("Clock Out");
        }

        // The elapsed clock-in time is drawn in a font loaded from the app assets.
        Typeface myCustomFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TickingTimebombBB_ital.ttf");
        currentCheckInTimeTV.setTypeface(myCustomFont);
    }




    @Override
    public void onStart() {
        super.onStart();
        // Shows the signed-in user's name each time the fragment starts, so a name changed in the
        // singleton appears on return.
        UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(getActivity());

        userFullNameTV.setText(userDataSingleton.fname+" "+userDataSingleton.lname);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Message broadcasts are received only while resumed; onPause unregisters the same
        // receiver instance, so the two calls must stay paired.
        IntentFilter intentFilter = new IntentFilter("io.wellanor.voicelayersdksample.intent.MESSAGE_POST");
        getActivity().registerReceiver(mNotificationReceiver, intentFilter);

        // Refreshes messages on return and re-enables the loop work that onPause switched off.
        doGetReciveMsg();
        handelrCheck=true;
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(mNotificationReceiver);
        handelrCheck=false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the handlers stops the loops: each runnable checks its handler before reposting,
        // so it runs at most once more. Callbacks already queued are not removed.
        handlerForAdminMessages=null;
        handlerForCheckInTimer=null;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

    }



    /**
     * Starts two self-rescheduling runnables: a message poll every 20,000 ms and a clock timer
     * refresh every 1,000 ms. Each first run waits one full interval, and calling this again would
     * start a second pair of loops.
     */
    public void loopForUpdateMessages() {
        try {

            Runnable runnableForMessages = new Runnable() {

                @Override
                public void run() {

                    if (handelrCheck) {
                        doGetReciveMsg();
                    }

                    if (handlerForAdminMessages != null) {
                        // The request is asynchronous, so the next poll is scheduled without
                        // waiting for the reply; a slow reply can overlap the next poll.
                        handlerForAdminMessages.postDelayed(this, 20000);
                    }
                }

            };

            handlerForAdminMessages.postDelayed(runnableForMessages, 20000);
        }
        catch (Exception e) {
            e.printStackTrace();
        }


        try {

            Runnable runnableForCheckInTimer = new Runnable() {

                @Override
                public void run() {

                    if (handelrCheck)
                        updateCheckInTime();

                    if (handlerForCheckInTimer != null) {
                        handlerForCheckInTimer.postDelayed(this, 1000);
                    }
                }

            };

            handlerForCheckInTimer.postDelayed(runnableForCheckInTimer, 1000);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows how long the user has been clocked in. The zone's raw offset is subtracted because
     * _sdfWatchTime formats in the default zone and adds it back. Example: clocked in 3,725,000 ms
     * ago with an offset of +19,800,000 gives Date(3,725,000 - 19,800,000), which formats locally
     * as 01:02:05. Durations of 24 hours or more wrap, since only HH:mm:ss is printed.
     */
    private void updateCheckInTime() {

        try {

            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                    "com.ellavio.nemt_disptach_hospic", Context.MODE_PRIVATE);
            boolean userClockIn = sharedPreferences.getBoolean("UserClockIn", false);
            long userClockInTime = sharedPreferences.getLong("UserClockInTime", 0);
            long timeDifference = (new Date().getTime() - userClockInTime) - (Calendar.getInstance().getTimeZone().getRawOffset());

            // When not clocked in the label is left unchanged, so after clock-out it keeps the
            // last elapsed value.
            if (userClockIn) {
                currentCheckInTimeTV.setText(_sdfWatchTime.format(new Date(timeDifference)));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initActions() {
        // Hold-to-talk: pressing starts recording into the selected channel and turns the mic icon
        // red; releasing stops recording. Returning true consumes ACTION_DOWN, which the view
        // needs in order to receive the later ACTION_UP. recorder and channel come from
        // PPTConnection.
        inear_btn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        img_mack_show.setImageResource(R.drawable.mic_red);
                        recorder.startRecording(channel);
                        break;
                    case MotionEvent.ACTION_UP:
                        recorder.stopRecording();

                        img_mack_show.setImageResource(R.drawable.mic);
                        break;
                }
                return true;
            }
        });

        voice_history.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Only state 2 guarantees channel is the fetched channel, so the history screen
                // never opens before then; until then the user is asked to wait.
                if (chechchannei==2){
                Intent intent = new Intent(getActivity(), MassegeListActivity.class);

                Bundle bundle = new Bundle();
                // The channel is passed as a Parcelable under the key "channel".
                bundle.putParcelable("channel", channel);

                intent.putExtras(bundle);


                startActivity(intent);

            }else {
                    Toast.makeText(getActivity(),"Please wait ...",Toast.LENGTH_LONG).show();
                }

            }
        });



        msglistBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                // Switches to the chat pane and marks the message tab active; talkBtn below does
                // the reverse.
                msg_layout.setVisibility(View.VISIBLE);
                msgsend_layout.setVisibility(View.VISIBLE);
                pushtotalk_layout.setVisibility(View.GONE);
                talkBtn.setImageResource(R.drawable.green);
                msglistBtn.setImageResource(R.drawable.messages_active_icon);

            }
        });

        talkBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                msg_layout.setVisibility(View.GONE);

                msgsend_layout.setVisibility(View.GONE);
                pushtotalk_layout.setVisibility(View.VISIBLE);

                talkBtn.setImageResource(R.drawable.red);
                msglistBtn.setImageResource(R.drawable.messages_icon);

            }
        });

        messageSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending is asynchronous, so the keyboard hides at once. With no focused view
                // getCurrentFocus returns null, and the empty catch swallows the resulting
                // exception.
                sendMessage();
                try {
                    // hides the soft keyboard when sendMessage() is called
                    InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
                catch (Exception e){}
            }
        });

        // Decides from the stored flag, not from the icon; the icon and label change only when the
        // server confirms.
        checkInCheckOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Getting user's clock in state from shared preference
                boolean userClockIn = getActivity().getSharedPreferences(
                        "com.ellavio.nemt_disptach_hospic",Context.MODE_PRIVATE).getBoolean("UserClockIn", false);

                // If user is not clock-in then doing clock-in or else doing user clock out
                if (!userClockIn) {
                    doGetClockIn();
                }
                else {
                    doGetClockOut();
                }
            }
        });
    }

    /**
     * Empty text sends nothing; whitespace-only text is still sent, since only isEmpty is checked.
     */
    private void sendMessage() {

            String userMessage = userEnterdMessageTV.getText().toString();

            if (!userMessage.isEmpty()) {

                doGetSendSms(userMessage);
            }

    }

    /**
     * Called after the server confirms a send. Appends a user bubble holding the text still in the
     * input field, the user's name and the current local time, then clears the field. Needs API 26
     * for java.time.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void updateSendSms() {

        UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(getActivity());


        String userMessage = userEnterdMessageTV.getText().toString();

        LayoutInflater inflater = (LayoutInflater)getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View userChatView= inflater.inflate(R.layout.infalte_send_message_user_layout, null);

        TextView userMessageTV = (TextView) userChatView.findViewById(R.id.userMessageTV);
        TextView userNameTextView = (TextView) userChatView.findViewById(R.id.tv_dname);
        TextView userDTView = (TextView) userChatView.findViewById(R.id.tv_datetime);
        userNameTextView.setVisibility(View.VISIBLE);
        userDTView.setVisibility(View.VISIBLE);
        userMessageTV.setText(userMessage);
        userNameTextView.setText(userDataSingleton.fname+" "+userDataSingleton.lname);

        chatMessagesLinearLayout.addView(userChatView);

        userEnterdMessageTV.setText("");

        try {
            LocalTime localTime = LocalTime.now();
            // hh:mm a gives 12-hour time; for example 14:05 becomes 02:05 PM.
            String formattedTime = DateTimeFormatter.ofPattern("hh:mm a").format(localTime).toString();
            userDTView.setText(formattedTime);
        }
        catch (Exception e){
        }


    }

    /**
     * Appends one dispatch bubble with the given body and an already-formatted time. The local
     * adminChatView is a fresh view, separate from the field of the same name.
     */
    public void updateRecivedMsg(String messageBody,String daae) {

        LayoutInflater inflater = (LayoutInflater)getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View adminChatView = inflater.inflate(R.layout.infalte_send_message_admin_layout, null);

        TextView adminMessageTV = (TextView) adminChatView.findViewById(R.id.adminMessageTV);
        TextView dateTV = (TextView) adminChatView.findViewById(R.id.tv_datetime);
        TextView nameTV = (TextView) adminChatView.findViewById(R.id.tv_dname);
        nameTV.setVisibility(View.VISIBLE);
        dateTV.setVisibility(View.VISIBLE);
        dateTV.setText(daae);
        adminMessageTV.setText(messageBody);
        // Lets long message text scroll inside its own view.
        adminMessageTV.setMovementMethod(new ScrollingMovementMethod());

        chatMessagesLinearLayout.addView(adminChatView);
    }



    /**
     * Sends one chat message as a GET with the driver code and the text in the query string. A
     * JSON reply whose status is "true" appends the bubble; any other status shows a retry toast,
     * and a failed request shows a network toast.
     */
    public void doGetSendSms( final String messageBody) {

        final UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(getActivity());

        asHclient.setURLEncodingEnabled(false);

        RequestParams params = new RequestParams();

        params.put("driverMessage", messageBody);
        params.put("driverID", userDataSingleton.drv_code);

        // Each value is percent-encoded with Uri.encode, then the whole URL is encoded again with
        // the listed characters allowed. Because % is in that list, the escapes from the first
        // pass survive; for example "a b" stays "a%20b".
        String url="https://"+userDataSingleton.domain+"/android/driver_message.php?driverID="+Uri.encode(userDataSingleton.drv_code)+"&driverMessage="+Uri.encode(messageBody);
        String encodedUrl = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");

        asHclient.get(encodedUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

                // A ProgressDialog is first created without being shown, so the check passes and
                // it is replaced by a shown, non-cancelable dialog.
                progress = new ProgressDialog(getActivity());
                if (progress != null && !progress.isShowing())
                {
                    progress = ProgressDialog.show(getActivity(), "Updating List", "Please wait...", true, false);
                }

            }

            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try
                {
                    String responseStr = new String(response, "UTF-8");
                    Log.d("Webservices", responseStr);
                    JSONObject jsonObject=new JSONObject(responseStr);
                    String stringStatus=jsonObject.getString("status");



                    if (stringStatus.equalsIgnoreCase("true"))
                    {
                        updateSendSms();
                    }
                    else {
                        Toast.makeText(getActivity(),"Message not sent.Try again!",Toast.LENGTH_LONG).show();
                    }
                }  catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                if (getActivity() != null)
                    Toast.makeText((getActivity()).getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                e.printStackTrace(System.out);

            }

            @Override
            public void onFinish() {

                // Dismisses whatever dialog progress holds now, which another request may have
                // replaced in the meantime.
                if (progress.isShowing())
                {
                    progress.dismiss();
                }
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }
        });

    }



    /**
     * Polls the server for the clock status and, on success, also shows any push messages stored
     * locally under gcmmsg. The reply's clockstatus of "in" or "out" corrects the stored clock
     * state; any other value leaves it alone.
     */
    public void doGetReciveMsg()
    {
        // Creates a fresh client for each poll, which replaces the shared field used by the other
        // requests.
        asHclient = new AsyncHttpClient();


            UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(getActivity());


        asHclient.setURLEncodingEnabled(false);

        RequestParams params = new RequestParams();
        params.put("action", "GetMessages");
        params.put("driverID", userDataSingleton.drv_code);

        asHclient.get("https://"+userDataSingleton.domain+"/android/driver_schedule.php?action=GetMessages&driverID="+userDataSingleton.drv_code, params, new AsyncHttpResponseHandler() {


            @Override
            public void onStart() {

            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try
                {

                    // Getting user's clock in state from shared preference
                    boolean userClockIn = getActivity().getSharedPreferences(
                            "com.ellavio.nemt_disptach_hospic",
                            Context.MODE_PRIVATE).getBoolean("UserClockIn",
                            false);



                    String responseStr = new String(response, "UTF-8");
                    Log.d("Webservices", responseStr);
                    JSONObject jsonObject=new JSONObject(responseStr);
                    // A missing status or clockstatus key makes getString throw. The catch below
                    // then skips the rest of this reply, including the stored messages.
                    String stringStatus=jsonObject.getString("status");

                    String stringClock_status=jsonObject.getString("clockstatus");


                    // Stored push messages are entries joined by ^, each ending in a comma and an
                    // HH:mm:ss time.
                    String gcmMessages = us.getmsg(getActivity(), "gcmmsg");
                    if (!gcmMessages.isEmpty()) {
                        String splitString5 = "\\^";
                        List<String> List5 = Arrays.asList(gcmMessages.split(splitString5));
                        // Declared outside the loop, so an entry whose time fails to parse is
                        // shown with the previous entry's time, or with an empty time if it is the
                        // first.
                        String daate="";
                        for (int i = 0; i < List5.size(); i++) {
                            // Splits only at the last comma, so commas inside the body stay.
                            // Example: "Pick up at 3, Room 2,14:05:00" gives the body "Pick up at
                            // 3, Room 2" and the time "14:05:00", shown as 02:05 PM in an English
                            // locale. An entry with no comma yields one part and get(1) throws;
                            // the outer catch then ends the reply, leaving gcmmsg uncleared, so
                            // the entries come back on the next poll.
                            String splitString4 = ",(?=[^,]*$)";
                            List<String> List4 = Arrays.asList(List5.get(i).split(splitString4));
                            Log.i("SIZEEEEEEEEEEEEEEEEE", "" + List4.size());
                            String messageBody = List4.get(0);
                            String daatet = List4.get(1);


                            try {

                                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

                                Date date = sdf.parse(daatet);

                                System.out.println(date);

                                // This 0-11 hour format is only printed; the displayed time comes
                                // from sdf3.
                                SimpleDateFormat sdf2 = new SimpleDateFormat("K:mm");

                                String newFormat = sdf2.format(date);
                                System.out.println(newFormat);

                                SimpleDateFormat sdf3 = new SimpleDateFormat("hh:mm aa");
                                daate = sdf3.format(date);

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            updateRecivedMsg(messageBody,daate);
                        }


                        // Cleared after all entries are shown, so each stored message is displayed
                        // once.
                        us.setmsg(getActivity(), "gcmmsg", "");

                    }

                    if (stringClock_status.equalsIgnoreCase("in"))
                    {
                        // Only a change is recorded. When the user is already clocked in, the
                        // existing start time is kept so the timer does not restart on every poll.
                        if (!userClockIn) {


                            // Save user clock in flag in shared preference
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences(
                                    "com.ellavio.nemt_disptach_hospic",
                                    Context.MODE_PRIVATE).edit();
                            editor.putBoolean("UserClockIn", true);
                            editor.putLong("UserClockInTime", new Date().getTime());
                            editor.commit();


                            checkInCheckOutButton.setImageResource(R.drawable.clock_in);
                            checkInTimeTV.setText("Clock Out");

                        }
                    }
                    else if (stringClock_status.equalsIgnoreCase("out"))
                    {

                        // Save user clock in flag in shared preference
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences(
                                "com.ellavio.nemt_disptach_hospic",
                                Context.MODE_PRIVATE).edit();
                        // Clearing the flag leaves UserClockInTime in place; the next clock-in
                        // overwrites it.
                        editor.putBoolean("UserClockIn", false);
                        editor.commit();

                        checkInCheckOutButton.setImageResource(R.drawable.clock_out);
                        checkInTimeTV.setText("Clock In");

                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    if (getActivity() != null)
                        Toast.makeText((getActivity()).getApplicationContext(), "Internet/Domain Issue.Try Again! Cant recive Message ", Toast.LENGTH_LONG).show();
                    e.printStackTrace(System.out);

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }
        });

    }

    /**
     * Asks the server to clock the driver in. On status "true" it stores the flag and the current
     * time as the start of the elapsed timer, then switches the button to its clock-out state. Any
     * other status changes nothing and shows nothing.
     */
    public void doGetClockIn() {

        final UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(getActivity());


        asHclient.setURLEncodingEnabled(false);

        RequestParams params = new RequestParams();
        params.put("action", "clockin");

        params.put("driverID", userDataSingleton.drv_code);

        asHclient.get("https://"+userDataSingleton.domain+"/android/driver_login.php?action=clockin&driverID="+userDataSingleton.drv_code,params, new AsyncHttpResponseHandler() {


            @Override
            public void onStart() {
                // The final true lets the user cancel this dialog; onFinish checks isShowing so a
                // dialog that is already closed is not dismissed again.
                progress = ProgressDialog.show(getActivity(), "Clock In", "Please wait...", true, true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try
                {
                    String responseStr = new String(response, "UTF-8");
                    Log.d("Webservices", responseStr);
                    JSONObject jsonObject=new JSONObject(responseStr);
                    String stringStatus=jsonObject.getString("status");

                    if (stringStatus.equalsIgnoreCase("true"))
                    {
                        // Save user clock in flag in shared preference
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences(
                                "com.ellavio.nemt_disptach_hospic",
                                Context.MODE_PRIVATE).edit();
                        editor.putBoolean("UserClockIn", true);

                        editor.putLong("UserClockInTime", new Date().getTime());

                        editor.commit();

                        checkInCheckOutButton.setImageResource(R.drawable.clock_in);
                        checkInTimeTV.setText("Clock Out");

                    }
                }  catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    if (getActivity() != null)
                        Toast.makeText((getActivity()).getApplicationContext(), "Internet/Domain Issue.Try Again! Cant recive Message ", Toast.LENGTH_LONG).show();
                    e.printStackTrace(System.out);
            }

            @Override
            public void onFinish() {

                if(progress.isShowing())
                {
                    progress.dismiss();
                }
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }
        });

    }

    /**
     * Mirrors doGetClockIn, but on status "true" it clears only the flag. The timer stops
     * updating, and the start time stays stored until the next clock-in.
     */
    public void doGetClockOut() {
        final UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(getActivity());

        asHclient.setURLEncodingEnabled(false);

        RequestParams params = new RequestParams();
        params.put("action", "clockout");

        params.put("driverID", userDataSingleton.drv_code);

        asHclient.get("https://"+userDataSingleton.domain+"/android/driver_login.php?action=clockout&driverID="+userDataSingleton.drv_code,params, new AsyncHttpResponseHandler() {


            @Override
            public void onStart() {
                progress = ProgressDialog.show(getActivity(), "Clock Out", "Please wait...", true, true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try
                {
                    String responseStr = new String(response, "UTF-8");
                    Log.d("Webservices", responseStr);
                    JSONObject jsonObject=new JSONObject(responseStr);
                    String stringStatus=jsonObject.getString("status");

                    if (stringStatus.equalsIgnoreCase("true"))
                    {
                        // Save user clock in flag in shared preference
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences(
                                "com.ellavio.nemt_disptach_hospic",
                                Context.MODE_PRIVATE).edit();
                        editor.putBoolean("UserClockIn", false);

                        editor.commit();

                        checkInCheckOutButton.setImageResource(R.drawable.clock_out);
                        checkInTimeTV.setText("Clock In");

                    }
                }  catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (getActivity() != null)
                    Toast.makeText((getActivity()).getApplicationContext(), "Internet/Domain Issue.Try Again! Cant recive Message ", Toast.LENGTH_LONG).show();
                e.printStackTrace(System.out);
            }

            @Override
            public void onFinish() {

                if(progress.isShowing())
                {
                    progress.dismiss();
                }
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }
        });

    }


    /**
     * Logs every connection state change and every connection error; no UI or state depends on
     * them.
     */
    private void setConnectionListener() {
        WellaNorClient.getInstance().setConnectionListener(new WellaNorConnectionListener() {
            @Override
            public void onConnectionStateChanged(WellaNorConnectionState wellaNorConnectionState) {
                Log.i("dssfvbvvbjntt","connected");
            }

            @Override
            public void onConnectionError(Exception e) {
                Log.i("dssfvbvvbjntt","Disconnected");
            }
        });
    }

    /**
     * Stores the SDK's message player in the field that MessageClient and mNotificationReceiver
     * play through, and attaches a listener that only logs each playback and download event with
     * the message id.
     */
    private void setPlayerEventListener() {
        player = WellaNorClient.getInstance().getMessagePlayer();
        player.setPlayerEventListener(new WellaNorPlayerEventListener() {
            @Override
            public void onMessagePlaybackStarted(WellaNorMessage wellaNorMessage) {
                Log.d("sdfsdfsftt","Player: message started " + wellaNorMessage.id);
            }

            @Override
            public void onMessagePlaybackPaused(WellaNorMessage wellaNorMessage) {
                Log.d("sdfsdfsftt","Player: message paused " + wellaNorMessage.id);
            }

            @Override
            public void onMessagePlaybackResumed(WellaNorMessage wellaNorMessage) {
                Log.d("sdfsdfsftt","Player: message resumed " + wellaNorMessage.id);
            }

            @Override
            public void onMessagePlaybackFinished(WellaNorMessage wellaNorMessage) {
                Log.d("sdfsdfsftt","Player: message finished " + wellaNorMessage.id);
            }

            @Override
            public void onMessagePlaybackInterrupted(WellaNorMessage wellaNorMessage) {
                Log.d("sdfsdfsftt","Player: message interrupted " + wellaNorMessage.id);
            }

            @Override
            public void onMessagePlaybackInterruptionEnded(WellaNorMessage wellaNorMessage) {
                Log.d("sdfsdfsftt","Player: message interruption ended " + wellaNorMessage.id);
            }

            @Override
            public void onMessagePlaybackStopped(WellaNorMessage wellaNorMessage) {
                Log.d("sdfsdfsftt","Player: message stopped " + wellaNorMessage.id);

            }

            @Override
            public void onMessagePlaybackFailed(WellaNorMessage wellaNorMessage, WellaNorException e) {
                Log.d("sdfsdfsftt","Player: message failed " + wellaNorMessage.id);
            }

            @Override
            public void onMessagePlaybackDownloadRequested(WellaNorMessage wellaNorMessage) {
                Log.d("sdfsdfsftt","Player: message download requested " + wellaNorMessage.id);
            }

            @Override
            public void onMessagePlaybackDownloadStarted(WellaNorMessage wellaNorMessage) {
                Log.d("sdfsdfsftt","Player: message download started " + wellaNorMessage.id);
            }

            @Override
            public void onMessagePlaybackDownloadFinished(WellaNorMessage wellaNorMessage) {
                Log.d("sdfsdfsftt","Player: message download finished " + wellaNorMessage.id);
            }
        });
    }
    /**
     * Registers the SDK listener for voice traffic: a posted message is treated as someone
     * starting to speak, and an updated one as that speech ending. Removal, reupload and
     * missed-message events are ignored.
     */
    public void MessageClient() {
        WellaNorClient.getInstance().setMessageEventListener(new WellaNorMessageEventListener() {
            @Override
            public void onMessagePosted(WellaNorMessage wellaNorMessage) {
                try {
                    // Finds the first member whose voice name matches the sender's name
                    // case-insensitively and shows that member's real name. With no match, the
                    // label becomes visible with whatever text it already held.
                    if (getmembername != null && getmembername.size() > 0) {

                        for (int i = 0; i < getmembername.size(); i++) {
                            if (getmembername.get(i).getVoice_name().equalsIgnoreCase(wellaNorMessage.user.name)) {
                                 SpeakingName=getmembername.get(i).getReal_name();
                                userCallTv.setText( getmembername.get(i).getReal_name() + " is speaking");
                                // All four listeners must already be registered through the static
                                // setters. A null one throws here, and the catch below then skips
                                // the volume change and playback.
                                callerNameShowRec.onCalResult("YES",getmembername.get(i).getReal_name());
                                callerNameShowPay.onCalResult("YES",getmembername.get(i).getReal_name());
                                callerNameShow.onCalResult("YES",getmembername.get(i).getReal_name());
                                callerNameShowSchedule.onCalResult("YES",getmembername.get(i).getReal_name());
                                break;
                            }
                        }


                    }
                    userCallTv.setVisibility(View.VISIBLE);
                    Log.i("NAAAAAAAAAAAAAMMMMMMM", "" + wellaNorMessage.user.name);
                    // Raises the music stream to its maximum without showing UI, plays the
                    // message, and disables hold-to-talk with a red mic while it plays.
                    AudioManager am =  (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    player.playMessage(wellaNorMessage);
                    inear_btn.setEnabled(false);
                    img_mack_show.setImageResource(R.drawable.mic_red);
                }catch (Exception e){

                }

            }


            @Override
            public void onMessageUpdated(WellaNorMessage wellaNorMessage) {
                // Restores the idle state: hides and blanks the speaker label, re-enables the talk
                // button, resets the mic icon and tells every listener that no one is speaking.
                userCallTv.setVisibility(View.GONE);
                userCallTv.setText(" ");
                inear_btn.setEnabled(true);
                img_mack_show.setImageResource(R.drawable.mic);

                callerNameShowRec.onCalResult("No","");
                callerNameShowPay.onCalResult("No","");
                callerNameShow.onCalResult("No","");
                callerNameShowSchedule.onCalResult("No","");
            }

            @Override
            public void onMessageRemoved(String s, WellaNorChannel wellaNorChannel) {

            }

            @Override
            public void onMessageReuploaded(WellaNorMessage wellaNorMessage) {

            }

            @Override
            public void onMissedMessagesRetrieved(Map<WellaNorChannel, List<WellaNorMessage>> map) {

            }
        });
    }

    /**
     * Plays a message delivered by broadcast in the "message" extra; intents without that extra
     * are ignored. player is set only after the channel is found, in setPlayerEventListener.
     */
    private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("message")) {
                WellaNorMessage msg = (WellaNorMessage) intent.getExtras().get("message");
                player.playMessage(msg);
            }
        }
    };


    /**
     * Initializes the SDK client with the stored udid and key, then fetches channels and looks for
     * the one whose name matches the stored channel name case-insensitively. A match becomes
     * channel, gets its listeners through call() and sets chechchannei to 2. A failed or empty
     * fetch retries the whole setup after 5,000 ms while the fragment is still attached; a
     * successful fetch with no matching name does not retry and leaves chechchannei at 1.
     */
    public void PPTConnection(){

        WellaNorConfiguration configuration = new WellaNorConfiguration(
                "PPTHITS",
                us.getmsg(getActivity(), "voice_layer_udid"),
                us.getmsg(getActivity(), "voice_layer_key"));
        // Set before Initialize, so the client starts with audio pre-streaming on.
        configuration.isAudioPreStreamEnabled = true;
        try{

            WellaNorClient.Initialize(getActivity(), configuration);
            client = WellaNorClient.getInstance();
            recorder = client.getMessageRecorder();

            // Placeholder until the fetch finds the named channel; recording before then targets
            // this empty channel.
            channel = new WellaNorChannel();
            chechchannei=1;

            us.getmsg(getActivity(), "chanel_name");

            WellaNorClient.getInstance().getChannels(1, 10, new WellaNorFetchCallback<PaginatedResponse<List<WellaNorChannel>>>() {
                @Override
                public void onFetchComplete(PaginatedResponse<List<WellaNorChannel>> listPaginatedResponse, WellaNorException e) {
                    if (e == null && listPaginatedResponse.getResult() != null && listPaginatedResponse.getResult().size() > 0) {

                        channels = new ArrayList<>(listPaginatedResponse.getResult());

                        for (int i=0; i<channels.size(); i++) {

                            if(us.getmsg(getActivity(), "chanel_name").equalsIgnoreCase(channels.get(i).name)){
                                channel = channels.get(i);
                                Log.i("fdfvgfbffvf",channel.id);
                                call();
                                chechchannei=2;
                                break;
                            }


                        }


                    }
                    else if (isAdded()) {
                        Log.i("sdbbcxcxx","lllll");
                        // Each retry re-runs Initialize with a new configuration built from the
                        // same stored values; the isAdded checks stop the retries once the
                        // fragment is detached.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    PPTConnection();
                                }
                            }
                        }, 5000);
                    }
                }
            });



        }catch (Exception e){
            // Initialization errors are only logged and are not retried.
            Log.i("sdbbcxcxx",e.getMessage());

        }
    }

    /**
     * Wires the connection, player and message listeners in this order; MessageClient plays
     * through the player that setPlayerEventListener sets.
     */
    public void call(){
        setConnectionListener();
        setPlayerEventListener();
        MessageClient();
    }



    /**
     * Other screens call these setters to receive speaker-name updates. The fields are static, so
     * the last registration wins across all instances.
     */
    public static void SetCallerName(CallerNameShow callerName){
        callerNameShow=callerName;
    }

    public static void SetCallerNameSchedule(CallerNameShowSchedule callerName){
        callerNameShowSchedule=callerName;
    }

    public static void SetCallerNamePay(CallerNameShowPay callerName){
        callerNameShowPay=callerName;
    }
    public static void SetCallerNameReceipt(CallerNameShowPay callerName){
        callerNameShowRec=callerName;
    }
}
