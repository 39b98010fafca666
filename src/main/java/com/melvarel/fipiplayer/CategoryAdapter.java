/*
 * Shows a list of Category objects as RecyclerView rows, each with its name and channel count. A
 * tap on a row's select layout is passed to the listener given at construction. onCreateViewHolder
 * and onBindViewHolder delegate to createCategoryViewHolder and bindCategory. The constructor
 * stores the caller's list itself, not a copy, so whoever changes that list has to notify the
 * adapter.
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

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    /**
     * The constructor replaces this empty list.
     */
    ArrayList<Category> categories = new ArrayList<>();
    Context context;
    OnCategoryClickListener listener;

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCategoryViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        bindCategory(holder, position);
    }

    public void bindCategory(CategoryViewHolder holder, int position){
        final Category category = categories.get(position);
        holder.nameText.setText(category.name);
        // Appending to "" turns the count into text. Passing the int straight to setText would
        // make it look up a string resource id instead.
        holder.countText.setText(category.channelCount + "");

        // The click listener is set again on every bind because holders are recycled. Each binding
        // captures the category at the current position.
        holder.selectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCategoryClick(category);
            }
        });
    }

    public CategoryViewHolder createCategoryViewHolder(ViewGroup parent, int viewType){
        // Inflates with attachToRoot false because RecyclerView attaches the row view itself.
        return new CategoryViewHolder(LayoutInflater.from(context).inflate(R.layout.category, parent, false));
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout selectLayout;
        public TextView nameText, countText;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            selectLayout = itemView.findViewById(R.id.select_category);
            nameText = itemView.findViewById(R.id.category_name);
            countText = itemView.findViewById(R.id.channel_count);
        }
    }

    public interface OnCategoryClickListener {
        void onCategoryClick(Category category);
    }

    public CategoryAdapter(Context context, ArrayList<Category> categories, OnCategoryClickListener listener){
        this.context = context;
        this.categories = categories;
        this.listener = listener;
    }


}
