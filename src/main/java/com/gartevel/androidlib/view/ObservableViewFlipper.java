package com.gartevel.androidlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * A ViewFlipper that tells its observer whenever the displayed child is set (showNext and
 * showPrevious also go through setDisplayedChild).
 */
public class ObservableViewFlipper extends ViewFlipper {
  private Observer observer;

  public ObservableViewFlipper(Context context) {
    super(context);
  }

  public ObservableViewFlipper(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setObserver(Observer observer) {
    this.observer = observer;
  }

  @Override
  public void setDisplayedChild(int whichChild) {
    super.setDisplayedChild(whichChild);
    if (observer != null) {
      observer.onDisplayedChildChanged(getDisplayedChild());
    }
  }

  public interface Observer {
    void onDisplayedChildChanged(int index);
  }
}
