/*
 * Stand-in for the GameFeat SDK's GameFeatAppController (the ad service can't be had here): it
 * keeps its settings and whether the icon ads run, and loads nothing.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.content.Context;

public class GameFeatAppController {

	private Context context = null;

	private boolean iconTextDisplay = false;

	private boolean iconAdRunning = false;

	public void init(Context context) {
		this.context = context;
	}

	public void setIconTextDisplay(boolean display) {
		this.iconTextDisplay = display;
	}

	public void startIconAd() {
		this.iconAdRunning = true;
	}

	public void stopIconAd() {
		this.iconAdRunning = false;
	}
}
