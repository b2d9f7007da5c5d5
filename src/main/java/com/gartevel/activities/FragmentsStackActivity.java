/*
 * Shows the fragment on top of a stack in one container, swapping it in only when its class
 * differs from the fragment already shown. Subclasses fill the stack in setupFragments and then
 * call setFragmentFromStack. An empty stack finishes the activity.
 */
package com.gartevel.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.gartevel.BaseActivity;
import com.gartevel.R;
import com.gartevel.androidlib.events.NotifierEvent;

import java.util.Stack;

/**
 * Активити решающая стандартную проблему,
 * когда фрагмент производную от более старого фрагмента
 * переоткрывается при создании активити,
 * избавляет от загромождения бэкстэка
 * и позволяет юзеру гибко переключаться между вариациями фрагментов
 */
public abstract class FragmentsStackActivity
        extends BaseActivity
        implements NotifierEvent<Bundle> {

    protected Stack<Fragment> fragments;
    protected final Bundle fragmentArgs = new Bundle();
    public static final String TAG_BUNDLE = "bundle_tag";

    public FragmentsStackActivity() {
        fragments = new Stack<Fragment>();
    }

    abstract void setupFragments();

    public void setFragmentFromStack() {
        if (!fragments.isEmpty()) {
            Fragment selectedFragment = fragments.peek();

            Fragment oldFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

            // Matching is by class only, so a new instance of the class already on screen, for
            // example one with different arguments, is not shown.
            if (oldFragment == null || !oldFragment.getClass().equals(selectedFragment.getClass())) {
                // Popping with a null name and the inclusive flag clears every back-stack entry,
                // so repeated replacements do not pile up.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, selectedFragment).commit();
            }
        } else {
            finish();
        }
    }
}
