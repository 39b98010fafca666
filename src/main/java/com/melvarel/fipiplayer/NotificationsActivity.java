/*
 * Shows the server's notifications in a vertical list and opens one in a dialog when it is tapped.
 * onCreate builds the list and hands it to NotificationAdapter, then calls loadNotifications.
 * loadNotifications fetches a JSON array in the background and, on the main thread, appends one
 * NotificationItem per entry before telling the adapter to refresh.
 */
package com.melvarel.fipiplayer;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsActivity extends BaseActivity {
    RecyclerView notificationList;
    /**
     * Filled only on the main thread by loadNotifications; created in onCreate before it is passed
     * to the adapter.
     */
    ArrayList<NotificationItem> notifications;
    NotificationAdapter adapter;

    public void goBack(View v) {
        finish();
    }

    /**
     * Appends without clearing first, so each extra call adds the whole server list again.
     */
    public void loadNotifications() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // The fetch runs in the background; parsing and list changes are done on the main
                // thread, where the adapter is used.
                final String response = fetch(AppUtils.baseUrl + "get-notifications.php");
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Each entry needs id, title, content and a numeric date. The first
                            // bad entry stops the loop, but entries added before it remain.
                            JSONArray items = new JSONArray(response);
                            for(int i = 0; i < items.length(); i++) {
                                JSONObject object = items.getJSONObject(i);
                                int id = object.getInt("id");
                                String title = object.getString("title");
                                String content = object.getString("content");
                                long date = object.getLong("date");
                                NotificationItem item = new NotificationItem();
                                item.setId(id);
                                item.setTitle(title);
                                item.setContent(content);
                                item.setDate(date);
                                notifications.add(item);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Runs even after a parse failure, so partial results are shown; a
                        // response that is not a JSON array leaves the list unchanged.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        notificationList = findViewById(R.id.notifications);
        notificationList.setLayoutManager(new LinearLayoutManager(this));
        notificationList.setItemAnimator(new DefaultItemAnimator());
        // Created before the adapter and before loadNotifications runs, so both work with a list
        // that is not null.
        notifications = new ArrayList<>();
        adapter = new NotificationAdapter(this, notifications, new NotificationAdapter.OnNotificationClickListener() {
            @Override
            public void onNotificationClick(NotificationItem item) {
                // Inflated without a parent because the dialog supplies its own container.
                View root = LayoutInflater.from(NotificationsActivity.this).inflate(R.layout.read_notification, null);
                TextView titleTextView = root.findViewById(R.id.title);
                TextView contentTextView = root.findViewById(R.id.content);
                titleTextView.setText(item.getTitle());
                contentTextView.setText(item.getContent());
                // Non-cancelable, so only the close button dismisses it. That listener is attached
                // after create because it needs the final dialog reference.
                final AlertDialog dialog = new AlertDialog.Builder(NotificationsActivity.this)
                        .setView(root)
                        .setCancelable(false)
                        .create();

                Button closeNotification = root.findViewById(R.id.close_notification);
                closeNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
        notificationList.setAdapter(adapter);
        loadNotifications();
    }
}
