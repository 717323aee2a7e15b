package app.ui;

import androidx.activity.OnBackPressedDispatcher;

import d.j.i_2;

/**
 * Adds an accessor for the back-press dispatcher to i_2.
 */
public interface BackPressOwner extends i_2 {
    public OnBackPressedDispatcher getBackPressedDispatcher();
}
