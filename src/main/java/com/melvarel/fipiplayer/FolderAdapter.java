/*
 * Binds a caller-owned list of FileItem rows to the folder layout, and routes each tap by the
 * item's type to one of two listener calls. Only type 3 is treated as the way up. Every other
 * type, including the default 0, is shown with its name and count and goes to onFileSelected.
 */
package com.melvarel.fipiplayer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows a folder's name and entry count; a tap on it passes it to onFileSelected. The type 3 row is
 * the way up, and a tap on it passes it to onUpSelected.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
    ArrayList<FileItem> files;
    Context context;
    OnFolderClickListener listener;

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FolderViewHolder(LayoutInflater.from(context).inflate(R.layout.folder, parent, false));
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        final FileItem item = files.get(position);
        // Both views are written in each branch, so a holder recycled from a folder row doesn't
        // keep that folder's count under the "..".
        if (item.type == 3) {
            holder.nameText.setText("..");
            holder.countText.setText("");
        } else {
            holder.nameText.setText(item.getName());
            // The int becomes text through concatenation; an item whose count was never set shows
            // "0".
            holder.countText.setText(item.count + "");
        }
        // The tap checks the same type test as the display, so the row shown as ".." is the one
        // that calls onUpSelected.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item.type == 3) {
                    listener.onUpSelected(item);
                } else {
                    listener.onFileSelected(item);
                }
            }
        });
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText, countText;

        public FolderViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name);
            countText = itemView.findViewById(R.id.count);
        }
    }

    /**
     * onFileSelected receives every row whose type is not 3, whatever its type value.
     */
    public interface OnFolderClickListener {
        void onFileSelected(FileItem item);

        void onUpSelected(FileItem item);
    }

    public FolderAdapter(Context context, ArrayList<FileItem> files, OnFolderClickListener listener) {
        this.context = context;
        this.files = files;
        this.listener = listener;
    }
}
