/*
 * Stateless helpers for the mediation classes. They cover a network check used before downloading
 * config or requesting ads, dp/px conversion by screen density, and running an AsyncTask on the
 * thread pool where the API allows it. Other helpers switch a view to a software layer through
 * reflection and release drawables and WebViews across an ad view tree. Each method stands alone
 * and catches or reports its own failures where noted.
 */
package jp.co.velrelor.android.mediation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.lang.reflect.Method;

/**
 * アドメディエーションに関するユーティリティ
 */
public class MediationUtil {
    /**
     * Private constructor; only the static methods are used.
     */
    private MediationUtil() {
    }

    /**
     * オンラインかどうかを判定する
     * @param context アプリケーションコンテキスト
     * @return 端末等がオンラインかどうか。trueは「オンライン」
     */
    public static boolean isOnline(Context context) {
        // A null context counts as offline.
        if (context == null) return false;
        //noinspection deprecation
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A connecting network counts as online, not only a fully connected one.
        return (info != null) && info.isAvailable() && info.isConnectedOrConnecting();
    }

    /**
     * dp値をpx値（ピクセル）に変換する
     * @param activity アクティビティー
     * @param dp dp値
     * @return 変換結果のpx値
     */
    public static int dp2px(Activity activity, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel; e.g. 33 dp at density 1.5 is
        // 49.5, plus 0.5 gives 50.
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * px値（ピクセル）をdp値に変換する
     * @param activity アクティビティー
     * @param px px値
     * @return 変換結果のdp値
     */
    public static float px2dp(Activity activity, int px) {
        // No rounding; e.g. 75 px at density 1.5 gives 50.0 dp.
        return px / activity.getResources().getDisplayMetrics().density;
    }

    /**
     * 非同期処理を可能な限り並行して動作させる。呼び出し元と同じインターフェイスで呼び出し可能
     *
     * @param task 実行するタスク
     * @param params タスクへのパラメータ
     * @param <T1> 第1ジェネリック型
     * @param <T2> 第2ジェネリック型
     * @param <T3> 第3ジェネリック型
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("unused")
    public static <T1, T2, T3> void executeAsyncTaskInParallel(AsyncTask<T1, T2, T3> task, T1... params) {
        // From API 11 the plain execute() runs tasks one at a time, so the thread pool executor is
        // passed explicitly; older versions fall back to execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }



    /**
     * Viewのハードウェアアクセラレーションを無効化する。
     * ネイティブ広告など、Viewとしてアプリのコンテキストと独立させたい場合に用いる。
     * @param view 対象View
     */
    public static final void setHardwareAccelerationDisabled(View view) {
        if (view == null) return;
        try {
            // view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)をリフレクションで呼び出す。
            Method m = view.getClass().getMethod("setLayerType", new Class[]{int.class, Paint.class});
            Object[] args = new Object[]{View.LAYER_TYPE_SOFTWARE, null};
            m.invoke(view, args);
        } catch (NoSuchMethodException ignore) {
            //API11未満では無視
        } catch (Exception e) {
            // Reflection failures other than a missing method are logged, not rethrown.
            Log.e("MediationUtil", "failed to setHardwareAccelerationDisabled", e);
        }
    }

    /**
     * アドのビューを掃除する（メモリリークを抑えるため）
     *
     * @param view 掃除対象のビュー
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static final void cleanupView(View view) {
        try {
            // ImageButton is tested before its superclass ImageView; both branches just drop the
            // drawable.
            if (view instanceof ImageButton) {
                ((ImageButton) view).setImageDrawable(null);
            } else if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(null);
            } else if (view instanceof SeekBar) {
                SeekBar sb = (SeekBar) view;
                sb.setProgressDrawable(null);
                sb.setThumb(null);
            } else if (view instanceof WebView) {
                // Loading is stopped and both clients cleared before the view is detached and
                // destroyed; failures in the detach and destroy step are ignored.
                WebView wv = (WebView) view;
                wv.stopLoading();
                wv.setWebChromeClient(null);
                wv.setWebViewClient(null);
                // 親から外して破棄する（リーク対策）
                try {
                    ViewGroup parent = (ViewGroup) wv.getParent();
                    if (parent != null) {
                        parent.removeView(wv);
                    }
                    wv.destroy();
                } catch (Exception ignore) {
                }
            }
            // setBackground() exists only from API 16, so older devices use the deprecated setter.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackgroundDrawable(null);
            } else {
                view.setBackground(null);
            }
            // Recurses into children after cleaning this view; the child count is read once before
            // the loop.
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                int cc = vg.getChildCount();
                for (int i = 0; i < cc; i++) cleanupView(vg.getChildAt(i));
            }
        } catch (Exception e) {
            // Each call catches its own failures, so an error in one child does not stop its
            // siblings, while an error before the loop skips this view's children.
            Log.e("MediationUtil", "failed to cleanupView", e);
        }
    }
}
