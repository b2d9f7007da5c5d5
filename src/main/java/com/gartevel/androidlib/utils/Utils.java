/*
 * Static helpers for an Android app's UI and network code: turning Retrofit failures into text and
 * error dialogs, building alert and progress dialogs, formatting times, converting units, and
 * reading device, locale, version and push-registration data. The context form of
 * handleRetrofitErrorQuietly runs the plain form first, then parses its text as JSON and feeds
 * showErrorDialog. State shared across calls lives in static fields: one cached locale, filled
 * under lock by both getCurrentLocale overloads, and four date formatters reused by the format
 * methods. openCamera depends on createImageFile, which takes its locale from that cache, and
 * getRegistrationId combines getGCMPreferences with getAppVersion.
 */
package com.gartevel.androidlib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.gartevel.androidlib.Constants;
import com.gartevel.androidlib.R;
import com.gartevel.androidlib.view.QuietProgressDialog;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class Utils {

  public final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

  /**
   * Cached locale shared by both getCurrentLocale overloads; volatile so the double-checked lock
   * in them publishes the value to other threads. Whichever overload runs first fixes the value
   * for both, and nothing here ever resets it.
   */
  private volatile static Locale currentLocale;
  private static final String TAG = "UTILS";
  /**
   * Monitor for the first assignment of currentLocale; being public, any outside code that
   * synchronizes on it contends with those two methods.
   */
  public static Object lock = new Object();

  /**
   * Built with the default locale and reused by formatTimeHtml, formatDayTimeHtml and
   * formatWeekDayTimeHtml. Pattern letter k counts hours 1 to 24, so a time just after midnight
   * prints as 24:05 rather than 0:05.
   */
  public static SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMM");
  public static SimpleDateFormat timeFormat = new SimpleDateFormat("d 'at' k:mm ");
  public static SimpleDateFormat dayTimeFormat = new SimpleDateFormat("MMMM d 'at' k:mm ");
  public static SimpleDateFormat weekDayTimeFormat = new SimpleDateFormat("EEE 'at' k:mm ");
  public static String getRawResponse(Response response){
    // Works only when the body is a TypedByteArray: any other body type fails the cast, and a null
    // body fails on getBytes. The bytes are decoded with the platform default charset.
    return new String ( ( (TypedByteArray) response.getBody()).getBytes());
  }

  /**
   * Streams the body instead of casting it, so any TypedInput works. Returns null for a missing
   * body or an IOException, logs the full text at error level, and closes the stream in finally on
   * every path.
   */
  public static String readRawResponse (Response response) {
    InputStream inputStream = null;
    try{
      TypedInput body = response.getBody();
      if (body == null){
        Log.e("Application", "Unable to retrieve body");
        return null;
      }
      inputStream = body.in();
      String s = IOUtils.toString(inputStream);
      Log.e("Application", s);
      return s;
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      IOUtils.closeQuietly(inputStream);
    }
    return null;
  }

  /**
   * Handle Retrofit errors quietly - save to variable
   */
  public static String handleRetrofitErrorQuietly(RetrofitError error) {

    // Resolves to one string in priority order: a fixed message for network failures, "No
    // Response" when no HTTP response exists, "Not Authorized" for status 401, otherwise the raw
    // body text. It returns null only when the body is absent, and the exception's message if
    // reading throws.
    error.printStackTrace();
    InputStream inputStream = null;
    try {
      if (error.getKind() == RetrofitError.Kind.NETWORK) {
        Log.e("Gartevel", "Network error happened.");
        return "Unable to connect to OutChat network. Please check your internet connection and try again";
      }

      // Non-network kinds can still lack a response, so this guard must run before getStatus is
      // called on it.
      if (error.getResponse() == null) {
        Log.e("Gartevel", "No Response");
        return "No Response";
      }
      // Error message handling - return a simple error to Retrofit handler..
      if (error.getResponse().getStatus() == 401) {
        Log.e("Gartevel", "Not Authorized");
        return "Not Authorized";
      }

      TypedInput body = error.getResponse().getBody();
      if (body == null) {
        Log.e("Gartevel", "Unable to retrieve body");
        return null;
      }
      inputStream = body.in();
      String s = IOUtils.toString(inputStream);
      Log.e("Gartevel", s);
      return s;

    } catch (Exception e) {
      e.printStackTrace();
      return e.getMessage();
    } finally {
      IOUtils.closeQuietly(inputStream);
    }

  }

  /**
   * Handle Retrofit errors quietly - and pop up a dialog box
   */
  public static String handleRetrofitErrorQuietly(Context context, RetrofitError error) {
    // Unlike the plain form, this shows a dialog, except that a null result is replaced by the
    // something_went_wrong string and returned with no dialog. A body of {"message":"Bad input"}
    // shows "Bad input" but returns the whole JSON text. "Not Authorized" is not JSON, so the
    // JSONException branch shows it as is.
    String response = handleRetrofitErrorQuietly(error);
    if (response == null) {
      response = context.getResources().getString(R.string.something_went_wrong);
    } else {
      try {
        JSONObject jo = new JSONObject(response);

        String message = context.getResources().getString(R.string.something_went_wrong);
        if (jo.has("message")) {
          message = jo.getString("message");
        }

        Utils.showErrorDialog(context, message);
      } catch (JSONException e) {
        e.printStackTrace();
        Utils.showErrorDialog(context, response);
      }
    }
    return response;
  }

  public static boolean isCollectionEmpty(Collection collection) {
    return collection == null || collection.isEmpty();
  }

  /**
   * Takes a unix epoch time in milliseconds and returns a human readable relative date/time value,
   * such as yesterday or last week.
   *
   * @param context - the activity's context
   * @param dateline the unix epoch time in milliseconds
   * @return a human readable relative date/time string
   */
  public static CharSequence getRelativeDate(Context context, long dateline) {
    // Times within a week are phrased relatively, down to seconds; past a week it falls back to a
    // numeric date. The time of day is included in either case.
    return DateUtils.getRelativeDateTimeString(context, dateline, DateUtils.SECOND_IN_MILLIS,
                                               DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_NUMERIC_DATE);
  }

  public static FragmentTransaction getDefaultTransaction(FragmentManager fragmentManager) {
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    // Arguments are enter, exit, pop-enter and pop-exit in that order. The caller still adds or
    // replaces fragments and commits the returned transaction.
    transaction.setCustomAnimations(R.anim.right_to_left_in, R.anim.left_to_right_out, R.anim.left_to_right_in,
                                    R.anim.left_to_right_out);
    return transaction;
  }

  public static String getDeviceId(Context context) {
    // Returns the device's ANDROID_ID, which isDevDevice compares against its list.
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public static ProgressDialog pleaseWaitDialog(Context context) {
    // Not cancelable and indeterminate, so only the caller can close it; it is returned without
    // being shown.
    ProgressDialog progress = new QuietProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
    progress.setCancelable(false);
    progress.setMessage(context.getString(R.string.pleaseWait));
    progress.setIndeterminate(true);
    return progress;
  }

  public static RecyclerView.LayoutManager buildVerticalLayoutManager(Context context) {
    LinearLayoutManager layoutManager = new LinearLayoutManager(context);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    return layoutManager;
  }

  public static RecyclerView.LayoutManager buildHorizontalLayoutManager(Context context) {
    return new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
  }

  public static int getPixelFromDips(Context context, float pixels) {
    // Get the screen's density scale
    final float scale = context.getResources().getDisplayMetrics().density;
    // Convert the dps to pixels, based on density scale
    return (int) (pixels * scale + 0.5f);
  }

  public static Point getScreenSize(Context context) {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    Point size = new Point();
    // Fills x with the default display's width and y with its height, in pixels.
    display.getSize(size);
    return size;
  }

  /**
   * Returns the locale for the context. If you need more versatility, you should not use this.
   */
  @Deprecated
  public static Locale getCurrentLocale(Context context) {
    // Double-checked locking: once cached, the unsynchronized read skips the lock, and the second
    // check stops two threads that both saw null from both assigning. Later locale changes on the
    // context are not picked up.
    if (currentLocale == null) {
      synchronized (lock) {
        if (currentLocale == null) {
          currentLocale = context.getResources().getConfiguration().locale;
        }
      }
    }
    return currentLocale;
  }

  /**
   * Returns the locale from System.
   */
  public static Locale getCurrentLocale() {
    // Shares its cache with the Context overload, so whichever ran first decides what both return;
    // createImageFile uses this overload for its timestamp.
    if (currentLocale == null) {
      synchronized (lock) {
        if (currentLocale == null) {
          currentLocale = Resources.getSystem().getConfiguration().locale;
        }
      }
    }
    return currentLocale;
  }

  public static String stringifyList(List<?> list, String failBack, String delimiter) {
    // A null or empty list yields failBack. Otherwise each element's toString is joined with the
    // delimiter between items but not after the last, so [a, b, c] with ", " gives "a, b, c". A
    // null element appends "null".
    if (list == null || list.isEmpty()) {
      return failBack;
    }
    // Sixteen characters per element is only an initial capacity hint; the builder grows as
    // needed.
    final StringBuilder buffer = new StringBuilder(list.size() * 16);
    for (Iterator<?> it = list.iterator(); it.hasNext(); ) {
      Object obj = it.next();
      buffer.append(obj);
      if (it.hasNext()) {
        buffer.append(delimiter);
      }
    }
    return buffer.toString();
  }

  public static String stringifyList(List<?> list) {
    // Defaults: an empty string for a null or empty list, and one space between items.
    return stringifyList(list, "", " ");
  }

  public static String stringifyList(List<?> list, String delimiter) {
    return stringifyList(list, "", delimiter);
  }

  public static void showErrorDialog(Context context, String title, String errMsg) {
    // A null context returns silently with no dialog. The title must not be null because its
    // length is read; an empty title leaves the dialog untitled.
    if (context == null) {
      return;
    }
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    if (title.length() > 0) {
      alertDialogBuilder.setTitle(title);
    }
    alertDialogBuilder.setMessage(errMsg);
    alertDialogBuilder.setNegativeButton(R.string.close,
                                         new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dialog, int which) {
                                             dialog.dismiss();
                                           }
                                         });
    Dialog dialog = alertDialogBuilder.create();
    // Any exception from show() is printed and swallowed, so callers never see a display failure.
    try {
      dialog.show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void showErrorDialog(Context context, String errMsg) {
    // Passes an empty title, so the dialog has only the message and the close button.
    Utils.showErrorDialog(context, "", errMsg);
  }

  public static CharSequence formatTimeHtml(long milliseconds) {
    Date date = new Date(milliseconds);

    StringBuilder sb = new StringBuilder();
    // Produces a bold full weekday and short month, then the lowercased day number and k-hour time
    // with a trailing space. Html.fromHtml turns the b tags into bold styling.
    sb.append("<b>").append(dateFormat.format(date)).append("</b>").append(" ")
        .append(timeFormat.format(date).toLowerCase());
    return Html.fromHtml(sb.toString());
  }

  public static String formatDayTimeHtml(long milliseconds) {
    Date date = new Date(milliseconds);
    // Returns plain text from the shared formatter, such as month name, day, "at" and k-hour time,
    // with no markup.
    return dayTimeFormat.format(date);
  }

  public static String formatWeekDayTimeHtml(long milliseconds) {
    Date date = new Date(milliseconds);
    return weekDayTimeFormat.format(date);
  }

  public static void showConfirmDialog(Context context, String title, String errMsg,
                                       DialogInterface.OnClickListener callBack) {
    // Both buttons share one callback, which tells them apart by its which argument
    // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Unlike showErrorDialog, there is no null check and
    // exceptions from show() reach the caller.
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    if (title.length() > 0) {
      alertDialogBuilder.setTitle(title);
    }
    alertDialogBuilder.setMessage(errMsg);
    alertDialogBuilder.setNegativeButton(R.string.no, callBack);
    alertDialogBuilder.setPositiveButton(R.string.yes, callBack);
    Dialog dialog = alertDialogBuilder.create();
    dialog.show();
  }

  public static void showMessageDialog(Context context, String title, String errMsg) {
    // Has a single OK button that only dismisses; title must be non-null, and an empty title is
    // skipped.
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    if (title.length() > 0) {
      alertDialogBuilder.setTitle(title);
    }
    alertDialogBuilder.setMessage(errMsg);
    alertDialogBuilder.setPositiveButton(R.string.ok,
                                         new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dialog, int which) {
                                             dialog.dismiss();
                                           }
                                         });
    Dialog dialog = alertDialogBuilder.create();
    dialog.show();
  }

  public static boolean isDevDevice(Context context) {
    String deviceID = Utils.getDeviceId(context);
    boolean isDev = false;
    // Stops at the first entry equal to the ANDROID_ID; a null ID matches nothing, so the result
    // is false.
    for (int i = 0; i < Constants.DEBUG_DEVICES.length; i++) {
      if (deviceID != null && deviceID.equals(Constants.DEBUG_DEVICES[i])) {
        isDev = true;
        break;
      }
    }
    return isDev;
  }

  public static Transformation getRoundedTransform(float cornerRadius, float borderWidth, int borderColor) {
    // Border width goes through borderWidthDp, while the radius uses the plain cornerRadius
    // setter. Oval is off, so corners stay rounded rectangles.
    return new RoundedTransformationBuilder()
        .borderColor(borderColor)
        .borderWidthDp(borderWidth)
        .cornerRadius(cornerRadius)
        .oval(false)
        .build();
  }

  public static Transformation getRoundedTransform() {
    // Defaults: radius 15 with no border (width 0, color 0).
    return getRoundedTransform(15, 0, 0);
  }

  public static String getRegistrationId(Context context) {
    final SharedPreferences prefs = getGCMPreferences(context);
    // An empty string means no registration is stored, and callers get the same empty string when
    // the version check fails.
    String registrationId = prefs.getString("gcm_registration_id", "");
    if (registrationId.isEmpty()) {
      Log.i(TAG, "Registration not found.");
      return "";
    }
    // If the app version changed since registration, the stored ID is discarded.
    int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
    int currentVersion = getAppVersion(context);
    if (registeredVersion != currentVersion) {
      Log.i(TAG, "App version changed.");
      return "";
    }
    return registrationId;
  }

  public static SharedPreferences getGCMPreferences(Context context) {
    // Private preferences file holding gcm_registration_id and appVersion, which getRegistrationId
    // reads.
    return context.getSharedPreferences("gartevel_gcm_shared_preferences",
                                        Context.MODE_PRIVATE);
  }

  public static int getAppVersion(Context context) {
    try {
      // Looks up the app's own package, so the checked NameNotFoundException is rethrown unchecked
      // instead of being declared.
      PackageInfo packageInfo = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // should never happen
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  /**
   * Starts the camera to take a photo and returns the path of the file it will be written to.
   */
  public static String openCamera(Activity activity, Fragment fragment) {
    // Returns the file path the caller needs when the result for TAKE_PHOTO_CODE arrives. Returns
    // null if no camera app exists or the file cannot be created; only the latter shows a toast.
    // With a fragment given, the result is delivered to the fragment instead of the activity.
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

    // Ensure that there's a camera activity to handle the intent
    if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
      // Create the File where the photo should go
      File photoFile = null;
      try {
        // A failure here shows the toast and leaves photoFile null, so nothing is launched and
        // null is returned.
        photoFile = createImageFile();
      } catch (IOException ex) {
        Toast.makeText(activity, R.string.cannot_take_photo, Toast.LENGTH_SHORT).show();
      }
      // Continue only if the File was successfully created
      if (photoFile != null) {
        // EXTRA_OUTPUT tells the camera app to save the full image at this file's URI; the
        // returned path is the caller's only handle to it.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        if (fragment != null) {
          fragment.startActivityForResult(takePictureIntent, Constants.TAKE_PHOTO_CODE);
        } else {
          activity.startActivityForResult(takePictureIntent, Constants.TAKE_PHOTO_CODE);
        }
        return photoFile.getAbsolutePath();
      }
    }
    return null;
  }


  private static File createImageFile() throws IOException {
    // Create an image file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", getCurrentLocale()).format(new Date());
    String imageFileName = "JPEG_" + timeStamp + "_";
    // Writes to the shared public Pictures directory; createTempFile throws IOException if the
    // file cannot be made there.
    File storageDir = Environment
        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    return File.createTempFile(imageFileName, // prefix
                               ".jpg", // suffix
                               storageDir // directory
    );
  }

  public static void hideSoftInput(Context context, View view) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Uses the view's window token, so the view must be attached to a window; flags 0 requests no
    // special hide behavior.
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

  }

  public static void showSoftInput(Context context, View view) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // SHOW_IMPLICIT marks this as a request the user did not make directly.
    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
  }

  public static boolean isNetworkConnected(Context context, boolean isToast) {
    boolean isConnected = false;
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Returns true whenever any active NetworkInfo object exists. The toast appears only when
    // isToast is set and there is no active network.
    NetworkInfo ni = cm.getActiveNetworkInfo();
    if (isToast && ni == null) {
      Toast.makeText(context, R.string.check_internet_connection, Toast.LENGTH_SHORT).show();
    }
    if (ni != null)
      isConnected = true;
    return isConnected;
  }
}
