/*
 * Holds a chat message that Jackson reads and writes, leaving null fields out of its output, and
 * that Android can pass in a Parcel. Each build* factory stamps the type and sentAt from the
 * device clock, then sets only the fields its type uses. The other fields stay null and drop out
 * of the JSON, while the primitive longs are always written, as 0 when unset. writeToParcel and
 * the Parcel constructor must list the same fields in the same order, so a new field has to be
 * added to both at the same position.
 */
package com.gartevel.androidlib.models.dao;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A chat message of type "text", "photo", "invite", "resp" or "time_up". sentAt is the sender's
 * clock; timeStamp is the server's and stays 0 until the server's copy arrives.
 */
// stability is Parcelable's getStability(), not a JSON field.
@JsonIgnoreProperties(value = {"stability"}, ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Message implements Parcelable {

  private String id;
  private String from;
  private String type;
  private String text;
  private String image;
  private String[] images;
  private String offer;
  private String venueId;
  private String venueName;
  private long venueTime;
  private long sentAt;
  private long timeStamp;
  // Boxed so it can be null: only resp messages set it, and NON_NULL then omits it from every
  // other message's JSON. The annotation exposes the field itself under the name accepted.
  @JsonProperty("accepted")
  private Boolean accepted;

  public Message() {
  }

  protected Message(Parcel in) {
    id = in.readString();
    from = in.readString();
    type = in.readString();
    text = in.readString();
    image = in.readString();
    // createStringArray returns null when a null array was written, so a message without images
    // keeps images null.
    images = in.createStringArray();
    offer = in.readString();
    venueId = in.readString();
    venueName = in.readString();
    venueTime = in.readLong();
    sentAt = in.readLong();
    timeStamp = in.readLong();
    // readValue gives back exactly what writeValue stored, null included, which a plain byte flag
    // could not carry.
    accepted = (Boolean) in.readValue(Boolean.class.getClassLoader());
  }

  // Android looks up this field by name when unparceling, so it must stay public, static and named
  // CREATOR.
  public static final Creator<Message> CREATOR = new Creator<Message>() {
    @Override
    public Message createFromParcel(Parcel in) {
      return new Message(in);
    }

    @Override
    public Message[] newArray(int size) {
      return new Message[size];
    }
  };

  private static Message build(String type) {
    Message message = new Message();
    message.type = type;
    // Milliseconds from the device clock, so two devices with different clocks can stamp the same
    // moment differently.
    message.sentAt = System.currentTimeMillis();
    return message;
  }

  public static Message buildTextMessage(String text) {
    Message message = build("text");
    message.text = text;
    return message;
  }

  /**
   * The image is the local path until the upload's URL replaces it.
   */
  public static Message buildImageMessage(String localPath) {
    Message message = build("photo");
    message.image = localPath;
    return message;
  }

  public static Message buildInvitationMessage(String venueId, String venueName, long venueTime) {
    Message message = build("invite");
    message.venueId = venueId;
    message.venueName = venueName;
    message.venueTime = venueTime;
    return message;
  }

  public static Message buildRespMessage(boolean accepted, String venueId, String venueName, long venueTime) {
    Message message = build("resp");
    // The boolean is autoboxed, so a resp message always carries true or false, never null.
    message.accepted = accepted;
    message.venueId = venueId;
    message.venueName = venueName;
    message.venueTime = venueTime;
    return message;
  }

  /**
   * A client-only row telling that the chat time is up.
   */
  public static Message buildTimeUp() {
    // Sets only the type and sentAt; the text, image and venue fields stay null.
    return build("time_up");
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(from);
    dest.writeString(type);
    dest.writeString(text);
    dest.writeString(image);
    dest.writeStringArray(images);
    dest.writeString(offer);
    dest.writeString(venueId);
    dest.writeString(venueName);
    dest.writeLong(venueTime);
    dest.writeLong(sentAt);
    dest.writeLong(timeStamp);
    dest.writeValue(accepted);
  }

  public String getId() {
    return id;
  }

  public String getFrom() {
    return from;
  }

  public void setFrom(String from) {
    this.from = from;
  }

  public String getType() {
    return type;
  }

  public String getText() {
    return text;
  }

  public String getImage() {
    return image;
  }

  public void setImage(String image) {
    this.image = image;
  }

  public String[] getImages() {
    return images;
  }

  public String getOffer() {
    return offer;
  }

  public String getVenueId() {
    return venueId;
  }

  public String getVenueName() {
    return venueName;
  }

  public long getVenueTime() {
    return venueTime;
  }

  public long getSentAt() {
    return sentAt;
  }

  public long getTimeStamp() {
    return timeStamp;
  }

  // Null for any message that was not built as a resp and had no accepted value in its JSON;
  // unboxing that null into a boolean throws.
  public Boolean isAccepted() {
    return accepted;
  }
}
