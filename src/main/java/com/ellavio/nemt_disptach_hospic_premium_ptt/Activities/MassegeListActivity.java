/*
 * Lists the messages of one WellaNor channel, which the launching intent passes in its "channel"
 * extra, and plays voice messages when their row is tapped. onCreate reads the channel and then
 * calls getMessages. The fetch is asynchronous, and its callback builds the adapter and the click
 * handler, so nothing is listed or clickable until it returns.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.Activities;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ellavio.nemt_disptach_hospic_premium_ptt.Adapters.MessageListAdapter;
import com.ellavio.nemt_disptach_hospic_premium_ptt.R;

import io.wellanor.wellanorSdk.PaginatedResponse;
import io.wellanor.wellanorSdk.WellaNorChannel;
import io.wellanor.wellanorSdk.WellaNorClient;
import io.wellanor.wellanorSdk.WellaNorMessage;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;
import io.wellanor.wellanorSdk.interfaces.WellaNorFetchCallback;

import java.util.ArrayList;
import java.util.List;

public class MassegeListActivity extends Activity {

    /**
     * Set only from the "channel" extra; getMessages uses it right after onCreate reads it, so the
     * activity must be launched with that extra.
     */
    private WellaNorChannel channel;
    private MessageListAdapter messagesAdapter;
    private ListView lvMessages ;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_msglist_layout);
        getActionBar().hide();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            channel = (WellaNorChannel) extras.get("channel");
        }
        lvMessages =  (ListView) findViewById(R.id.lvMessages);
        getMessages();
    }

    private void getMessages() {

        // Makes a single fetch, passing "1" and 10; no later request is made for further messages.
        channel.getMessages("1", 10, new WellaNorFetchCallback<PaginatedResponse<List<WellaNorMessage>>>() {
            @Override
            public void onFetchComplete(PaginatedResponse<List<WellaNorMessage>> response,
                                        WellaNorException e) {
                // The error is shown in a toast, but the method does not return, so a response
                // that arrives along with an error is still listed.
                if (e != null) {
                    // Handle exception

                    Toast.makeText(MassegeListActivity.this,e.toString(),Toast.LENGTH_LONG).show();
                }

                if (response != null) {
                    List<WellaNorMessage> result = response.getResult();
                    // A null result becomes an empty list, which gives an empty screen.
                    if (result == null) {
                        result = new ArrayList<WellaNorMessage>();
                    }
                    // The adapter gets its own ArrayList copy, so later changes to the SDK's
                    // result list do not reach it.
                    messagesAdapter = new MessageListAdapter(MassegeListActivity.this, new ArrayList<WellaNorMessage>(result));
                    lvMessages.setAdapter(messagesAdapter);
                    messagesAdapter.notifyDataSetChanged();
                    // The listener is attached only once a response arrives, and it reads items
                    // from messagesAdapter, so a position maps to the list now shown.
                    lvMessages.setOnItemClickListener(
                            new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {
                                    WellaNorMessage item = messagesAdapter.getItem(position);
                                    // Only the type "voice" plays; any other type counts as text,
                                    // and its row is just unchecked.
                                    if (item.type.equals("voice")) {
                                        // Audio Message
                                        try {

                                            AudioManager audioManager =
                                                    (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                                            // Media volume is raised to its maximum without
                                            // showing the volume UI, and it stays there after
                                            // playback. A playback error is shown in a toast.
                                            int streamType = AudioManager.STREAM_MUSIC;
                                            int maxValue = audioManager.getStreamMaxVolume(streamType);
                                            audioManager.setStreamVolume(streamType, maxValue, 0);
                                            WellaNorClient.getInstance().getMessagePlayer().playMessage(item);
                                        } catch (Exception e) {
                                            Toast.makeText(MassegeListActivity.this, " " + e.getMessage(), Toast.LENGTH_LONG).show();

                                        }
                                    }else {
                                        // Text Message
                                        lvMessages.setItemChecked(position, false);
                                    }
                                }
                            }
                    );

                }

            }
        });
    }
}
