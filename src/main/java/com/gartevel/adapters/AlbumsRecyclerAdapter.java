/*
 * Binds a list of image-bearing items to a RecyclerView of rounded image cells, each with an
 * optional caption. onCreateViewHolder inflates one cell and attaches the shared click listener to
 * its root, and onBindViewHolder fills the cell from the item at that position, loading its
 * picture with Picasso. The caption is hidden when setHideLabels(true) has been called or when the
 * item has no name.
 */
package com.gartevel.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartevel.R;
import com.gartevel.androidlib.models.response.ImageContainable;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AlbumsRecyclerAdapter extends RecyclerView.Adapter<AlbumsRecyclerAdapter.ViewHolder> {

    private List<ImageContainable> imageContents;
    /**
     * One listener is shared by every cell, so a handler must work out which item was tapped from
     * the view it receives.
     */
    private View.OnClickListener clickListener;

    /**
     * Read only at bind time, so after a change, rows already on screen keep their old caption
     * state until they are rebound.
     */
    private boolean hideLabels;

    public AlbumsRecyclerAdapter(List<ImageContainable> imageContents, View.OnClickListener clickListener) {
        this.imageContents = imageContents;
        this.clickListener = clickListener;
    }

    public void setHideLabels(boolean hideLabels) {
        this.hideLabels = hideLabels;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public RoundedImageView imageView;
        public TextView titleText;

        public ViewHolder(View v) {
            super(v);
            imageView = (RoundedImageView)v.findViewById(R.id.imageView);
            titleText = (TextView)v.findViewById(R.id.titleText);
        }

    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_squar_rounded_image, parent, false);
        v.setOnClickListener(clickListener);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ImageContainable imageContent = imageContents.get(position);
        // Both branches set visibility because holders are reused. GONE rather than INVISIBLE
        // means a hidden caption takes no space.
        if (imageContent.getName() != null && !hideLabels) {
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleText.setText(imageContent.getName());
        } else {
            holder.titleText.setVisibility(View.GONE);
        }
        Picasso.with(holder.imageView.getContext()).load(imageContent.getPictureUrl()).into(holder.imageView);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return imageContents.size();
    }

}
