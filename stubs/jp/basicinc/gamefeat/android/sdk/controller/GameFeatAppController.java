/*
 * Stand-in for the GameFeat SDK's GameFeatAppController (the ad service can't be had here): it
 * loads nothing, so its calls do nothing.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.content.Context;

public class GameFeatAppController {

	public void init(Context context) {
	}

	public void setIconTextDisplay(boolean display) {
	}

	public void startIconAd() {
	}

	public void stopIconAd() {
	}
}
