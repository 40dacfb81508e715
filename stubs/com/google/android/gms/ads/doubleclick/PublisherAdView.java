/*
 * Stand-in for Google Mobile Ads' PublisherAdView (the ad service can't be had here): a plain
 * solid placeholder that shows the word "Ad" once loaded; every request loads and is reported to
 * the listener.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;

public class PublisherAdView extends TextView {

	private AdListener adListener = null;

	public PublisherAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(0x33, 0x55, 0x99));
	}

	public void setAdListener(AdListener listener) {
		this.adListener = listener;
	}

	public void loadAd(PublisherAdRequest request) {
		setText("Ad");
		if (this.adListener != null) {
			this.adListener.onAdLoaded();
		}
	}
}
