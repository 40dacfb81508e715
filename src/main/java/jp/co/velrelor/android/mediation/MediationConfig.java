/*
 * Wraps a parsed mediation settings JSON object and reads its top-level keys "expire", "interval",
 * "unit", "rotation" and "param". The two numbers fall back to fixed defaults when absent. An
 * instance is built only through create(), which also stamps an absolute expiry time of now plus
 * getExpire() seconds. isExpired() compares against that stamp, and expandExpiredTime() moves it
 * forward from the current time. Nested lookups return null when any level is missing instead of
 * throwing.
 */
package jp.co.velrelor.android.mediation;

import jp.co.velrelor.commons.json.JSONObject;
import jp.co.velrelor.commons.json.JSONParser;

/**
 * アドメディエーションの設定JSONオブジェクトのラッパー
 */
public class MediationConfig {
    /**
     * Fallback rotation interval in seconds (120), used when "interval" is absent.
     */
    private static final int DEFAULT_INTERVAL = 60 * 2;
    /**
     * Fallback config lifetime in seconds (300), used when "expire" is absent.
     */
    private static final int DEFAULT_EXPIRE = 60 * 5;

    /**
     * Absolute expiry in epoch milliseconds; e.g. created at time T with no "expire" key gives T +
     * 300 * 1000.
     */
    private long expiredTime;
    private JSONObject json;
    private MediationConfig() {
    }

    /**
     * 文字列化されたJSONからインスタンスを生成する
     * @param jsonString JSONの文字列
     * @return 設定オブジェクト
     */
    public static MediationConfig create(String jsonString) {
        // The parsed value is cast to JSONObject, so a top-level JSON array or scalar throws
        // ClassCastException here.
        return create((JSONObject) JSONParser.parse(jsonString));
    }

    /**
     * JSONからインスタンスを生成する
     * @param json 設定JSONオブジェクト
     * @return 設定オブジェクト
     */
    public static MediationConfig create(JSONObject json) {
        MediationConfig config = new MediationConfig();
        // json must be assigned before the next line, because getExpire() reads it.
        config.json = json;
        config.expiredTime = System.currentTimeMillis() + config.getExpire() * 1000;
        return config;
    }

    /**
     * 設定JSONオブジェクトを返す
     * @return 設定JSONオブジェクト
     */
    public JSONObject getJSON() {
        return json;
    }

    /**
     * configの有効期間を返す
     * @return configの有効期間（秒）
     */
    public int getExpire() {
        Integer expire = json.getInteger("expire");
        return expire != null ? expire : DEFAULT_EXPIRE;
    }

    /**
     * 広告のローテーション間隔を返す
     * @return 広告のローテーション間隔（秒）
     */
    public int getInterval() {
        Integer interval = json.getInteger("interval");
        return interval != null ? interval : DEFAULT_INTERVAL;
    }

    /**
     * 広告表示ユニットの設定JSONオブジェクトを返す
     * @return 広告表示ユニットの設定JSONオブジェクト
     */
    public JSONObject getUnitJSON() {
        return json.getJSONObject("unit");
    }

    /**
     * ローテーションに関する設定JSONオブジェクトを返す
     * @return ローテーションに関する設定JSONオブジェクト
     */
    public JSONObject getRotationJSON() {
        return json.getJSONObject("rotation");
    }

    /**
     * 広告表示ユニットの設定JSONオブジェクトを返す
     * @param unitName 広告表示ユニットの名前
     * @return 広告表示ユニットの設定JSONオブジェクト
     */
    public JSONObject getUnitJSON(String unitName) {
        JSONObject unitJSON = getUnitJSON();
        if (unitJSON == null) return null;

        return unitJSON.getJSONObject(unitName);
    }

    /**
     * ローテーションに関する設定JSONオブジェクトを返す
     * @param lang 言語“ja”“en”など、“*”指定でデフォルト設定
     * @return ローテーションに関する設定JSONオブジェクト
     */
    public JSONObject getRotationJSON(String lang) {
        JSONObject rotationJSON = getRotationJSON();
        if (rotationJSON == null) return null;

        return rotationJSON.getJSONObject(lang);
    }

    /**
     * 設定情報からユーザ定義のパラメータ値を取得する
     * @param lang 言語設定
     * @param paramName パラメータ名
     * @return 値
     */
    public Object getParamValue(String lang, String paramName) {
        Object ret = null;
        JSONObject paramJSON = json.getJSONObject("param");
        if (paramJSON != null) {
            // Language section first, then the named parameter; a missing "param" or language
            // entry yields null rather than an exception.
            JSONObject paramLangJSON = paramJSON.getJSONObject(lang);
            if (paramLangJSON != null) {
                ret = paramLangJSON.get(paramName);
            }
        }
        return ret;
    }

    /**
     * config の有効期限が切れたかどうかを返す
     * @return 有効期限切れの場合はtrue。（有効期限内の場合はfalse）
     */
    public boolean isExpired() {
        // Strict comparison: the config still counts as valid at the exact expiry millisecond.
        return expiredTime < System.currentTimeMillis();
    }

    /**
     * config の有効期限を延ばす。
     */
    public void expandExpiredTime() {
        // Extends from now, not from the old expiry, and re-reads "expire" from the JSON each
        // time.
        expiredTime = System.currentTimeMillis() + getExpire() * 1000;
    }
}
