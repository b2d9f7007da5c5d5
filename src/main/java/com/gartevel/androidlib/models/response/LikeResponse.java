package com.gartevel.androidlib.models.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer to a like: match is true when the like made a match.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LikeResponse {

  private boolean match;

  public boolean isMatch() {
    return match;
  }
}
