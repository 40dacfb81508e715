/*
 * Serves a house banner for another app: the "package" value picks one of three bundled drawables.
 * The ad is offered only when that app is not already installed. If it is installed, or the
 * package is unknown, the request fails. On success an ImageView with the drawable is reported; a
 * click notifies the listener and opens that app's market details page. No state is kept, so
 * destroy is empty.
 */
package jp.co.velrelor.android.reversi.free.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.velrelor.android.mediation.MediationUnit;
import jp.co.velrelor.android.mediation.MediationUnitListener;
import jp.co.velrelor.android.mediation.MediationUtil;
import jp.co.velrelor.android.reversi.free.R;
import jp.co.velrelor.commons.json.JSONObject;

public class UnitLocalAd implements MediationUnit {

    @Override
    public void requestBannerAd(final MediationUnitListener listener, final Activity activity,
            JSONObject values) {
        // パラメータ.
        int imgResId = -1;

        String packageStr = values.getString("package");

        // Only these three package names are accepted. Any other value, including null, ends in a
        // failed request.
        // 4inArow.
        if ("jp.co.velrelor.android.fourinarow.free".equals(packageStr)) {
            imgResId = R.drawable.banner_4inarow_free;
        }
        // Reversi.
        else if ("jp.co.velrelor.android.reversi.pro".equals(packageStr)) {
            imgResId = R.drawable.banner_reversi_pro;
        }
        // HasamiShogi.
        else if ("jp.co.velrelor.android.hasamishogi.free".equals(packageStr)) {
            imgResId = R.drawable.banner_hasamishogi_free;
        }
        // 該当アプリなし.
        else {
            // Clearing the name sends unknown packages into the failure branch below.
            packageStr = null;
        }

        // 該当パッケージなし.
        if (packageStr == null) {
            listener.onFailedToReceiveAd();
        }
        // 該当パッケージあり.
        else {
            // 既にインストールされていないかチェック.
            try {
                PackageManager pm = activity.getPackageManager();
                // getApplicationInfo throws NameNotFoundException when the package is absent, so
                // reaching the next line means the app is installed and the ad is skipped.
                pm.getApplicationInfo(packageStr, PackageManager.GET_META_DATA);
                // インストール済みの場合.
                listener.onFailedToReceiveAd();
                return;
            } catch (PackageManager.NameNotFoundException e) {
                // インストールされていない.
            }

            // クリック時の遷移先.
            final Uri marketUri = Uri.parse("market://details?id=" + packageStr);
            // Android Marketに表示

            // ImageView
            ImageView imageView = new ImageView(activity);
            int adWidth = MediationUtil.dp2px(activity, 320);
            int adHeight = MediationUtil.dp2px(activity, 50);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(adWidth, adHeight));
            imageView.setImageResource(imgResId);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick();
                    // The click is reported before the activity leaves for the market page.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
                }
            });

            // 広告ビューセット.
            listener.onReceivedAd(imageView);
        }
    }

    @Override
    public void destroy() {
    }
}
