/*
 * Creates a NendAdView from the spot id and API key, sizes it to 320x50 dp, reports it to the
 * mediation listener at once, and then starts loading. Only failure and click events are
 * forwarded.
 */
package jp.co.velrelor.android.mediation;

import android.app.Activity;
import android.widget.LinearLayout;

import jp.co.velrelor.commons.json.JSONObject;

import net.nend.android.NendAdListener;
import net.nend.android.NendAdView;

public class UnitNend implements MediationUnit {

	@Override
	public void requestBannerAd(final MediationUnitListener listener,
			final Activity activity, JSONObject values) {

		if (!MediationUtil.isOnline(activity)) {
			listener.onFailedToReceiveAd();
			return;
		}
		
		String apiKey = values.getString("apiKey");
		int spotId = values.getInteger("spotId");

		// NendAdView
		NendAdView adView = new NendAdView(activity, spotId, apiKey);
		MediationUtil.setHardwareAccelerationDisabled(adView);
		int adWidth = MediationUtil.dp2px(activity, 320);
		int adHeight = MediationUtil.dp2px(activity, 50);
		adView.setLayoutParams(new LinearLayout.LayoutParams(adWidth,
				adHeight));

		// イベントリスナーを登録します。
		adView.setListener(new NendAdListener() {
			@Override
			public void onReceiveAd(NendAdView adView) {
			}

			@Override
			public void onFailedToReceiveAd(NendAdView adView) {
				listener.onFailedToReceiveAd();
			}

			@Override
			public void onClick(NendAdView adView) {
				listener.onClick();
			}

			@Override
			public void onDismissScreen(NendAdView adView) {
			}
		});

		// 広告ビューセット.
		listener.onReceivedAd(adView);
		// 広告をロードします。
		adView.loadAd();
	}

	@Override
	public void destroy() {
	}
}
