package com.gartevel.androidlib.events;

import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener with empty bodies, so callers override only what they need.
 */
public class AnimatorListener extends AnimatorListenerAdapter {
}
