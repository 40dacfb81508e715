/*
 * Callbacks that a MediationUnit uses to report a loaded banner view, a failed load, or a click
 * back to its caller.
 */
package jp.co.velrelor.android.mediation;

import android.view.View;

public interface MediationUnitListener {
    /**
     * 広告の取得に成功した時の処理
     * @param view 表示する広告のView
     */
    void onReceivedAd(View view);

    /**
     * 広告の取得に失敗した時の処理
     */
    void onFailedToReceiveAd();

    /**
     * 広告がクリックされた時の処理
     */
    void onClick();
}
