/*
 * Stand-in for Google Mobile Ads' RewardedVideoAd (the ad service can't be had here). It has no
 * video to offer: loadAd reports a failure, unless a test's own call to offerVideo has queued one;
 * then loadAd reports it loaded, and show plays it through at once: opened, started, completed,
 * rewarded and closed.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public class RewardedVideoAd {

	/** Videos queued by tests for the next loadAd calls in this process. */
	private static int offeredVideos = 0;

	private RewardedVideoAdListener listener = null;

	private boolean loaded = false;

	/**
	 * Queues one video for the next loadAd. Only tests call this.
	 */
	public static synchronized void offerVideo() {
		offeredVideos++;
	}

	private static synchronized boolean takeVideo() {
		if (offeredVideos == 0) {
			return false;
		}
		offeredVideos--;
		return true;
	}

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		this.listener = listener;
	}

	public void loadAd(String adUnitId, PublisherAdRequest request) {
		this.loaded = takeVideo();
		if (this.listener == null) {
			return;
		}
		if (this.loaded) {
			this.listener.onRewardedVideoAdLoaded();
		} else {
			// 3: no fill
			this.listener.onRewardedVideoAdFailedToLoad(3);
		}
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	public void show() {
		if (!this.loaded) {
			return;
		}
		this.loaded = false;
		if (this.listener != null) {
			this.listener.onRewardedVideoAdOpened();
			this.listener.onRewardedVideoStarted();
			this.listener.onRewardedVideoCompleted();
			this.listener.onRewarded(new RewardItem() {
			});
			this.listener.onRewardedVideoAdClosed();
		}
	}

	public void resume(Context context) {
	}

	public void pause(Context context) {
	}

	public void destroy(Context context) {
		this.listener = null;
		this.loaded = false;
	}
}
