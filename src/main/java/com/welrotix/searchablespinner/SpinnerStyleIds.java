/*
 * Holds one fixed integer resource identifier for the spinner's selected item colour.
 */
package com.welrotix.searchablespinner;

public final class SpinnerStyleIds {  //Identificador de recurso
    public static final int selectedItemColorId = 2131034229;
}
