package valnorex.android.megafonbalancewidget.widget.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A preference row with a slider under its title. The slider runs from 0 to 100 and starts at the
 * default value. Every move made by the user goes to the listener, which saves it.
 */
public class SliderPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	private int value = 0;
	private SliderPreferenceListener sliderPreferenceListener = null;

	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		super.setDefaultValue(defaultValue);
		value = (Integer) defaultValue;
	}

	public void setSliderPreferenceListener(SliderPreferenceListener sliderPreferenceListener) {
		this.sliderPreferenceListener = sliderPreferenceListener;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(super.onCreateView(parent));
		SeekBar seekBar = new SeekBar(getContext());
		seekBar.setMax(100);
		layout.addView(seekBar);
		return layout;
	}

	@Override
	protected void onBindView(View view) {
		// The slider is the second child of the row that onCreateView built.
		super.onBindView(view);
		SeekBar seekBar = (SeekBar) ((ViewGroup) view).getChildAt(1);
		seekBar.setProgress(value);
		seekBar.setOnSeekBarChangeListener(this);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			value = progress;
			sliderPreferenceListener.onSliderPreferenceChange(this, progress);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
