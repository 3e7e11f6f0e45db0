/*
 * Holds fixed integer resource identifiers used by the searchable spinner code.
 */
package com.welrotix.searchablespinner;

public final class MiscResourceIds {  //Identificadores de recursos
    public static final int itemLayoutId = 2131427432;
    public static final int secondMiscId = 2131427500;
}
