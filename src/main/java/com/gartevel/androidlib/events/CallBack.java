package com.gartevel.androidlib.events;

/**
 * Generic result callback: key tells the outcome, body carries the result.
 */
public interface CallBack<T> {

  void call(int key, T body);
}
