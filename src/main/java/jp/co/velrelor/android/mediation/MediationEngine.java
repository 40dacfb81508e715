/*
 * Drives banner ad rotation. A background AsyncTask loads the settings JSON from configURL,
 * falling back to defaultConfig, then publishes progress once per interval so rotateAd() runs on
 * the UI thread. rotateAd() draws a unit name from the language-specific "rotation" weights, and
 * rotateAd(String) instantiates that unit's configured MediationUnit class by reflection, replaces
 * the previous unit and view, and waits for the listener callbacks. Units that fail go into
 * failedUnitNameSet and rotation retries among the rest until the set is cleared at the next tick.
 * startRotation() supplies the activity and container; stopRotation() and destroy() tear this
 * state down.
 */
package jp.co.velrelor.android.mediation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.co.velrelor.commons.json.JSONObject;
import jp.co.velrelor.commons.json.JSONSerializer;

/**
 * アドメディエーションのロジックの大半を実装している
 */
public class MediationEngine {
    private static final String TAG = "MediationEngine";
    /**
     * Static, so it applies to every engine instance; it gates logDebug() only.
     */
    private static boolean debugMode = false;

    /**
     * デバッグモードの設定。
     * trueに設定することで、debugログを表示する。（デフォルトはfalse）
     *
     * @param flag デバッグモードにするかどうか
     */
    @SuppressWarnings("unused")
    public static void setDebugMode(boolean flag) {
        debugMode = flag;
    }

    /**
     * デバッグモードかどうかを返す
     *
     * @return デバッグモードの有無
     */
    @SuppressWarnings("unused")
    public static boolean isDebugMode() {
        return debugMode;
    }

    /* ----------------------------------------------------------------*/
    /* member variables                                                 */
    /*------------------------------------------------------------------*/
    private String configURL;
    /**
     * Passed straight to HttpURLConnection in milliseconds, where 0 means no timeout.
     */
    private int loadConfigConnectionTimeout = 0;
    private int loadConfigSocketTimeout = 0;

    /**
     * Used by the worker only when no config was downloaded and none was held before.
     */
    MediationConfig defaultConfig = null; //for default-config or test-data
    /**
     * Replaced only by a successful download, or by defaultConfig when nothing has been loaded;
     * read from both the worker thread and the UI thread.
     */
    MediationConfig config = null;

    private Activity activity;
    ViewGroup adViewContainer;
    View adView;

    /**
     * Held so stopRotation() can cancel it; reset to null afterwards.
     */
    private AsyncTask<Void, Void, Void> rotationTask;

    /**
     * Compared by identity in the listener callbacks so results from a unit that has been replaced
     * are ignored.
     */
    MediationUnit activeUnit; //表示しようとしているMediationUnit

    /**
     * Cleared at each rotation tick and by stopRotation(); rotateAd() excludes these names so a
     * unit that failed is not drawn again within the same tick.
     */
    final HashSet<String> failedUnitNameSet = new HashSet<>();  //アドロード失敗したMediationUnit名のSet

    /**
     * ワーカータスクのユニークID
     */
    int workerTaskNo = 0;

    /* ----------------------------------------------------------------*/
    /* managing lifecycle methods                                       */
    /*------------------------------------------------------------------*/

    /**
     * クラスインスタンスを生成する。
     *
     * @param configURL                 設定ファイルのダウンロード先URL
     * @param loadConfigConnectionTimeout 設定ファイルダウンロードのHTTP接続タイムアウト（ミリ秒）
     * @param loadConfigSocketTimeout   設定ファイルダウンロードのHTTPソケットタイムアウト（ミリ秒）
     * @param defaultConfig              デフォルトの設定（またはテスト用の設定データ）
     * @return クラスインスタンス
     */
    public static MediationEngine create(
            String configURL,
            int loadConfigConnectionTimeout, int loadConfigSocketTimeout,
            MediationConfig defaultConfig) {
        // Builds an engine with no activity, config or unit; nothing is downloaded until
        // startRotation() runs the worker.
        MediationEngine me = new MediationEngine();
        me.configURL = configURL;
        me.loadConfigConnectionTimeout = loadConfigConnectionTimeout;
        me.loadConfigSocketTimeout = loadConfigSocketTimeout;
        me.defaultConfig = defaultConfig;
        me.config = null;
        me.activity = null;
        me.adViewContainer = null;
        me.adView = null;
        me.rotationTask = null;
        me.activeUnit = null;
        me.failedUnitNameSet.clear();
        me.workerTaskNo = 0;
        return me;
    }

