package jp.co.velrelor.android.reversi.free;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

/**
 * Ads of the free edition.
 */
public class AdManager {

	private AdManager() {
	}

	/**
	 * This free edition shows ads.
	 */
	public static boolean isAdEnabled() {
		return true;
	}

	public static PublisherAdRequest createAdRequest() {
		return new PublisherAdRequest.Builder().build();
	}
}
