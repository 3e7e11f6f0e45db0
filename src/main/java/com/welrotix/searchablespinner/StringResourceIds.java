/*
 * Holds fixed integer string resource identifiers used by the searchable spinner code.
 */
package com.welrotix.searchablespinner;

public final class StringResourceIds {  //Identificadores de recursos
    public static final int firstStringId = 2131820822;
    public static final int secondStringId = 2131820824;
}
