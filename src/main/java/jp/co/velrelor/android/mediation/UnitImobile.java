/*
 * Implements MediationUnit with the ImobileSdkAd SDK. It registers an inline spot from the
 * "publisherId", "mediaId" and "spotId" integers in the unit's JSON and forwards the SDK
 * listener's events to the MediationUnitListener. It then shows the ad inside a 320x50 dp
 * FrameLayout, which it hands back when the SDK reports the ad shown. destroy() calls
 * ImobileSdkAd.activityDestory() and empties that frame.
 */
package jp.co.velrelor.android.mediation;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;
import jp.co.velrelor.commons.json.JSONObject;

public class UnitImobile implements MediationUnit {
    /**
     * Created anew in each requestBannerAd() call and read by the show-completed callback at the
     * moment it fires.
     */
    FrameLayout adView = null;

    @Override
    public void requestBannerAd(
            final MediationUnitListener listener,
            Activity activity,
            JSONObject params) {
        // Offline reports failure at once, so the engine moves on to another unit.
        if (!MediationUtil.isOnline(activity)) {
            listener.onFailedToReceiveAd();
            return;
        }
        //コンフィグからの値取得
        final String siteId = params.getInteger("publisherId").toString();
        final String mediaId = params.getInteger("mediaId").toString();
        final String spotId = params.getInteger("spotId").toString();

        //スポットの登録
        ImobileSdkAd.registerSpotInline(activity, siteId, mediaId, spotId);

        //コールバックを設定
        ImobileSdkAd.setImobileSdkAdListener(spotId, new ImobileSdkAdListener() {
            @Override
            public void onAdShowCompleted() {
                // Hands over the frame created below, which the SDK has filled by then.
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


        //Viewを注入
        adView = new FrameLayout(activity);
        // Switches the frame to a software layer through MediationUtil.
        MediationUtil.setHardwareAccelerationDisabled(adView);
        // Banner size 320x50 dp in pixels; e.g. density 2.0 gives 640x100.
        int adW = MediationUtil.dp2px(activity, 320);
        int adH = MediationUtil.dp2px(activity, 50);
        ViewGroup.LayoutParams lparam = new LinearLayout.LayoutParams(adW, adH);
        adView.setLayoutParams(lparam);

        // The listener and the frame are both in place before the spot is started and shown.
        ImobileSdkAd.start(spotId);
        ImobileSdkAd.showAd(activity, spotId, adView, false); //広告を表示
    }

    @Override
    public void destroy() {
        ImobileSdkAd.activityDestory();

        // Clears the frame's children and drops it so the activity's views are not kept by this
        // unit.
        if (adView != null) {
            try {
                adView.removeAllViews();
            } catch (Exception ignore) {
            }
            adView = null;
        }
    }
}
