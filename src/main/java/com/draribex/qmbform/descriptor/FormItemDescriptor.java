/*
 * Shared base of the form model items. It holds a mutable tag and title, and leaves each subclass
 * to find its form by walking up its own parent link.
 */
package com.draribex.qmbform.descriptor;

/**
 * Common part of the form model items (section, line, row): a tag that names the item and the
 * title shown for it.
 */
public abstract class FormItemDescriptor {

    /**
     * For rows this doubles as the field name that FormManager.applyValues looks values and rights
     * up by.
     */
    private String tag;
    private String title;

    protected FormItemDescriptor(String tag, String title) {
        this.tag = tag;
        this.title = title;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The form holding this item, or null while it is not added to one. */
    public abstract FormManager getForm();
}
