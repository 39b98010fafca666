/*
 * Binds a caller-owned list of RecordingItem entries to rows of the recording layout, and hands a
 * tapped entry to one listener. Each bind decodes the thumbnail file on the calling thread, shows
 * only the file's last path segment, and turns the duration in seconds into minutes and seconds.
 */
package com.melvarel.fipiplayer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows each recording's thumbnail, file name and length. A tap passes the bound item to the
 * listener.
 */
public class RecordingAdapter extends RecyclerView.Adapter<RecordingAdapter.RecordingViewHolder> {
    ArrayList<RecordingItem> recordings;
    Context context;
    OnRecordingClickListener listener;

    @Override
    public int getItemCount() {
        return recordings.size();
    }

    @Override
    public RecordingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecordingViewHolder(LayoutInflater.from(context).inflate(R.layout.recording, parent, false));
    }

    @Override
    public void onBindViewHolder(RecordingViewHolder holder, int position) {
        final RecordingItem item = recordings.get(position);
        // BitmapFactory.decodeFile returns null for a missing or undecodable file, and setting
        // null clears the image. A recycled row therefore never keeps another recording's
        // thumbnail.
        holder.thumbnailImage.setImageBitmap(BitmapFactory.decodeFile(item.thumbnailPath));
        // Only the last path segment is shown; the folder part of filePath is dropped.
        holder.nameText.setText(new File(item.filePath).getName());
        // Seconds become mm:ss, and minutes are not capped at 59. For example, 125 gives 02:05 and
        // 3725 gives 62:05. Locale.US keeps the digits ASCII whatever the device language.
        holder.durationText.setText(String.format(Locale.US, "%02d:%02d", item.duration / 60, item.duration % 60));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRecordingClick(item);
            }
        });
    }

    public class RecordingViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnailImage;
        public TextView nameText, durationText;

        public RecordingViewHolder(View itemView) {
            super(itemView);
            thumbnailImage = itemView.findViewById(R.id.thumbnail);
            nameText = itemView.findViewById(R.id.name);
            durationText = itemView.findViewById(R.id.duration);
        }
    }

    public interface OnRecordingClickListener {
        void onRecordingClick(RecordingItem item);
    }

    public RecordingAdapter(Context context, ArrayList<RecordingItem> recordings, OnRecordingClickListener listener) {
        this.context = context;
        this.recordings = recordings;
        this.listener = listener;
    }
}
