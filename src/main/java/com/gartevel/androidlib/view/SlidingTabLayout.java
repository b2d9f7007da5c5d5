package com.gartevel.androidlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of icon tabs ({@link SlidingTabStrip}) bound to an {@link ObservableViewFlipper}: tapping
 * a tab shows that page, and a page shown on the flipper selects its tab.
 */
public class SlidingTabLayout extends HorizontalScrollView {

  public interface TabColorizer {
    int getIndicatorColor(int position);
  }

  public interface TabClickListener {
    /** Called before the current index changes to indexTo. */
    void onClick(View v, int indexFrom, int indexTo);
  }

  private final SlidingTabStrip tabStrip;
  private boolean distributeEvenly;
  private int currentIndex;
  private ObservableViewFlipper viewFlipper;
  private TabClickListener tabClickListener;

  private final OnClickListener tabOnClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      // The tab is found at click time, because a caller may wrap a tab view in another view
      // that takes its place in the strip.
      View tab = v;
      ViewParent parent = tab.getParent();
      while (parent != tabStrip && parent instanceof View) {
        tab = (View) parent;
        parent = tab.getParent();
      }
      int index = tabStrip.indexOfChild(tab);
      if (index < 0) {
        return;
      }
      if (tabClickListener != null) {
        tabClickListener.onClick(v, currentIndex, index);
      }
      setCurrentIndex(index);
      if (viewFlipper != null && viewFlipper.getDisplayedChild() != index) {
        viewFlipper.setDisplayedChild(index);
      }
    }
  };

  public SlidingTabLayout(Context context) {
    this(context, null);
  }

  public SlidingTabLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    setHorizontalScrollBarEnabled(false);
    // Lets the strip fill the width, so evenly distributed tabs share it.
    setFillViewport(true);
    tabStrip = new SlidingTabStrip(context);
    addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
  }

  public void setCustomTabColorizer(TabColorizer tabColorizer) {
    tabStrip.setCustomTabColorizer(tabColorizer);
  }

  public void setDistributeEvenly(boolean distributeEvenly) {
    this.distributeEvenly = distributeEvenly;
  }

  public void setTabClickListener(TabClickListener tabClickListener) {
    this.tabClickListener = tabClickListener;
  }

  public SlidingTabStrip getTabStrip() {
    return tabStrip;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  /**
   * Makes one icon tab per drawable id. The drawables are expected to be state lists: the current
   * tab is marked selected.
   */
  public void setStripIcons(int... drawableIds) {
    tabStrip.removeAllViews();
    for (int drawableId : drawableIds) {
      ImageView tab = new ImageView(getContext());
      tab.setImageResource(drawableId);
      tab.setScaleType(ImageView.ScaleType.CENTER);
      LinearLayout.LayoutParams lp;
      if (distributeEvenly) {
        lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
      } else {
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
      }
      tab.setLayoutParams(lp);
      tab.setOnClickListener(tabOnClickListener);
      tabStrip.addView(tab);
    }
    setCurrentIndex(currentIndex);
  }

  public void setViewFlipper(ObservableViewFlipper viewFlipper) {
    this.viewFlipper = viewFlipper;
    viewFlipper.setObserver(new ObservableViewFlipper.Observer() {
      @Override
      public void onDisplayedChildChanged(int index) {
        setCurrentIndex(index);
      }
    });
    setCurrentIndex(viewFlipper.getDisplayedChild());
  }

  private void setCurrentIndex(int index) {
    currentIndex = index;
    for (int i = 0; i < tabStrip.getChildCount(); i++) {
      tabStrip.getChildAt(i).setSelected(i == index);
    }
    tabStrip.setSelectedPosition(index);
  }
}
