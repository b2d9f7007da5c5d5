/*
 * Holds the user's discovery filters and notification switches, read from JSON by Jackson and
 * passed between components as a Parcelable. buildDefault fills a fresh instance from the user's
 * gender, and getPrefers folds the two gender flags into one of four strings. A plain new
 * Preference() leaves every int at 0 and every flag false, so getPrefers returns none until a
 * setter or buildDefault changes the flags.
 */
package com.gartevel.androidlib.models.dao;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Discovery and notification settings. ageTo 55 means no upper bound. prefers is derived from
 * prefersMen and prefersWomen.
 */
// stability is Parcelable's getStability(), not a JSON field.
@JsonIgnoreProperties(value = {"stability"}, ignoreUnknown = true)
public class Preference implements Parcelable {

  private int discoveryDistance;
  private int ageFrom;
  private int ageTo;
  private boolean prefersMen;
  private boolean prefersWomen;
  private boolean newMatchNotes;
  private boolean newMessageNotes;

  public Preference() {
  }

  // Reads in the exact order writeToParcel writes, three ints and then four flag bytes; reordering
  // one side without the other shifts every later value.
  protected Preference(Parcel in) {
    discoveryDistance = in.readInt();
    ageFrom = in.readInt();
    ageTo = in.readInt();
    // Each flag travels as one byte, 1 for true and 0 for false; any nonzero byte reads back as
    // true.
    prefersMen = in.readByte() != 0;
    prefersWomen = in.readByte() != 0;
    newMatchNotes = in.readByte() != 0;
    newMessageNotes = in.readByte() != 0;
  }

  // Android looks up this field by name when unparceling a Preference, so its name and modifiers
  // must not change.
  public static final Creator<Preference> CREATOR = new Creator<Preference>() {
    @Override
    public Preference createFromParcel(Parcel in) {
      return new Preference(in);
    }

    @Override
    public Preference[] newArray(int size) {
      return new Preference[size];
    }
  };

  /**
   * 50 km, ages 18 to 55+, notifications on, the opposite gender preferred (both for an unknown
   * gender).
   */
  public static Preference buildDefault(String gender) {
    Preference preference = new Preference();
    preference.discoveryDistance = 50;
    preference.ageFrom = 18;
    preference.ageTo = 55;
    preference.newMatchNotes = true;
    preference.newMessageNotes = true;
    // Calling equals on the literal means a null gender does not throw. A null, or any other
    // value, falls to the last branch, where both flags are set. For example, male sets only
    // prefersWomen, so getPrefers returns female.
    if ("male".equals(gender)) {
      preference.prefersWomen = true;
    } else if ("female".equals(gender)) {
      preference.prefersMen = true;
    } else {
      preference.prefersMen = true;
      preference.prefersWomen = true;
    }
    return preference;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(discoveryDistance);
    dest.writeInt(ageFrom);
    dest.writeInt(ageTo);
    dest.writeByte((byte) (prefersMen ? 1 : 0));
    dest.writeByte((byte) (prefersWomen ? 1 : 0));
    dest.writeByte((byte) (newMatchNotes ? 1 : 0));
    dest.writeByte((byte) (newMessageNotes ? 1 : 0));
  }

  /**
   * "both", "male", "female" or "none".
   */
  public String getPrefers() {
    // The combined test must come first, or a user who prefers both would come out as male. For
    // example, prefersMen false and prefersWomen true gives female.
    if (prefersMen && prefersWomen) {
      return "both";
    } else if (prefersMen) {
      return "male";
    } else if (prefersWomen) {
      return "female";
    }
    return "none";
  }

  public int getDiscoveryDistance() {
    return discoveryDistance;
  }

  public void setDiscoveryDistance(int discoveryDistance) {
    this.discoveryDistance = discoveryDistance;
  }

  public int getAgeFrom() {
    return ageFrom;
  }

  // Stored as given; keeping ageFrom at or below ageTo is up to the caller.
  public void setAgeFrom(int ageFrom) {
    this.ageFrom = ageFrom;
  }

  public int getAgeTo() {
    return ageTo;
  }

  // Stored as given; no range check against ageFrom is made here.
  public void setAgeTo(int ageTo) {
    this.ageTo = ageTo;
  }

  public boolean isPrefersMen() {
    return prefersMen;
  }

  public void setPrefersMen(boolean prefersMen) {
    this.prefersMen = prefersMen;
  }

  public boolean isPrefersWomen() {
    return prefersWomen;
  }

  public void setPrefersWomen(boolean prefersWomen) {
    this.prefersWomen = prefersWomen;
  }

  public boolean isNewMatchNotes() {
    return newMatchNotes;
  }

  public void setNewMatchNotes(boolean newMatchNotes) {
    this.newMatchNotes = newMatchNotes;
  }

  public boolean isNewMessageNotes() {
    return newMessageNotes;
  }

  public void setNewMessageNotes(boolean newMessageNotes) {
    this.newMessageNotes = newMessageNotes;
  }
}
