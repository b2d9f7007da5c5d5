package com.gartevel.androidlib.events;

/**
 * Receives the notifications a Notifier sends.
 */
public interface NotifierEvent<T> {

  void onReceiveMessage(String tag, T body);
}
