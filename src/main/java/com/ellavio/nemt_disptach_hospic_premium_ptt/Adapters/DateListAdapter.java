/*
 * Adapts a list of DateListModel rows for a list view, each row showing a reformatted date plus
 * start and end text. getView inflates date_list_item only when no recycled view is given and
 * caches its three TextViews in a ViewHolder stored as the view's tag. Count, item and id all read
 * the list passed to the constructor, which is held by reference, so changes to it show once the
 * caller refreshes the view.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.Adapters;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.ellavio.nemt_disptach_hospic_premium_ptt.DataModels.DateListModel;
import com.ellavio.nemt_disptach_hospic_premium_ptt.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DateListAdapter extends BaseAdapter {

    Context context;
    List<DateListModel> rowItems;
    /**
     * The caller's list is kept as is, not copied, for getCount and getItem.
     */
    public DateListAdapter(Context context, List<DateListModel> items) {
        this.context = context;
        this.rowItems = items;
        animalNamesList = new ArrayList<>();
        animalNamesList.addAll(this.rowItems);
    }

    /*private view holder class*/
    private class ViewHolder {
        TextView Date;
        TextView StartTime;
        TextView EndTime;


    }
    private List<DateListModel> animalNamesList = null;

    /**
     * The android.icu SimpleDateFormat used below exists only from API level 24, hence the N
     * requirement.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);



        ViewHolder holder = null;
        // A fresh row is inflated and its views looked up once; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.date_list_item, null);
            holder = new ViewHolder();

            holder.Date = (TextView) convertView.findViewById(R.id.date);
            holder.StartTime = (TextView) convertView.findViewById(R.id.startdate);
            holder.EndTime = (TextView) convertView.findViewById(R.id.enddate);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        DateListModel rb = (DateListModel) getItem(position);
        String dateString = String.valueOf(rb.getDate());
        // The single M accepts a month of one or two digits; text that fails to parse is logged
        // and leaves date null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd");
        Date date = null;
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

// Changes the date format from yyyy-M-dd to MM-dd-yyyy; a date in another form is shown as it came
        String formattedTime = date != null ? (String) DateFormat.format("MM-dd-yyyy", date) : dateString;
        holder.Date.setText(formattedTime);

        // The literal text null, in any case, stands for a missing time and is shown as two
        // dashes.
        if (rb.getStartDate().equalsIgnoreCase("null")) {
            holder.StartTime.setText("--");
        } else {
            holder.StartTime.setText(rb.getStartDate());
        }

        if (rb.getEndDate().equalsIgnoreCase("null")) {
            holder.EndTime.setText("--");
        } else {
            holder.EndTime.setText(rb.getEndDate());
        }

        return convertView;
    }


    @Override
    public int getCount() {
        return rowItems.size();
    }

    @Override
    public Object getItem(int position) {
        return rowItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf compares with equals, so two equal items both get the index of the first.
        return rowItems.indexOf(getItem(position));
    }
}
