/*
 * Shows venues as rows with a name, an optional distance in kilometres, optional HTML info and up
 * to four images. The caller supplies the list and one click listener, which is attached to each
 * inflated row. RecyclerView then binds rows by position. Each bind resets the image slots first
 * because holders are reused.
 */
package com.gartevel.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartevel.R;
import com.gartevel.androidlib.models.dao.Venue;
import com.gartevel.androidlib.view.SquareImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class VenuesAdapter extends RecyclerView.Adapter<VenuesAdapter.ViewHolder> {

    private View.OnClickListener onClickListener;

    private final List<Venue> venues;

    public VenuesAdapter(List<Venue> venues, View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        this.venues = venues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_venue, parent, false);
        v.setOnClickListener(onClickListener);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Venue venue = venues.get(position);
        holder.text.setText(venue.getVenueName());
        // A distance of zero or less leaves the line blank instead of showing 0 km.
        if(venue.getDistance() > 0) {
            holder.subText.setText(String.format("%s km", venue.getDistance()));
        } else {
            holder.subText.setText("");
        }

        if(venue.getInfo() != null) {
            holder.infoText.setVisibility(View.VISIBLE);
            // The info string is parsed as HTML, so its markup renders as styled text.
            holder.infoText.setText(Html.fromHtml(venue.getInfo()));
        } else {
            holder.infoText.setVisibility(View.GONE);
        }
        // All slots are reset because a recycled holder may still show an earlier venue's images.
        // INVISIBLE keeps each slot's space so images stay in fixed positions, and the container
        // stays hidden unless some image is shown.
        holder.image1.setVisibility(View.INVISIBLE);
        holder.image2.setVisibility(View.INVISIBLE);
        holder.image3.setVisibility(View.INVISIBLE);
        holder.image4.setVisibility(View.INVISIBLE);
        holder.imagesContainer.setVisibility(View.GONE);

        if(venue.getImages() != null && venue.getImages().size() > 0) {
            // At most four entries are read, with slot i matching list index i, and null or empty
            // URLs leave their slot invisible. For example, [a, "", c] shows slots 0 and 2, and a
            // list of six fills only the first four.
            for(int i = 0; i < Math.min(venue.getImages().size(), holder.images.length); i++) {
                String image = venue.getImages().get(i);
                if(image != null && !image.isEmpty()) {
                    holder.imagesContainer.setVisibility(View.VISIBLE);
                    holder.images[i].setVisibility(View.VISIBLE);
                    Picasso.with(holder.text.getContext())
                            .load(image)
                            .placeholder(R.drawable.placeholder_image)
                            .into(holder.images[i]);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return venues.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView text;
        public TextView subText;
        public TextView infoText;

        public View imagesContainer;
        public SquareImageView image1;
        public SquareImageView image2;
        public SquareImageView image3;
        public SquareImageView image4;

        /**
         * Ordered view of image1 to image4, so the bind loop can index slots by list position.
         */
        public SquareImageView[] images = new SquareImageView[4];

        public ViewHolder(View v) {
            super(v);
            text = (TextView) v.findViewById(R.id.text);
            subText = (TextView) v.findViewById(R.id.subText);
            infoText = (TextView) v.findViewById(R.id.infoText);

            image1 = (SquareImageView) v.findViewById(R.id.image1);
            image2 = (SquareImageView) v.findViewById(R.id.image2);
            image3 = (SquareImageView) v.findViewById(R.id.image3);
            image4 = (SquareImageView) v.findViewById(R.id.image4);
            imagesContainer = v.findViewById(R.id.imagesContainer);

            images[0] = image1;
            images[1] = image2;
            images[2] = image3;
            images[3] = image4;
        }
    }
}
