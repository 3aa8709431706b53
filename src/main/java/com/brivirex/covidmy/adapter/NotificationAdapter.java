/*
 * Binds a list of Notification models to RecyclerView rows and forwards taps to a listener.
 * Listeners are attached once per holder in onCreateViewHolder, and they read the holder's
 * position at click time, so a recycled holder needs no new listeners. The list is kept by
 * reference, so the owner's changes appear once the adapter is notified.
 */
package com.brivirex.covidmy.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivirex.covidmy.R;
import com.brivirex.covidmy.model.Notification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Notification rows (title, text, date); unread ones have a bold title and a marker. Taps on the
 * icon or the row and long taps go to the listener with the row's position.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.MyViewHolder> {

    private final Context mContext;
    private final ArrayList<Notification> notifications;
    private final NotificationAdapterListener listener;
    /**
     * One formatter serves every bind and shows a two-digit day and month and a four-digit year in
     * the default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

    public NotificationAdapter(Context mContext, ArrayList<Notification> notifications, NotificationAdapterListener listener) {
        this.mContext = mContext;
        this.notifications = notifications;
        this.listener = listener;
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView alert;
        final TextView date;
        final View unread;

        MyViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.notification_icon);
            title = view.findViewById(R.id.notification_title);
            alert = view.findViewById(R.id.notification_alert);
            date = view.findViewById(R.id.notification_date);
            unread = view.findViewById(R.id.notification_unread);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.notification_list_row, parent, false);
        MyViewHolder holder = new MyViewHolder(itemView);
        // The position is read when the click happens; it is RecyclerView.NO_POSITION (-1) if the
        // item was removed before then, and the listener receives that value.
        holder.icon.setOnClickListener(v -> listener.onIconClicked(holder.getBindingAdapterPosition()));
        itemView.setOnClickListener(v -> listener.onMessageRowClicked(holder.getBindingAdapterPosition()));
        itemView.setOnLongClickListener(v -> {
            listener.onRowLongClicked(holder.getBindingAdapterPosition());
            // Returning true consumes the long press, so no normal click follows it.
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Notification notification = notifications.get(position);
        // Only the exact status "unread" counts; any other value, including null, is shown as
        // read.
        boolean isUnread = "unread".equals(notification.getStatus());
        holder.title.setText(notification.getTitle());
        holder.title.setTypeface(null, isUnread ? Typeface.BOLD : Typeface.NORMAL);
        holder.alert.setText(notification.getAlert());
        holder.date.setText(dateFormat.format(notification.getCreate_datetime()));
        // INVISIBLE rather than GONE keeps the marker's space, so read and unread rows lay out the
        // same.
        holder.unread.setVisibility(isUnread ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    public interface NotificationAdapterListener {
        void onIconClicked(int position);

        void onMessageRowClicked(int position);

        void onRowLongClicked(int position);
    }
}
