/*
 * Builds an InMobiBanner for the configured account and placement, sizes it to 320x50 dp, and
 * reports it to the mediation listener. The view is handed over before load starts, and
 * onAdLoadSucceeded hands the same view over a second time. Load failures map to a failure
 * callback, and the user leaving the app maps to a click. No state is kept, so destroy has nothing
 * to release.
 */
package jp.co.velrelor.android.mediation;

import android.app.Activity;
import android.widget.LinearLayout;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

import jp.co.velrelor.commons.json.JSONObject;

public class UnitInmobi implements MediationUnit {

	@Override
	public void requestBannerAd(final MediationUnitListener listener,
			final Activity activity, JSONObject values) {

		if (!MediationUtil.isOnline(activity)) {
			listener.onFailedToReceiveAd();
			return;
		}

		String accountId = values.getString("accountId");
		Long placementId = values.getLong("placementId");
		// Both ids are required; refleshInterval is optional.
		if (accountId == null || placementId == null) {
			listener.onFailedToReceiveAd();
			return;
		}

		Integer refleshInterval = values.getInteger("refleshInterval");

		// InMobi
		InMobiSdk.init(activity, accountId);

		// InMobiBanner
		final InMobiBanner imBanner = new InMobiBanner(activity, placementId.longValue());
		MediationUtil.setHardwareAccelerationDisabled(imBanner);
		int adWidth = MediationUtil.dp2px(activity, 320);
		int adHeight = MediationUtil.dp2px(activity, 50);
		imBanner.setLayoutParams(new LinearLayout.LayoutParams(adWidth,
				adHeight));
		// Only a positive interval turns on auto-refresh; null, zero or negative leaves the first
		// loaded ad in place.
		if (refleshInterval != null && refleshInterval > 0) {
			imBanner.setRefreshInterval(refleshInterval);
			imBanner.setEnableAutoRefresh(true);
		} else {
			// 自動リフレッシュなし.
			imBanner.setEnableAutoRefresh(false);
		}

		imBanner.setListener(new InMobiBanner.BannerAdListener() {

			@Override
			public void onUserLeftApplication(InMobiBanner banner) {
				listener.onClick();
			}

			@Override
			public void onAdRewardActionCompleted(InMobiBanner banner,
					Map<Object, Object> rewards) {
			}

			@Override
			public void onAdLoadSucceeded(InMobiBanner banner) {
				// imBanner is the same object as banner, so the listener receives the view it was
				// already given before load().
				listener.onReceivedAd(imBanner);
			}

			@Override
			public void onAdLoadFailed(InMobiBanner banner,
					InMobiAdRequestStatus status) {
				listener.onFailedToReceiveAd();
			}

			@Override
			public void onAdInteraction(InMobiBanner banner, Map<Object, Object> params) {
			}

			@Override
			public void onAdDisplayed(InMobiBanner banner) {
			}

			@Override
			public void onAdDismissed(InMobiBanner banner) {
			}
		});

		// 広告ビューセット.
		listener.onReceivedAd(imBanner);

		// 広告リクエスト.
		imBanner.load();
	}

	@Override
	public void destroy() {

	}
}
