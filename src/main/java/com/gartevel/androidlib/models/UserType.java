package com.gartevel.androidlib.models;

/**
 * The network the user signed in with.
 */
public enum UserType {
  FACEBOOK, VKONTAKTE
}
