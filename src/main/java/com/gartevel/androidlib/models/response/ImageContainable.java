/*
 * Holds an item made of an id, a name and two image URLs, mapped to JSON by both Jackson and Gson
 * and passable in a Parcel. Its state is four strings, and the Parcel constructor reads them back
 * in the order writeToParcel writes them: id, name, picture URL, source URL. The getters and
 * setters keep the Java names, and only the JSON names differ.
 */
package com.gartevel.androidlib.models.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

/**
 * An album or a photo (id, name, picture, source), or a like or friend shown with its picture.
 * The JSON names are picture and source, for Jackson and Gson alike.
 */
// stability is Parcelable's getStability(), not a JSON field.
@JsonIgnoreProperties(value = {"stability"}, ignoreUnknown = true)
public class ImageContainable implements Parcelable {

  private String id;
  private String name;
  // Without these annotations each library would use the field name pictureUrl, so both must
  // change together if the JSON name changes.
  @JsonProperty("picture")
  @SerializedName("picture")
  private String pictureUrl;
  // Both annotations must name the same key, or one parser would miss the source URL.
  @JsonProperty("source")
  @SerializedName("source")
  private String sourceUrl;

  public ImageContainable() {
  }

  protected ImageContainable(Parcel in) {
    id = in.readString();
    name = in.readString();
    pictureUrl = in.readString();
    sourceUrl = in.readString();
  }

  public static final Creator<ImageContainable> CREATOR = new Creator<ImageContainable>() {
    @Override
    public ImageContainable createFromParcel(Parcel in) {
      return new ImageContainable(in);
    }

    @Override
    public ImageContainable[] newArray(int size) {
      return new ImageContainable[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(name);
    dest.writeString(pictureUrl);
    dest.writeString(sourceUrl);
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getPictureUrl() {
    return pictureUrl;
  }

  public void setPictureUrl(String pictureUrl) {
    this.pictureUrl = pictureUrl;
  }

  public String getSourceUrl() {
    return sourceUrl;
  }

  public void setSourceUrl(String sourceUrl) {
    this.sourceUrl = sourceUrl;
  }
}
