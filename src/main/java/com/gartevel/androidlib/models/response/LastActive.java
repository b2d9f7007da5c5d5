/*
 * Holds one lastActive number, which Jackson reads as a long; any other JSON property is skipped
 * instead of failing deserialization.
 */
package com.gartevel.androidlib.models.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LastActive {

  @JsonProperty("lastActive")
  private long lastActive;

  public long getLastActive() {
    return lastActive;
  }

  public void setLastActive(long lastActive) {
    this.lastActive = lastActive;
  }
}
