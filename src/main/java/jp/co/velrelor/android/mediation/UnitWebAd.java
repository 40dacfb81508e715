/*
 * Shows a web page as a 320x50 dp ad by loading the configured URL in a transparent WebView with
 * JavaScript enabled. The WebViewClient reports success or failure once, from whichever
 * page-finished or error callback comes first. It turns link navigation into a click plus an
 * external ACTION_VIEW intent. destroy stops loading, detaches both clients and destroys the view
 * held in the field.
 */
package jp.co.velrelor.android.mediation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import jp.co.velrelor.commons.json.JSONObject;

public class UnitWebAd implements MediationUnit {

	// メンバー変数.
	WebView webView = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void requestBannerAd(final MediationUnitListener listener,
			final Activity activity, JSONObject values) {

		if (!MediationUtil.isOnline(activity)) {
			listener.onFailedToReceiveAd();
			return;
		}

		// パラメータ.
		String urlStr = values.getString("url");
		// A null, empty or blank URL fails; for example "  " trims to length 0.
		if (urlStr == null || urlStr.trim().length() == 0) {
			listener.onFailedToReceiveAd();
			return;
		}
		urlStr = urlStr.trim();

		// WebView
		webView = new WebView(activity);
		MediationUtil.setHardwareAccelerationDisabled(webView);

		int adWidth = MediationUtil.dp2px(activity, 320);
		int adHeight = MediationUtil.dp2px(activity, 50);
		webView.setLayoutParams(new LinearLayout.LayoutParams(adWidth,
				adHeight));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.setVerticalScrollbarOverlay(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new WebViewClient() {

			// Makes the first page-finished or error callback decide the outcome, so any later
			// ones send nothing to the listener.
			private boolean sent = false;

			@Override
			public void onPageFinished(WebView view, String url) {
				if (!sent) {
					sent = true;
					String title = webView.getTitle();
					// A page whose title contains "404", such as "404 Not Found", counts as a
					// failed ad even though loading finished.
					if(title != null && title.contains("404")) {
						listener.onFailedToReceiveAd();
					}
					else{
						listener.onReceivedAd(webView);
					}
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (!sent) {
					sent = true;
					listener.onFailedToReceiveAd();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// クリック通知.
				listener.onClick();
				// WebViewの読み込みを中止.
				webView.stopLoading();

				// 指定URLをハンドリングできるActivityへ遷移.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(intent);

				// Returning true stops the WebView from navigating itself, so the URL opens only
				// through the intent.
				return true;
			}
		});

		// WebViewからセットされたURLへ遷移.
		webView.loadUrl(urlStr);
	}

	@Override
	public void destroy() {

		if (webView != null) {
			try {
				webView.stopLoading();
				webView.setWebChromeClient(null);
				webView.setWebViewClient(null);
				webView.removeAllViews();
			} catch (Exception e) {
			}
			// A separate try lets destroy() still run if the cleanup calls above throw.
			try {
				webView.destroy();
			} catch (Exception e) {
			}
			webView = null;
		}
	}
}
