/*
 * Holds a venue as Jackson reads it from JSON, skipping unknown properties, and as a Parcelable
 * that can travel in a Bundle under TAG. Only venueId and venueName have setters. distance, info
 * and images can be set only by deserialization or unparceling.
 */
package com.gartevel.androidlib.models.dao;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A venue to invite a match to. info is HTML; distance is in km.
 */
// stability is Parcelable's getStability(), not a JSON field.
@JsonIgnoreProperties(value = {"stability"}, ignoreUnknown = true)
public class Venue implements Parcelable {

  /**
   * The Bundle key a Venue travels under.
   */
  public static final String TAG = "Venue";

  private String venueId;
  private String venueName;
  private Double distance;
  private String info;
  private List<String> images;

  public Venue() {
  }

  protected Venue(Parcel in) {
    venueId = in.readString();
    venueName = in.readString();
    // distance is boxed and written with writeValue, so a venue without one comes back null
    // instead of 0.
    distance = (Double) in.readValue(Double.class.getClassLoader());
    info = in.readString();
    // A null list written by writeStringList comes back null here, not empty.
    images = in.createStringArrayList();
  }

  public static final Creator<Venue> CREATOR = new Creator<Venue>() {
    @Override
    public Venue createFromParcel(Parcel in) {
      return new Venue(in);
    }

    @Override
    public Venue[] newArray(int size) {
      return new Venue[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(venueId);
    dest.writeString(venueName);
    dest.writeValue(distance);
    dest.writeString(info);
    dest.writeStringList(images);
  }

  public String getVenueId() {
    return venueId;
  }

  public void setVenueId(String venueId) {
    this.venueId = venueId;
  }

  public String getVenueName() {
    return venueName;
  }

  public void setVenueName(String venueName) {
    this.venueName = venueName;
  }

  public Double getDistance() {
    return distance;
  }

  public String getInfo() {
    return info;
  }

  public List<String> getImages() {
    // Returns the held list itself, or null when the JSON had no images.
    return images;
  }
}
