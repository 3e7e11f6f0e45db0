/*
 * Holds fixed integer drawable resource identifiers used by the searchable spinner component.
 */
package com.welrotix.searchablespinner;

public final class SpinnerDrawableIds {  //Identificadores de recursos
    public static final int firstDrawableId = 2131230910;
    public static final int secondDrawableId = 2131231150;
    public static final int thirdDrawableId = 2131231293;
    public static final int fourthDrawableId = 2131231332;
}
