/*
 * Stand-in for Google Mobile Ads' AdListener (the ad service can't be had here): the callbacks
 * that the game's code overrides, doing nothing by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
