/*
 * Shows a list of SDK messages with a title, sender and local time per row, newest first when
 * added through insertItem. The sender's voice name is swapped for a real name from a member list
 * that the constructor reads once, as Gson JSON, from the member shared preferences. A
 * failed-upload listener receives retry and discard presses, whose buttons appear only while
 * enableButtons is true. The list passed in is held by reference and changed in place by
 * insertItem and removeItem.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellavio.nemt_disptach_hospic_premium_ptt.DataModels.MemberName;
import com.ellavio.nemt_disptach_hospic_premium_ptt.R;

import io.wellanor.wellanorSdk.WellaNorMessage;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MessageListAdapter extends BaseAdapter {
    public static String TAG = "VL-MessageListAdapter";

    /**
     * Receives the message of the row whose retry or discard button was pressed.
     */
    public interface FailedMessageActionListener {
        void retryFailedUploadPressed(WellaNorMessage message);
        void discardFailedUploadPressed(WellaNorMessage message);
    }

    private LayoutInflater inflator;
    private ArrayList<WellaNorMessage> messages;
    ArrayList<MemberName> getmembername = new ArrayList<>();
    /**
     * Read on each getView, so set it before the list is refreshed to show or hide the retry and
     * discard buttons.
     */
    public boolean enableButtons;
    private FailedMessageActionListener listener = null;
    SharedPreferences mPrefs;
    public MessageListAdapter(Context context, ArrayList<WellaNorMessage> messages) {
        this.messages = messages;
        enableButtons = false;
        mPrefs = context.getSharedPreferences("member", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = mPrefs.getString("membername", "");
        // Gson may return null here, for example for the empty default when no list was saved;
        // getView checks for null before searching.
        getmembername = gson.fromJson(json, new TypeToken<List<MemberName>>(){}.getType());
        inflator = LayoutInflater.from(context);
    }

    public void insertItem(WellaNorMessage message) {
        if (message != null) {
            // Index 0 puts the new message at the top; notifyDataSetChanged redraws the list.
            messages.add(0,message);
            notifyDataSetChanged();
        } else {
            Log.e(TAG, "Inserting null message");
        }
    }

    public void removeItem(WellaNorMessage message) {
        if (message != null) {
            // Removal uses the message's equals; a message not in the list leaves it unchanged but
            // still triggers a redraw.
            messages.remove(message);
            notifyDataSetChanged();
        } else {
            Log.d(TAG, "Removing a null message");
        }
    }

    public void setListener(FailedMessageActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public WellaNorMessage getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they change as insertItem shifts rows down.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {

        ViewHolder viewHolder;

        // Only a fresh row is inflated and looked up; recycled rows carry their ViewHolder in the
        // tag.
        if (view == null) {
            view = inflator.inflate(R.layout.listitem_message, parent, false);
            // Set default background color
            view.setBackgroundColor(Color.WHITE);
            viewHolder = new ViewHolder();
            viewHolder.messageTitle = (TextView) view.findViewById(R.id.message_title);
            viewHolder.messageSubtitle = (TextView) view.findViewById(R.id.message_subtitle);
            viewHolder.messageTime = (TextView) view.findViewById(R.id.message_time);
            viewHolder.retryButton = (Button) view.findViewById(R.id.btnRetry);
            viewHolder.discardButton = (Button) view.findViewById(R.id.btnDiscard);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final WellaNorMessage message = messages.get(i);
        // A null entry returns the row without binding it.
        if (message == null) return view;

        // Listeners are set again on every bind so a recycled row acts on its current message, not
        // the one it showed before.
        viewHolder.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.retryFailedUploadPressed(message);
                }
            }
        });

        viewHolder.discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.discardFailedUploadPressed(message);
                }
            }
        });

        // Text messages show their text as the title; voice and any other type get fixed labels.
        switch (message.type) {
            case "text":
                //noinspection ConstantConditions
                viewHolder.messageTitle.setText(message.data.getText());
                break;
            case "voice":
                viewHolder.messageTitle.setText("Voice Message");
                break;
            default:
                viewHolder.messageTitle.setText("Unknown Type");
        }
        boolean namefound = false;
        // Linear search by voice name, ignoring case; the first match supplies the real name, and
        // with no list or no match the raw user name is shown.
        if(getmembername!=null){
            if(getmembername.size()>0){
                for (int k=0;k<getmembername.size();k++){
                    Log.i("VName",getmembername.get(k).getVoice_name()+"Real :"+getmembername.get(k).getReal_name()+"  :RName "+message.user.name);
                    if(getmembername.get(k).getVoice_name().equalsIgnoreCase(message.user.name)){
                        viewHolder.messageSubtitle.setText(getmembername.get(k).getReal_name());
                        namefound = true;break;
                    }
                }
            }
        }
        if (namefound==false){viewHolder.messageSubtitle.setText(message.user.name);}
        // updatedAt wins when present, otherwise createdAt is shown.
        String date = message.updatedAt != null ? message.updatedAt : message.createdAt;
        viewHolder.messageTime.setText(utcToLocal(date));
        viewHolder.messageTime.setVisibility(View.VISIBLE);
        if (enableButtons) {
            viewHolder.retryButton.setVisibility(View.VISIBLE);
            viewHolder.discardButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.retryButton.setVisibility(View.GONE);
            viewHolder.discardButton.setVisibility(View.GONE);
        }

        return view;
    }
    /**
     * Converts a UTC timestamp with milliseconds and a trailing Z into local time without seconds;
     * for example 14:30:00.000Z on a device at UTC-5 becomes 09:30, with the date shifted too when
     * the offset crosses midnight. Text in any other form is returned unchanged after the parse
     * error is logged.
     */
    private String utcToLocal(String utcDate) {
        String OUTPUT_DATE_FORMAT = "yyyy-MM-dd' 'HH:mm";
        String INPUT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

        DateFormat originalFormat = new SimpleDateFormat(INPUT_DATE_FORMAT);
        originalFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));

        java.util.Date utcDateAsDateObj=null;

        try {
            utcDateAsDateObj = originalFormat.parse(utcDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return utcDate;
        }

        DateFormat outputFormat = new SimpleDateFormat(OUTPUT_DATE_FORMAT);
        // format the Date object in the local timezone
        outputFormat.setTimeZone(TimeZone.getDefault());
        return outputFormat.format(utcDateAsDateObj);
    }

    static class ViewHolder {
        TextView messageTitle;
        TextView messageSubtitle;
        TextView messageTime;
        Button retryButton;
        Button discardButton;
    }
}
