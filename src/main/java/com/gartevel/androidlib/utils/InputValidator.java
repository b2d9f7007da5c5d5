package com.gartevel.androidlib.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * A bunch of functions to use for validating EditText.
 */
public class InputValidator {

  // Regex for data types
  private static final String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
  /**
   * Pattern.matches needs the whole trimmed text to match, so these patterns need no ^ or $
   * anchors.
   */
  private static final String DATE_REGEX = "\\d\\d/\\d\\d/\\d\\d\\d\\d";
  /**
   * "-*" allows any number of dashes between groups, so "5551234567" and "555--123-4567" both
   * match.
   */
  private static final String PHONE_REGEX = "\\d{3}-*\\d{3}-*\\d{4}";
  private static final String SSN_REGEX = "\\d{3}-\\d{2}-\\d{4}";
  private static final String ZIP_REGEX = "\\d{5}";

  // Error messages
  private static final String REQUIRED_MSG = "required";
  private static final String EMAIL_MSG = "invalid email";
  private static final String PHONE_MSG = "invalide phone number. Enter in this format xxx-xxx-xxxx";
  private static final String SSN_MSG = "invalide SSN. Enter in this format xxx-xx-xxxx";
  private static final String ZIP_MSG = "invalide Zip code. Enter in this format xxxxx";

  /**
   * The flag lets afterTextChanged tell a nested call, caused by its own edit, apart from a user
   * edit.
   */
  public static class MyTextWatcher implements TextWatcher {

    private boolean isInAfterTextChanged;

    public MyTextWatcher() {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public synchronized void afterTextChanged(Editable text) {

      if (!isInAfterTextChanged) {
        isInAfterTextChanged = true;
        // DO NOT add any initiation of other modification here!
        isInAfterTextChanged = false;
      }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
  }

  /**
   *
   * @param et The EditText to validate
   * @param required required or is this field optional?
   * @param showError whether to set the error message on the EditText
   * @return true if the field is optional or its text is a valid email address
   */
  public static boolean isEmailAddress(EditText et, boolean required, boolean showError) {
    return isValid(et, EMAIL_REGEX, EMAIL_MSG, required, showError);
  }

  public static boolean isPhoneNumber(EditText et, boolean required, boolean showError) {
    return isValid(et, PHONE_REGEX, PHONE_MSG, required, showError);
  }

  public static boolean isDate(EditText et, boolean required, boolean showError) {
    // A failed date check shows the REQUIRED_MSG text.
    return isValid(et, DATE_REGEX, REQUIRED_MSG, required, showError);
  }

  public static boolean isZip(EditText et, boolean required, boolean showError) {
    return isValid(et, ZIP_REGEX, ZIP_MSG, required, showError);
  }

  public static boolean isValid(EditText et, String regex, String errMsg, boolean required) {
    return isValid(et, regex, errMsg, required, true);
  }

  /**
   * An optional field always returns true, even if its text fails the pattern.
   */
  public static boolean isValid(EditText et, String regex, String errMsg, boolean required, boolean showError) {
    boolean ret;

    // The text is trimmed first, so leading or trailing spaces never fail a pattern.
    String text = et.getText().toString().trim();
    // The old error is cleared first so a field that is now valid loses its message.
    et.setError(null); // clear error

    ret = true;
    if (required && !hasText(et)) {
      ret = false;
      if (showError) {
        // An empty required field shows errMsg, not REQUIRED_MSG.
        et.setError(errMsg);
      }
    } else if (required && !Pattern.matches(regex, text)) {
      ret = false;
      if (showError) {
        et.setError(errMsg);
      }
    }

    return ret;
  }

  /**
   * See if this EditText has non-whitespace data
   *
   * @param et The EditText to look it
   * @return true if EditText has data, false if it only has whitespace
   */
  public static boolean hasText(EditText et) {
    String text = et.getText().toString().trim();
    return (text.length() != 0);
  }
}
