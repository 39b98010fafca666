/*
 * Binds a caller-owned list of NotificationItem entries to rows of the notification layout, and
 * hands a tapped entry to one listener supplied at construction. The list is held by reference and
 * read on every count and bind call. The date is formatted fresh at each bind from the item's
 * millisecond value.
 */
package com.melvarel.fipiplayer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Shows each notification's title and date. A tap passes the bound item to the listener.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
    ArrayList<NotificationItem> notifications;
    Context context;
    OnNotificationClickListener listener;

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NotificationViewHolder(LayoutInflater.from(context).inflate(R.layout.notification, parent, false));
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        final NotificationItem item = notifications.get(position);
        holder.titleText.setText(item.getTitle());
        // DateFormat.format accepts the long as a Number and treats it as milliseconds since the
        // epoch. A new formatter is built per bind with the default locale, so the full month name
        // from "MMMM" follows the device language.
        holder.dateText.setText(new SimpleDateFormat("dd MMMM yyyy HH:mm").format(item.date));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item captured at this bind is passed, not a lookup by position, so the tap
                // reports the entry this row shows.
                listener.onNotificationClick(item);
            }
        });
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText, dateText;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.title);
            dateText = itemView.findViewById(R.id.date);
        }
    }

    public interface OnNotificationClickListener {
        void onNotificationClick(NotificationItem item);
    }

    public NotificationAdapter(Context context, ArrayList<NotificationItem> notifications, OnNotificationClickListener listener) {
        this.context = context;
        this.notifications = notifications;
        this.listener = listener;
    }
}
