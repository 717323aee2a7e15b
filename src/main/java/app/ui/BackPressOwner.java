package app.ui;

import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.LifecycleOwner;

/**
 * Adds an accessor for the back-press dispatcher to LifecycleOwner.
 */
public interface BackPressOwner extends LifecycleOwner {
    public OnBackPressedDispatcher getBackPressedDispatcher();
}
