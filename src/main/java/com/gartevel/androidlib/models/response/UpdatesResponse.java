/*
 * Holds the body of the updates call, with matches read as User objects and conversations as
 * Conversation objects. Either list is null when the JSON leaves it out, and unknown properties
 * are skipped.
 */
package com.gartevel.androidlib.models.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.gartevel.androidlib.models.dao.Conversation;
import com.gartevel.androidlib.models.dao.User;

import java.util.List;

/**
 * New matches and conversations since the last check.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdatesResponse {

  private List<User> matches;
  private List<Conversation> conversations;

  public List<User> getMatches() {
    return matches;
  }

  public List<Conversation> getConversations() {
    return conversations;
  }
}
