/*
 * Stand-in for com.github.aakira:expandable-layout's ExpandableLayoutListenerAdapter (not served by
 * the registry): an ExpandableLayoutListener whose callbacks do nothing until overridden.
 */
package com.github.aakira.expandablelayout;

public abstract class ExpandableLayoutListenerAdapter implements ExpandableLayoutListener {

    @Override
    public void onPreOpen() {
    }

    @Override
    public void onPreClose() {
    }

    @Override
    public void onOpened() {
    }

    @Override
    public void onClosed() {
    }
}
