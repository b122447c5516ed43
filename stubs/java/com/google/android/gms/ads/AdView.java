/*
 * Stand-in for Google Mobile Ads' banner (play-services-ads), which no registry here serves. It
 * holds the banner's place in the layout and stays blank.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
	}
}
