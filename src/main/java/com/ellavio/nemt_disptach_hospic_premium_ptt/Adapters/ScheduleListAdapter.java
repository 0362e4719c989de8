/*
 * Binds schedule trips to list rows and reuses inflated rows through a holder kept in each row's
 * tag. A pickup time of "11:59" is shown as "WC", and numeric status codes are mapped to readable
 * labels.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ellavio.nemt_disptach_hospic_premium_ptt.DataModels.SchedualListMangerDataModel.SchedualObjectDataModel;
import com.ellavio.nemt_disptach_hospic_premium_ptt.R;

import java.util.List;

public class ScheduleListAdapter extends BaseAdapter {

    Context context;
    /**
     * The caller's list is kept as is, not copied, so its owner changes it and then calls
     * notifyDataSetChanged, as ScheduleScreenFragment does.
     */
    List<SchedualObjectDataModel> rowItems;

    public ScheduleListAdapter(Context context, List<SchedualObjectDataModel> items) {
        this.context = context;
        this.rowItems = items;
    }

    /*private view holder class*/
    private class ViewHolder {
        TextView PickupTime;
        TextView ClientName;
        TextView PickupAddress;
        TextView DropAddress;
        TextView Status;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A row is inflated and its views are looked up only when there is no recycled view.
        // Otherwise the cached holder is read back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.schedule_list_item, parent, false);
            holder = new ViewHolder();
            holder.PickupTime = (TextView) convertView.findViewById(R.id.pickupTimeTV);
            holder.ClientName = (TextView) convertView.findViewById(R.id.clientNameTV);
            holder.PickupAddress = (TextView) convertView.findViewById(R.id.pickupAddressTV);
            holder.DropAddress = (TextView) convertView.findViewById(R.id.dropAddressTV);
            holder.Status = (TextView) convertView.findViewById(R.id.statusTV);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SchedualObjectDataModel trip = (SchedualObjectDataModel) getItem(position);
        // The exact value "11:59", compared ignoring case, shows "WC"; every other time is shown
        // unchanged.
        if (trip.pck_time.equalsIgnoreCase("11:59")) {
            holder.PickupTime.setText("WC");
        } else {
            holder.PickupTime.setText(trip.pck_time);
        }
        holder.ClientName.setText(trip.trip_user);
        holder.PickupAddress.setText(trip.pck_add);
        holder.DropAddress.setText(trip.drp_add);
        holder.Status.setText(statusText(trip.status));
        return convertView;
    }

    /**
     * Unknown codes fall through unchanged, so status "2" is displayed as "2".
     */
    private String statusText(String status) {
        switch (status) {
            case "9":
                return "New";
            case "5":
                return "Acknowledged";
            case "10":
                return "Arrived";
            case "6":
                return "Picked";
            case "4":
                return "Dropped";
            case "7":
                return "Not at home";
            case "8":
                return "Not going";
            case "3":
                return "Cancelled";
            default:
                return status;
        }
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
        // The position serves as the id, so ids are not stable when the list's contents change.
        return position;
    }
}
