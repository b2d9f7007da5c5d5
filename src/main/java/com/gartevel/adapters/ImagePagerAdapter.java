/*
 * Shows a user's profile photos in a ViewPager, one square image per page, reusing a fixed ring of
 * four image views created in the constructor. instantiateItem takes the view at position modulo
 * four, loads that page's photo URL into it with Picasso and adds it to the pager. destroyItem
 * removes it again. A user with no photo list gets a single page showing their first picture, or a
 * placeholder if that is empty. setNewPerson swaps the user, and because getItemPosition returns
 * POSITION_NONE, the pager rebuilds every page.
 */
package com.gartevel.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gartevel.R;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.view.SquareImageView;
import com.squareup.picasso.Picasso;

public class ImagePagerAdapter extends PagerAdapter {

    private static final int BUFFER_SIZE = 4;

    private User mUser;
    private final ViewHolder[] viewBuffer = new ViewHolder[BUFFER_SIZE];
    private final View[] bufferedViews = new View[BUFFER_SIZE];

    private static class ViewHolder {

        public ImageView imageView;

        public ViewHolder(View view) {
            imageView = (ImageView)view;
        }

    }


    public ImagePagerAdapter(
            final Context context,
            User user
    ) {
        mUser = user;

        for (int i = 0; i < BUFFER_SIZE; i++) {
            bufferedViews[i] = new SquareImageView(context);
            viewBuffer[i] = new ViewHolder(bufferedViews[i]);
        }

    }

    public void setNewPerson(User user) {
        mUser = user;
        notifyDataSetChanged();
    }

    public User getShowUser(){
        return mUser;
    }

    @Override
    public Object instantiateItem(final ViewGroup parent, int position) {

        // Pages four apart share one view. For example, pages 1 and 5 both use slot 1.
        int actualPosition = position % BUFFER_SIZE;

        ViewHolder holder = viewBuffer[actualPosition];
        View item = bufferedViews[actualPosition];

        String imageUrl;
        // A null or empty photo list gives exactly one page (see getCount), which shows
        // getFirstPick.
        if (mUser.getpProf() == null || mUser.getpProf().isEmpty())
            imageUrl = mUser.getFirstPick();
        else
            imageUrl = mUser.getpProf().get(position);
        if (imageUrl != null && imageUrl.length() > 0) {
            Picasso.with(parent.getContext()).load(imageUrl).placeholder(R.drawable.placeholder_avatar).into(holder.imageView);
        } else {
            Picasso.with(parent.getContext()).load(R.drawable.placeholder_avatar).into(holder.imageView);
        }

        parent.addView(item);

        // The listener consumes every touch that reaches this page view.
        item.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return item;
    }

    @Override
    public void destroyItem(ViewGroup parent, int position, Object view) {
        parent.removeView((View) view);
    }

    @Override
    public int getCount() {
        // A null user gives 0 pages. A missing or empty photo list gives 1 page. Otherwise there
        // is one page per photo.
        return mUser == null ? 0 : mUser.getpProf() == null || mUser.getpProf().isEmpty() ? 1 : mUser.getpProf().size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every existing page as gone on each notifyDataSetChanged, so the new
        // user's photos are loaded.
        return POSITION_NONE;
    }

    public interface PageSelectListener {

        public void onPageSelected(int position);

    }

}
