/*
 * Binds a list of ImageContainable items to rows of the item_common_fb_item layout, showing each
 * item's name and its picture. Picasso loads the picture and shows a placeholder avatar while the
 * load runs. A single click listener, given at construction, is attached to every row view when
 * the view is created, so the listener has to work out from the View which item was tapped. The
 * list is kept by reference, so the adapter reads whatever the caller's list holds at bind time.
 */
package com.gartevel.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartevel.R;
import com.gartevel.androidlib.models.response.ImageContainable;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Picture and name of each common friend or interest, for the horizontal lists of the details
 * screens.
 */
public class CommonFbItemsAdapter extends RecyclerView.Adapter<CommonFbItemsAdapter.ViewHolder> {

    private List<ImageContainable> items;
    private View.OnClickListener clickListener;

    public CommonFbItemsAdapter(List<ImageContainable> items, View.OnClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView titleText;

        public ViewHolder(View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.imageView);
            titleText = (TextView) v.findViewById(R.id.titleText);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_common_fb_item, parent, false);
        // Set once per created view, not on each bind, so a recycled row keeps the same listener;
        // the listener receives the row View, not a position.
        v.setOnClickListener(clickListener);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position comes from RecyclerView and stays below getItemCount, which is items.size(); a
        // null items list throws here and in getItemCount.
        ImageContainable item = items.get(position);
        holder.titleText.setText(item.getName());
        // Picasso ties the request to the ImageView, so binding a recycled row starts a load for
        // the new item's URL on the same view.
        Picasso.with(holder.imageView.getContext()).load(item.getPictureUrl())
                .placeholder(R.drawable.placeholder_avatar).into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
