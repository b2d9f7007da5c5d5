package com.gartevel.androidlib.events;

/**
 * Callback that only reports a state.
 */
public interface CallBackSimple {

  void call(int state);
}
