package com.gartevel.androidlib.models.dao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Payload of a push: its title and the id of the user it comes from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PushMessage {

  private String title;
  private String from;

  public String getTitle() {
    return title;
  }

  public String getFrom() {
    return from;
  }
}
