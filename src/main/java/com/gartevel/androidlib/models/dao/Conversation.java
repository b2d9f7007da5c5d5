/*
 * Holds one conversation for Jackson to fill from JSON, skipping unknown properties, together with
 * flags that the client sets through setters to track invitations and the end of the chat. build()
 * gives a conversation whose message list already exists. A plain new Conversation(), or JSON
 * without messages, leaves getMessages() returning null, so callers must check for null before
 * adding.
 */
package com.gartevel.androidlib.models.dao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages with one match (id is the match's user id). The server sends id, messages,
 * lastTextMessage and endTs; the invitation and time-up fields are client-side state.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Conversation {

  private String id;
  /**
   * getMessages hands out this list itself, so a caller that adds to it changes the conversation.
   */
  private List<Message> messages;
  private Message lastTextMessage;
  /**
   * A primitive long, so it stays 0 when the JSON leaves it out.
   */
  private long endTs;

  /**
   * These fields start at false, null or 0 on a new or deserialized conversation and change only
   * when a setter is called.
   */
  private boolean hasInvitation;
  private Message lastInvitation;
  private long lastInvitationTs;
  private String invitationStatus;
  private boolean invitationAccepted;
  private Message promoInvitation;
  private boolean timeIsUp;
  private boolean hasTimeUpMessage;

  /**
   * A local conversation with no id and an empty message list.
   */
  public static Conversation build() {
    // messages is set here because the constructor leaves it null.
    Conversation conversation = new Conversation();
    conversation.messages = new ArrayList<>();
    return conversation;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public List<Message> getMessages() {
    return messages;
  }

  public Message getLastTextMessage() {
    return lastTextMessage;
  }

  public void setLastTextMessage(Message lastTextMessage) {
    this.lastTextMessage = lastTextMessage;
  }

  public long getEndTs() {
    return endTs;
  }

  public void setEndTs(long endTs) {
    this.endTs = endTs;
  }

  public boolean isHasInvitation() {
    return hasInvitation;
  }

  public void setHasInvitation(boolean hasInvitation) {
    this.hasInvitation = hasInvitation;
  }

  public Message getLastInvitation() {
    return lastInvitation;
  }

  public void setLastInvitation(Message lastInvitation) {
    this.lastInvitation = lastInvitation;
  }

  public void setLastInvitationTs(long lastInvitationTs) {
    this.lastInvitationTs = lastInvitationTs;
  }

  public String getInvitationStatus() {
    return invitationStatus;
  }

  public void setInvitationStatus(String invitationStatus) {
    this.invitationStatus = invitationStatus;
  }

  public boolean isInvitationAccepted() {
    return invitationAccepted;
  }

  public void setIsInvitationAccepted(boolean invitationAccepted) {
    this.invitationAccepted = invitationAccepted;
  }

  public Message getPromoInvitation() {
    return promoInvitation;
  }

  public void setPromoInvitation(Message promoInvitation) {
    this.promoInvitation = promoInvitation;
  }

  public void setTimeIsUp(boolean timeIsUp) {
    this.timeIsUp = timeIsUp;
  }

  public boolean isHasTimeUpMessage() {
    return hasTimeUpMessage;
  }

  public void setHasTimeUpMessage(boolean hasTimeUpMessage) {
    this.hasTimeUpMessage = hasTimeUpMessage;
  }
}
