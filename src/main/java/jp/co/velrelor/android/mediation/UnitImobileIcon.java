/*
 * Requests an icon-style ad from ImobileSdkAd for the spot given in the JSON values and shows it
 * in a 320x50 dp FrameLayout kept in a field. The spot must be registered, given a listener, and
 * started before showAd fills the frame. The listener gets the frame only after the SDK reports
 * the ad as shown. destroy releases the SDK for the activity, then empties and drops the frame.
 */
package jp.co.velrelor.android.mediation;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileIconParams;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;
import jp.co.velrelor.commons.json.JSONObject;

public class UnitImobileIcon implements MediationUnit {

	/**
	 * Set on each request and read later by the show callback and by destroy; it is null before
	 * any request and after destroy.
	 */
	FrameLayout adView = null;

	@Override
	public void requestBannerAd(final MediationUnitListener listener,
			final Activity activity, JSONObject values) {

		if (!MediationUtil.isOnline(activity)) {
			listener.onFailedToReceiveAd();
			return;
		}

		String publisherId = values.getInteger("publisherId").toString();
		String mediaId = values.getInteger("mediaId").toString();
		String spotId = values.getInteger("spotId").toString();

		Integer iconSizeInt = values.getInteger("iconSize");
		// A missing iconSize or iconNumber falls back to 50 or 6 icons.
		int iconSize = iconSizeInt == null ? 50 : iconSizeInt.intValue();

		Integer iconNumberInt = values.getInteger("iconNumber");
		int iconNumber = iconNumberInt == null ? 6 : iconNumberInt.intValue();

		// iconParams
		final ImobileIconParams iconParams = new ImobileIconParams();
		iconParams.setIconViewLayoutWidth(320);
		iconParams.setIconSize(iconSize);
		iconParams.setIconNumber(iconNumber);
		iconParams.setIconTitleEnable(false);

		ImobileSdkAd.registerSpotInline(activity, publisherId, mediaId, spotId);
		ImobileSdkAd.setImobileSdkAdListener(spotId,
				new ImobileSdkAdListener() {

					@Override
					public void onAdShowCompleted() {
						// adView is read when the callback fires, so it refers to the frame
						// assigned further down, not to a value captured when the listener was
						// registered.
						listener.onReceivedAd(adView);
					}

					@Override
					public void onAdCliclkCompleted() {
						listener.onClick();
					}

					@Override
					public void onFailed(FailNotificationReason reason) {
						listener.onFailedToReceiveAd();
					}
				});

		// adBannerLayout
		adView = new FrameLayout(activity);
		MediationUtil.setHardwareAccelerationDisabled(adView);
		int adWidth = MediationUtil.dp2px(activity, 320);
		int adHeight = MediationUtil.dp2px(activity, 50);
		adView.setLayoutParams(new LinearLayout.LayoutParams(adWidth,
				adHeight));
		ImobileSdkAd.start(spotId);

		ImobileSdkAd.showAd(activity, spotId, adView, iconParams);
	}

	@Override
	public void destroy() {

		ImobileSdkAd.activityDestory();

		// 広告ビューを解放.
		if (adView != null) {
			// Exceptions while clearing the frame are ignored so the field is still reset to null.
			try {
				adView.removeAllViews();
			} catch (Exception e) {
			}
			adView = null;
		}
	}
}
