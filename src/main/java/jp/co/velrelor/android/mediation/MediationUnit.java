package jp.co.velrelor.android.mediation;

import android.app.Activity;

import jp.co.velrelor.commons.json.JSONObject;

/**
 * Instances are created by reflection from the config's "class" name and need a public no-argument
 * constructor.
 */
public interface MediationUnit {
    /**
     * 広告のリクエストを行う
     * @param listener 広告イベントサービスのリスナー
     * @param activity 広告の表示対象となるアクティビティ
     * @param params 広告メディエーションのパラメータ
     */
    void requestBannerAd(MediationUnitListener listener, Activity activity, JSONObject params);

    /**
     * リソースを破棄する
     */
    void destroy();
}
