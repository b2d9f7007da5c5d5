package com.gartevel.androidlib.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;

/**
 * A ProgressDialog whose show() and dismiss() do nothing when its window is gone.
 */
public class QuietProgressDialog extends ProgressDialog {

  public QuietProgressDialog(Context context, int theme) {
    super(context, theme);
  }

  @Override
  public void show() {
    try {
      super.show();
    } catch (WindowManager.BadTokenException e) {
      // The activity's window is gone.
    } catch (IllegalArgumentException e) {
      // The view is no longer attached to the window manager.
    }
  }

  @Override
  public void dismiss() {
    try {
      super.dismiss();
    } catch (WindowManager.BadTokenException e) {
      // The activity's window is gone.
    } catch (IllegalArgumentException e) {
      // The view is no longer attached to the window manager.
    }
  }
}
