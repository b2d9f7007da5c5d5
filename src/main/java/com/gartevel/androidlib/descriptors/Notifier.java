package com.gartevel.androidlib.descriptors;

import com.gartevel.androidlib.events.NotifierEvent;

/**
 * Sends tagged notifications to the NotifierEvent set on it.
 */
public interface Notifier<T> {

  void sendNotification(String tag);

  void setNotifier(NotifierEvent<T> notifier);
}
