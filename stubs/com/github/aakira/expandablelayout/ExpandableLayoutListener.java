/*
 * Stand-in for com.github.aakira:expandable-layout's ExpandableLayoutListener (not served by the
 * registry): the callbacks the form's sections and lines use.
 */
package com.github.aakira.expandablelayout;

/**
 * Lacks the library's onAnimationStart and onAnimationEnd.
 */
public interface ExpandableLayoutListener {

    void onPreOpen();

    void onPreClose();

    void onOpened();

    void onClosed();
}
