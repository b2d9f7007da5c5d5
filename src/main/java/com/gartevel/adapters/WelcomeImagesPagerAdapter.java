/*
 * Supplies the three pages of a welcome pager, each a full-size image view built in code from a
 * fixed drawable list. The same drawables are reported as icons for a page indicator.
 */
package com.gartevel.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gartevel.R;
import com.gartevel.androidlib.view.SquareImageView;
import com.viewpagerindicator.IconPagerAdapter;

public class WelcomeImagesPagerAdapter extends PagerAdapter implements IconPagerAdapter {

    private static final int[] WELCOME_IMAGES = new int[]{R.drawable.ic_welcome_image_1,
            R.drawable.ic_welcome_image_2, R.drawable.ic_welcome_image_3};

    Context mContext;
    LayoutInflater mLayoutInflater;

    public WelcomeImagesPagerAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SquareImageView imageView = new SquareImageView(mContext);
        imageView.setImageResource(WELCOME_IMAGES[position]);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(lp);

        // The view itself is returned as the page key; isViewFromObject compares against it and
        // destroyItem removes it.
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getIconResId(int index) {
        // The modulo wraps any index past the end, so 4 maps to the second image.
        return WELCOME_IMAGES[index % WELCOME_IMAGES.length];
    }

    @Override
    public int getCount() {
        return WELCOME_IMAGES.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }
}
