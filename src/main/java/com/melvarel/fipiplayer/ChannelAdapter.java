/*
 * Binds a caller-owned list of SessionInfo channels to rows inflated from the channel layout, and
 * sends every tap to one listener supplied at construction. The list is held by reference, so the
 * owner changes it in place and then notifies the adapter. Each bind sets the row's two click
 * handlers again, so a recycled holder always reports the channel it shows now.
 */
package com.melvarel.fipiplayer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each channel's name in a focusable row. A tap on the row selects the channel; the maximize
 * control asks for it in full screen.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {
    /**
     * Not copied: getItemCount and onBindViewHolder read this same list on every call, so it must
     * match what the adapter was last told about.
     */
    ArrayList<SessionInfo> channels;
    Context context;
    /**
     * One listener receives both kinds of tap from every row; it is called on the first tap, so it
     * must be non-null by then.
     */
    OnChannelClickListener listener;

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChannelViewHolder(LayoutInflater.from(context).inflate(R.layout.channel, parent, false));
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, final int position) {
        // The channel and position are captured at bind time, so a tap reports the values from
        // this bind even if the list has changed since.
        final SessionInfo channel = channels.get(position);
        holder.nameText.setText(channel.getName());
        // Setting the handler on each bind replaces the one left by the row's previous channel
        // when the holder is recycled.
        holder.selectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onChannelSelected(position, channel);
            }
        });
        // The maximize tap passes only the channel and no position, unlike the row tap.
        holder.maximizeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMaximizeClick(channel);
            }
        });
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout selectLayout;
        public TextView nameText;
        public View maximizeView;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            // The channel layout must contain rl1, channel_name and maximize; if one is missing,
            // the field is null and binding throws.
            selectLayout = itemView.findViewById(R.id.rl1);
            nameText = itemView.findViewById(R.id.channel_name);
            maximizeView = itemView.findViewById(R.id.maximize);
        }
    }

    public interface OnChannelClickListener {
        void onChannelSelected(int position, SessionInfo channel);

        void onMaximizeClick(SessionInfo channel);
    }

    public ChannelAdapter(Context context, ArrayList<SessionInfo> channels, OnChannelClickListener listener) {
        this.context = context;
        this.channels = channels;
        this.listener = listener;
    }
}
