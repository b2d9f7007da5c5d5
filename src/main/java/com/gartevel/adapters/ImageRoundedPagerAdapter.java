/*
 * Pages a user's profile photos in a ViewPager in the same way as ImagePagerAdapter, but with
 * eight reusable cells inflated in the constructor from a square-image layout. instantiateItem
 * picks the cell at position modulo eight, loads the page's URL through PicassoHelper and adds the
 * cell to the pager. destroyItem removes it. When there is no URL, the placeholder is drawn
 * through a rounded transformation. setNewPerson together with POSITION_NONE makes the pager
 * rebuild all pages for the new user.
 */
package com.gartevel.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gartevel.R;
import com.gartevel.androidlib.models.dao.User;
import com.gartevel.androidlib.utils.Utils;
import com.gartevel.helpers.PicassoHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

public class ImageRoundedPagerAdapter extends PagerAdapter {

    private static final int BUFFER_SIZE = 8;

    private User mUser;
    private final ViewHolder[] viewBuffer = new ViewHolder[BUFFER_SIZE];
    private final View[] bufferedViews = new View[BUFFER_SIZE];
    private PageSelectListener pageSelectListener;
    private Transformation transformation;

    private static class ViewHolder {

        public ImageView imageView;

        public ViewHolder(View view) {
            imageView = (ImageView)view.findViewById(R.id.imageView);
        }

    }


    public ImageRoundedPagerAdapter(
            final Context context,
            User user
    ) {
        mUser = user;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // A throwaway RelativeLayout serves only as the inflation parent so the layout's root
        // parameters resolve. Passing false for attach keeps each cell detached until
        // instantiateItem adds it.
        ViewGroup viewGroup = new RelativeLayout(context);

        for (int i = 0; i < BUFFER_SIZE; i++) {
            bufferedViews[i] = layoutInflater.inflate(R.layout.item_squar_image, viewGroup, false);
            viewBuffer[i] = new ViewHolder(bufferedViews[i]);
        }

        // Built once and reused for every placeholder load.
        transformation = Utils.getRoundedTransform();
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

        // Slot is position modulo eight. For example, page 9 reuses the cell of page 1.
        int actualPosition = position % BUFFER_SIZE;

        ViewHolder holder = viewBuffer[actualPosition];
        View item = bufferedViews[actualPosition];

        String imageUrl;
        // A null or empty photo list gives one page, which shows getFirstPick.
        if (mUser.getpProf() == null || mUser.getpProf().isEmpty())
            imageUrl = mUser.getFirstPick();
        else
            imageUrl = mUser.getpProf().get(position);
        if (imageUrl != null && imageUrl.length() > 0) {
            // URL loads go through PicassoHelper. In this method the rounded transform is applied
            // explicitly only on the placeholder path.
            PicassoHelper.load(parent.getContext(), imageUrl).into(holder.imageView);
        } else {
            Picasso.with(parent.getContext()).load(R.drawable.placeholder_avatar).transform(transformation).into(holder.imageView);
        }

        parent.addView(item);

        // The listener consumes every touch that reaches this cell.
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

    public void setPageSelectListener(PageSelectListener pageSelectListener) {
        this.pageSelectListener = pageSelectListener;
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager discard and re-create pages on each notifyDataSetChanged, so a new
        // user's photos replace the old ones.
        return POSITION_NONE;
    }

    public interface PageSelectListener {

        void onPageSelected(int position);

    }

}