    /**
     * 広告のローテーションを開始する（＝バックグラウンドで設定ファイルのダウンロードが定間隔開始される）。
     *
     * @param activity        アクティビティ
     * @param adViewContainer 広告を表示するViewGroup
     */
    @SuppressWarnings("unused")
    @SuppressLint("NewApi")
    public void startRotation(Activity activity, ViewGroup adViewContainer) {
        logInfo("startRotation()");
        this.activity = activity;
        this.adViewContainer = adViewContainer;

        // Downloading and sleeping happen in doInBackground() off the UI thread, while
        // onProgressUpdate() runs rotateAd() on the UI thread, where views may be touched.
        rotationTask = new AsyncTask<Void, Void, Void>() {
            private long taskNo;

            @Override
            protected Void doInBackground(Void... params) {
                // Numbers this worker for log lines only.
                taskNo = ++workerTaskNo;
                logDebug("workerTask[" + taskNo + "]: doInBackground()");
                // Checked here and after every sleep in the loop below. On a failed download an
                // existing config is kept and its expiry pushed back.
                if (config == null || config.isExpired()) loadConfig();
                // When loading failed and nothing was held, defaultConfig stands in; with no
                // defaultConfig the worker ends without ever rotating.
                if (config == null) {
                    if (defaultConfig == null) {
                        logError("config is null.");
                        return null;
                    } else {
                        logInfo("defaultConfig is used.");
                        config = defaultConfig;
                    }
                }
                logInfo("config=" + JSONSerializer.serialize(config.getJSON()));
                if (!isCancelled()) {
                    while (true) {
                        // One rotation happens immediately, then one after each sleep.
                        publishProgress();
                        try {
                            int sec = config.getInterval();
                            // A zero or negative interval ends the loop after the first rotation,
                            // so that ad stays until something else rotates it.
                            if (sec <= 0) break;
                            Thread.sleep(sec * 1000);
                            // Expiry is checked only after a sleep; e.g. with interval 120 and
                            // expire 300 the reload happens after the third sleep, at about 360
                            // seconds.
                            if (config.isExpired()) loadConfig();
                        } catch (InterruptedException e) {
                            // cancel(true) from stopRotation() interrupts the sleep and ends the
                            // loop; an interrupt without cancellation just continues with the next
                            // rotation.
                            if (isCancelled()) break;
                        } catch (NullPointerException e) {
                            // destroy() sets config to null, so the next config access throws and
                            // ends the loop here.
                            break;
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... params) {
                logDebug("workerTask[" + taskNo + "]: onProgressUpdate()");
                // Gives every unit a fresh chance at each tick.
                failedUnitNameSet.clear();
                rotateAd();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                logDebug("workerTask[" + taskNo + "]: onPostExecute()");
            }

            @Override
            protected void onCancelled() {
                logDebug("workerTask[" + taskNo + "]: onCancelled()");
            }
        };
        MediationUtil.executeAsyncTaskInParallel(rotationTask);
    }

    /**
     * 広告のローテーションを停止する
     */
    public void stopRotation() {
        if (rotationTask != null) {
            logInfo("stopRotation()");
            // cancel(true) interrupts the worker's sleep so its loop stops.
            if (!rotationTask.isCancelled()) rotationTask.cancel(true);
            rotationTask = null;
        }

        // Teardown follows the same order as in rotateAd(String): destroy the unit, detach its
        // view only if it is still a child of the container, then release the view's resources.
        if (activeUnit != null) {
            try {
                activeUnit.destroy();
            } catch (Exception e) {
                logError("failed to destroy activeUnit: " + activeUnit.getClass().getName(), e);
            }
            activeUnit = null;
        }
        if (adView != null) {
            if (adViewContainer != null) {
                try {
                    if (adViewContainer == adView.getParent()) {
                        adViewContainer.removeView(adView);
                    }
                    MediationUtil.cleanupView(adView);
                } catch (Exception e) {
                    logError("failed to remove adView from adViewContainer", e);
                }
                adViewContainer = null;
            }
            adView = null;
        }
        // Drops the activity reference so the engine holds no UI objects after stopping.
        activity = null;

        failedUnitNameSet.clear();
    }

    /**
     * リソースを破棄する。
     * 通常はアクティビティの onDestroy() で呼び出すことで、リソースリークを回避できる
     */
    @SuppressWarnings("unused")
    public void destroy() {
        logInfo("destroy()");
        stopRotation();
        // With both cleared, loadConfig() returns early on a later startRotation(), so only
        // defaultConfig can be used.
        config = null;
        configURL = null;
    }

    /* ----------------------------------------------------------------*/
    /* public accessors                                                 */
    /*------------------------------------------------------------------*/

    /**
     * 設定ファイルのダウンロード先URLを返す。
     *
     * @return 設定ファイルのダウンロード先URL
     */
    @SuppressWarnings("unused")
    public String getConfigURL() {
        return configURL;
    }

    /**
     * ダウンロードが成功した配信設定を返す。まだダウンロードしたことがない場合はnullを返す
     *
     * @return 配信設定。まだダウンロードしたことがない場合はnull
     */
    @SuppressWarnings("unused")
    public MediationConfig getConfig() {
        return config;
    }

    /* ----------------------------------------------------------------*/
    /* public logic methods                                             */
    /*------------------------------------------------------------------*/

    /**
     * 設定ファイルをダウンロードする。
     */
    final void loadConfig() {
        // Runs on the worker thread. The early returns for a missing URL or no network leave the
        // current config and its expiry untouched, so an expired config is retried after the next
        // sleep.
        logInfo("loadConfig()");
        if (configURL == null) {
            logWarn("failed to load config. configURL is null.");
            return;
        }
        // A null activity counts as offline.
        if (!MediationUtil.isOnline(activity)) {
            logWarn("failed to load config. network is not available.");
            return;
        }
        // Local variable shadowing the field, so the field changes only at the end and only on
        // success.
        MediationConfig config = null;
        HttpURLConnection hcon = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                // HttpURLConnection コネクションの再利用を無効化
                System.setProperty("http.keepAlive", "false");
            }
            URL url = new URL(configURL);
            hcon = (HttpURLConnection) url.openConnection();
            hcon.setConnectTimeout(loadConfigConnectionTimeout);
            hcon.setReadTimeout(loadConfigSocketTimeout);
            hcon.setRequestMethod("GET");
            hcon.connect();
            int result = hcon.getResponseCode();
            // Only 200 and 201 are read; any other status is logged and treated as a failed load.
            if ((result == HttpURLConnection.HTTP_OK) ||
                    (result == HttpURLConnection.HTTP_CREATED)) {
                BufferedInputStream in = new BufferedInputStream(hcon.getInputStream());
                try {
                    ByteArrayOutputStream bb = new ByteArrayOutputStream();
                    byte[] buff = new byte[1024];
                    // Reads the whole body in 1024-byte chunks until read() returns -1 at end of
                    // stream.
                    while (true) {
                        int rl = in.read(buff);
                        if (rl == -1) break;
                        if (rl > 0) bb.write(buff, 0, rl);
                    }
                    // Bytes are decoded with the platform default charset; a parse error or a
                    // non-object body throws and is caught below as a failed load.
                    config = MediationConfig.create(new String(bb.toByteArray()));
                } finally {
                    in.close();
                }
            } else {
                logError("faild to load config. http-status=" + result);
            }
        } catch (Exception e) {
            logError("failed to load config.", e);
        } finally {
            if (hcon != null) {
                try {
                    hcon.disconnect();
                } catch (Exception ignore) {
                }
            }
        }
        // On failure an existing config is kept and its expiry moved one "expire" period past now,
        // so a failing server is retried once per period instead of after every sleep.
        if (config != null) {
            this.config = config;  //assign only successful config
            logInfo("config loaded successfully.");
        } else {
            if (this.config != null) {
                this.config.expandExpiredTime();
            }
        }
    }

    /**
     * 広告をローテーションする。
     */
    @SuppressLint("DefaultLocale")
    public void rotateAd() {
        // Weighted random choice of a unit for the device language. Units with positive weights
        // win in proportion to their weight; only when none of those remain is a unit picked
        // uniformly among the zero- or negative-weight ones.
        if (config == null) return;
        logInfo("rotateAd()");
        try {
            // Lowercased language code, e.g. "ja"; when "rotation" has no entry for it, the "*"
            // entry is used. Any exception here, such as a null activity, is caught and logged
            // below.
            String sysLang = activity.getResources().getConfiguration().locale.getLanguage().toLowerCase();
            logDebug("system-lang=" + sysLang);
            JSONObject rotationLangJSON = config.getRotationJSON(sysLang);
            if (rotationLangJSON != null) {
                logDebug("rotation-lang=" + sysLang);
            } else {
                rotationLangJSON = config.getRotationJSON("*");
                if (rotationLangJSON == null) {
                    logError("rotation-lang is not found.");
                    return;
                }
                logDebug("rotation-lang=*");
            }

            // Candidates are the unit names from rotationLangJSON.keys(), minus units that failed
            // since the last tick.
            Set<String> allSet = new HashSet<>(rotationLangJSON.keys());
            allSet.removeAll(failedUnitNameSet); // 前回の処理でアド取得に失敗したユニットを除く

            String rotWeightedUnit = null;  //選択されたユニット名
            int rotWeightedSum = 0;  //重みの合計値
            // Maps each running total to a unit, so a unit owns the range from the previous total
            // up to its own key.
            TreeMap<Integer, String> rotWeightedTreeMap = new TreeMap<Integer, String>();
            ArrayList<String> rotNoWeightedList = new ArrayList<String>();
            for (String unitName : allSet) {
                if (rotationLangJSON.getInteger(unitName).intValue() <= 0) {
                    rotNoWeightedList.add(unitName);
                    continue;
                }
                // E.g. weights a=3 then b=1 give keys 3 and 4; HashSet order decides which unit
                // comes first, but each unit's share stays the same.
                rotWeightedSum += rotationLangJSON.getInteger(unitName).intValue();
                rotWeightedTreeMap.put(rotWeightedSum, unitName);
            }

            if (!rotWeightedTreeMap.isEmpty()) {
                // rnd falls in 0 to sum-1; with keys 3 and 4, values 0 to 2 pick a and 3 picks b,
                // giving odds of 3 in 4 and 1 in 4.
                int rnd = (int) (rotWeightedSum * Math.random());
                for (Map.Entry<Integer, String> e : rotWeightedTreeMap.entrySet()) {
                    if (rnd < e.getKey()) {
                        rotWeightedUnit = e.getValue();
                        break;
                    }
                }
            } else if (!rotNoWeightedList.isEmpty()) {
                int index = (int) (Math.random() * rotNoWeightedList.size());
                rotWeightedUnit = rotNoWeightedList.get(index);
            }

            // Null when every candidate has failed this tick, which ends the retry chain until the
            // next tick.
            if (rotWeightedUnit != null) {
                rotateAd(rotWeightedUnit);
            }
        } catch (Exception e) {
            logError("failed to rotate ad.", e);
        }
    }

    /**
     * 広告をローテーションする。
     *
     * @param reqUnitName ローテーションする広告の単位名
     */
    public void rotateAd(final String reqUnitName) {
        // Each failure path adds the unit to failedUnitNameSet and calls rotateAd() again, so the
        // candidates shrink by one per failure and the chain ends once none are left.
        if (config == null) return;
        logInfo("rotateAd(\"" + reqUnitName + "\")");

        try {
            JSONObject unitJSON = config.getUnitJSON(reqUnitName);
            if (unitJSON == null) {
                logError("unit not found in config. unit=" + reqUnitName);
                failedUnitNameSet.add(reqUnitName);
                rotateAd();
                return;
            }
            String className = unitJSON.getString("class");
            if (className == null) {
                logError("unit class not found in config. unit=" + reqUnitName);
                failedUnitNameSet.add(reqUnitName);
                rotateAd();
                return;
            }
            // The class is loaded without initialisation through this class's loader; asSubclass()
            // throws ClassCastException if it does not implement MediationUnit, and newInstance()
            // needs a public no-argument constructor.
            Class<? extends MediationUnit> unitClass =
                    Class.forName(className, false, MediationEngine.class.getClassLoader())
                            .asSubclass(MediationUnit.class);
            // The new unit is created before the old one is destroyed, so an unknown or unusable
            // class leaves the current ad in place.
            final MediationUnit unit = unitClass.newInstance();
            if (activeUnit != null) {
                try {
                    activeUnit.destroy();
                } catch (Exception e) {
                    logError("failed to destroy activeUnit: " + activeUnit.getClass().getName(), e);
                }
                activeUnit = null;
            }
            if (adView != null) {
                if (adViewContainer != null) {
                    try {
                        if (adViewContainer == adView.getParent()) {
                            adViewContainer.removeView(adView);
                        }
                        MediationUtil.cleanupView(adView);
                    } catch (Exception e) {
                        logError("failed to remove adView from adViewContainer", e);
                    }
                }
                adView = null;
            }
            // Set before the request so that callbacks fired during requestBannerAd() already
            // match activeUnit.
            activeUnit = unit;
            logInfo("request ad. unit=" + reqUnitName);
            activeUnit.requestBannerAd(new MediationUnitListener() {
                                           @Override
                                           public void onReceivedAd(View adView) {
                                               // Ignores callbacks from a unit that has been
                                               // replaced, or cleared by stopRotation().
                                               if (unit == activeUnit) {
                                                   logInfo("received ad. unit=" + reqUnitName);
                                                   // Only the first view is added; later views from the
                                                   // same unit are dropped while one is shown.
                                                   if (MediationEngine.this.adView == null) {
                                                       adViewContainer.addView(adView);
                                                       MediationEngine.this.adView = adView;
                                                   }
                                               }
                                           }

                                           @Override
                                           public void onFailedToReceiveAd() {
                                               // A stale unit's failure does not mark anything or
                                               // trigger another rotation.
                                               if (unit == activeUnit) {
                                                   logInfo("failed to receive ad. unit=" + reqUnitName);
                                                   failedUnitNameSet.add(reqUnitName);
                                                   rotateAd();
                                               }
                                           }

                                           @Override
                                           public void onClick() {
                                               logInfo("click ad. unit=" + reqUnitName);
                                           }
                                       },
                    MediationEngine.this.activity, unitJSON);

        } catch (Exception e) {
            // Exceptions from class loading, construction or requestBannerAd() count as a failure
            // of this unit.
            logError("failed to rotate. unit=" + reqUnitName, e);
            failedUnitNameSet.add(reqUnitName);
            rotateAd();
        }
    }

    /**
     * Looks up a user parameter for the context's language, then under "*"; returns null with no
     * config, when neither entry has it, or on any exception.
     */
    @SuppressLint("DefaultLocale")
    public Object getConfigParamValue(Context context, String paramName) {
        Object ret = null;
        if (config != null) {
            try {
                String lang = context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
                if ((ret = config.getParamValue(lang, paramName)) == null) {
                    ret = config.getParamValue("*", paramName);
                }
            } catch (Exception ignore) {
            }
        }
        return ret;
    }

    /* ----------------------------------------------------------------*/
    /* according log methods (for developing so)                        */
    /*------------------------------------------------------------------*/
    static void logDebug(String msg) {
        // Debug lines are written only in debug mode; info, warning and error lines always are.
        if (isDebugMode()) {
            Log.d(TAG, msg);
        }
    }

    static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    private static void logWarn(String msg) {
        Log.w(TAG, msg);
    }

    static void logError(String msg) {
        Log.e(TAG, msg);
    }

    private static void logError(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }
}
