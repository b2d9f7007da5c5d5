/*
 * Builds Picasso image requests that share one bitmap format, one target size, centerInside
 * scaling and one rounded transformation. Callers get the RequestCreator back and finish it
 * themselves, for example with into() or fetch().
 */
package com.gartevel.helpers;

import android.content.Context;
import android.graphics.Bitmap;

import com.gartevel.R;
import com.gartevel.androidlib.Constants;
import com.gartevel.androidlib.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

/**
 * This class has static methods for easy load and fetch of image using {@link com.squareup.picasso.Picasso}.
 * All images must be resized to {@link PicassoHelper#W} and {@link PicassoHelper#H}
 */
public class PicassoHelper {

    /**
     * Target size for every request. centerInside keeps the aspect ratio, so the image fits within
     * W by H without cropping.
     */
    private static final int W = Constants.W_600, H = Constants.H_600;
    private static Transformation transformation = Utils.getRoundedTransform();
    /**
     * RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves bitmap memory but
     * drops transparency.
     */
    private static Bitmap.Config config = Bitmap.Config.RGB_565;

    /**
     * Shows the avatar placeholder while the image loads and when loading fails.
     */
    public static RequestCreator load(final Context context, final String url){
        return Picasso.with(context)
                .load(url)
                .config(config)
                .resize(W, H)
                .centerInside()
                .transform(transformation)
                .placeholder(R.drawable.placeholder_avatar)
                .error(R.drawable.placeholder_avatar);
    }

	/**
	 * Same request as load but without a placeholder, which suits prefetching where nothing is
	 * shown while loading. Failures still fall back to the avatar drawable.
	 */
	public static RequestCreator fetch(final Context context, final String url){
        return Picasso.with(context)
                .load(url)
                .config(config)
                .resize(W, H)
                .centerInside()
                .error(R.drawable.placeholder_avatar)
                .transform(transformation);
	}


}
