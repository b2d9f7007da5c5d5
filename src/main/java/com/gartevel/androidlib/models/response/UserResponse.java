package com.gartevel.androidlib.models.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.gartevel.androidlib.models.dao.User;

/**
 * Answer to a sign-in, read by Gson: field names are the JSON names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserResponse {

  private String authToken;
  private String id;
  private String gender;
  private User user;

  public String getAuthToken() {
    return authToken;
  }

  public String getId() {
    return id;
  }

  public String getGender() {
    return gender;
  }

  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }
}
