package com.gartevel.androidlib.models.dao;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.gartevel.androidlib.Constants;
import com.gartevel.androidlib.models.response.ImageContainable;

import java.util.ArrayList;
import java.util.List;

/**
 * A user: the signed-in one, a nearby person or a match. Fields are boxed and nulls are left out
 * of the JSON, so a User carrying only some fields updates only those on the server. pProf holds
 * the photo URLs, entry 0 being the main one.
 */
// stability is Parcelable's getStability(), not a JSON field.
@JsonIgnoreProperties(value = {"stability"}, ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class User implements Parcelable {

  private String id;
  private String gender;
  private String bio;
  private List<String> pProf;
  private Preference preferences;
  private Double latitude;
  private Double longitude;
  private Integer age;
  private Double distance;
  private List<ImageContainable> likes;
  private List<ImageContainable> friends;
  private Long timeStamp;
  private Long endDate;
  private Long chatEndTime;
  @JsonProperty("updateRequired")
  private Boolean updateRequired;
  private String gcmToken;

  public User() {
  }

  protected User(Parcel in) {
    id = in.readString();
    gender = in.readString();
    bio = in.readString();
    pProf = in.createStringArrayList();
    preferences = in.readParcelable(Preference.class.getClassLoader());
    latitude = (Double) in.readValue(Double.class.getClassLoader());
    longitude = (Double) in.readValue(Double.class.getClassLoader());
    age = (Integer) in.readValue(Integer.class.getClassLoader());
    distance = (Double) in.readValue(Double.class.getClassLoader());
    likes = in.createTypedArrayList(ImageContainable.CREATOR);
    friends = in.createTypedArrayList(ImageContainable.CREATOR);
    timeStamp = (Long) in.readValue(Long.class.getClassLoader());
    endDate = (Long) in.readValue(Long.class.getClassLoader());
    chatEndTime = (Long) in.readValue(Long.class.getClassLoader());
    updateRequired = (Boolean) in.readValue(Boolean.class.getClassLoader());
    gcmToken = in.readString();
  }

  public static final Creator<User> CREATOR = new Creator<User>() {
    @Override
    public User createFromParcel(Parcel in) {
      return new User(in);
    }

    @Override
    public User[] newArray(int size) {
      return new User[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(gender);
    dest.writeString(bio);
    dest.writeStringList(pProf);
    dest.writeParcelable(preferences, flags);
    dest.writeValue(latitude);
    dest.writeValue(longitude);
    dest.writeValue(age);
    dest.writeValue(distance);
    dest.writeTypedList(likes);
    dest.writeTypedList(friends);
    dest.writeValue(timeStamp);
    dest.writeValue(endDate);
    dest.writeValue(chatEndTime);
    dest.writeValue(updateRequired);
    dest.writeString(gcmToken);
  }

  /**
   * The main photo, null when there is none.
   */
  @JsonIgnore
  public String getFirstPick() {
    if (pProf == null || pProf.isEmpty() || pProf.get(0) == null || pProf.get(0).isEmpty()) {
      return null;
    }
    return pProf.get(0);
  }

  /**
   * Sets pProf[index], growing the list with empty entries as needed.
   */
  public void setOtherImageAt(int index, String url) {
    if (pProf == null) {
      pProf = new ArrayList<>();
    }
    while (pProf.size() <= index) {
      pProf.add("");
    }
    pProf.set(index, url);
  }

  /**
   * Blanks pProf[index], so later photos keep their slots.
   */
  public void removeOtherImageAt(int index) {
    if (pProf != null && index < pProf.size()) {
      pProf.set(index, "");
    }
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getGender() {
    return gender;
  }

  public void setGender(String gender) {
    this.gender = gender;
  }

  public String getBio() {
    return bio;
  }

  public void setBio(String bio) {
    this.bio = bio;
  }

  public List<String> getpProf() {
    return pProf;
  }

  public void setpProf(List<String> pProf) {
    this.pProf = pProf;
  }

  public Preference getPreferences() {
    return preferences;
  }

  public void setPreferences(Preference preferences) {
    this.preferences = preferences;
  }

  public Double getLatitude() {
    return latitude;
  }

  public void setLatitude(Double latitude) {
    this.latitude = latitude;
  }

  public Double getLongitude() {
    return longitude;
  }

  public void setLongitude(Double longitude) {
    this.longitude = longitude;
  }

  public Integer getAge() {
    return age;
  }

  public Double getDistance() {
    return distance;
  }

  public List<ImageContainable> getLikes() {
    return likes;
  }

  public List<ImageContainable> getFriends() {
    return friends;
  }

  public Long getTimeStamp() {
    return timeStamp;
  }

  public void setTimeStamp(Long timeStamp) {
    this.timeStamp = timeStamp;
  }

  public Long getEndDate() {
    return endDate;
  }

  /**
   * The server sends it on matches; a match just made from the nearby cards has only its
   * timeStamp, and its chat ends a chat duration later.
   */
  public Long getChatEndTime() {
    if (chatEndTime == null && timeStamp != null) {
      return timeStamp + Constants.CHAT_DURATION;
    }
    return chatEndTime;
  }

  /**
   * false when the server did not say.
   */
  @JsonIgnore
  public boolean isUpdateRequired() {
    return updateRequired != null && updateRequired;
  }

  public String getGcmToken() {
    return gcmToken;
  }

  public void setGcmToken(String gcmToken) {
    this.gcmToken = gcmToken;
  }
}
