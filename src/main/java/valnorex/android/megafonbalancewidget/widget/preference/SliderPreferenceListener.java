/*
 * Callback receiving a preference and its new integer slider value, returning a boolean.
 */
package valnorex.android.megafonbalancewidget.widget.preference;

import android.preference.Preference;

public interface SliderPreferenceListener {
    boolean onSliderPreferenceChange (Preference preference, int value);
}
