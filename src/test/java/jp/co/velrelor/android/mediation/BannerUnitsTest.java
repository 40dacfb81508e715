/*
 * Robolectric tests of two mediation banner units, UnitLocalAd and UnitWebAd. Each test builds a
 * one-key JSON params object, requests a banner into a shared Activity and checks what the unit
 * reported to a recording listener. A local ad must show a bundled image and open the package's
 * store page on click. A web ad must report a finished page once and turn link navigations into
 * clicks that open outside the banner. Both must fail on bad or missing parameters, and the web ad
 * must also fail on a page error or no network.
 */
package jp.co.velrelor.android.mediation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.velrelor.android.reversi.free.R;
import jp.co.velrelor.android.reversi.free.ads.UnitLocalAd;
import jp.co.velrelor.commons.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class BannerUnitsTest {

	/**
	 * JUnit makes a new instance for each test, so started intents and installed packages don't
	 * carry over from one test to the next.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Keeps the last received view and counts failures and clicks, so a test can check that a unit
	 * reported exactly once.
	 */
	private static class Recorder implements MediationUnitListener {
		View received;
		int failed;
		int clicks;

		public void onReceivedAd(View view) {
			received = view;
		}

		public void onFailedToReceiveAd() {
			failed++;
		}

		public void onClick() {
			clicks++;
		}
	}

	/**
	 * Params carry a single key, so passing a key the unit doesn't read exercises its
	 * missing-parameter path.
	 */
	private Recorder request(MediationUnit unit, String key, String value) {
		JSONObject params = new JSONObject();
		params.put(key, value);
		Recorder recorder = new Recorder();
		unit.requestBannerAd(recorder, activity, params);
		return recorder;
	}

	@Test
	public void localAdShowsBannerOfAKnownPackageNotInstalled() {
		Recorder r = request(new UnitLocalAd(), "package", "jp.co.velrelor.android.reversi.pro");
		ImageView view = (ImageView) r.received;
		assertEquals(0, r.failed);
		// The image must come from the bundled banner resource, with a layout size of 320 by 50.
		assertEquals(R.drawable.banner_reversi_pro, shadowOf(view.getDrawable()).getCreatedFromResId());
		assertEquals(320, view.getLayoutParams().width);
		assertEquals(50, view.getLayoutParams().height);

		view.performClick();
		assertEquals(1, r.clicks);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// A click counts once on the listener and opens the package's details page through a
		// market URI.
		assertEquals("market://details?id=jp.co.velrelor.android.reversi.pro", intent.getDataString());
	}

	@Test
	public void localAdFailsForUnknownMissingOrInstalledPackage() {
		// A package outside the unit's list and a params object without "package" each fail
		// exactly once.
		assertEquals(1, request(new UnitLocalAd(), "package", "com.example.other").failed);
		assertEquals(1, request(new UnitLocalAd(), "other", "x").failed);

		PackageInfo info = new PackageInfo();
		info.packageName = "jp.co.velrelor.android.hasamishogi.free";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// Once the shadow package manager lists the package as installed, the request must fail
		// and deliver no view.
		shadowOf(activity.getPackageManager()).installPackage(info);
		Recorder r = request(new UnitLocalAd(), "package", info.packageName);
		assertEquals(1, r.failed);
		assertNull(r.received);
	}

	@Test
	public void webAdReportsTheLoadedPageOnceAndOpensNavigations() {
		UnitWebAd unit = new UnitWebAd();
		// The url has spaces around it; the unit must trim them before loading.
		Recorder r = request(unit, "url", "  http://localhost/banner.html ");
		WebView webView = unit.webView;
		assertEquals("http://localhost/banner.html", shadowOf(webView).getLastLoadedUrl());
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// An error that arrives after onPageFinished must not undo the success: the view stays
		// received and failed stays 0.
		client.onPageFinished(webView, "http://localhost/banner.html");
		client.onReceivedError(webView, -2, "lost", "http://localhost/banner.html");
		assertSame(webView, r.received);
		assertEquals(0, r.failed);

		// Returning true keeps the WebView on the banner page. The navigation is counted as a
		// click and opened as an ACTION_VIEW intent instead.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost/app.html"));
		assertEquals(1, r.clicks);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost/app.html", intent.getDataString());

		// destroy must destroy the WebView and drop the unit's reference to it.
		unit.destroy();
		assertTrue(shadowOf(webView).wasDestroyCalled());
		assertNull(unit.webView);
	}

	@Test
	public void webAdFailsOn404ErrorBlankUrlOrOffline() {
		UnitWebAd notFound = new UnitWebAd();
		Recorder r = request(notFound, "url", "http://localhost/404");
		// A page finishing at this url must count as one failure, not as a received ad.
		shadowOf(notFound.webView).getWebViewClient().onPageFinished(notFound.webView, "http://localhost/404");
		assertEquals(1, r.failed);
		assertNull(r.received);

		UnitWebAd broken = new UnitWebAd();
		r = request(broken, "url", "http://localhost/banner.html");
		WebViewClient client = shadowOf(broken.webView).getWebViewClient();
		// Here the error comes first, so the later onPageFinished must neither report the page nor
		// add a second failure.
		client.onReceivedError(broken.webView, -2, "lost", "http://localhost/banner.html");
		client.onPageFinished(broken.webView, "http://localhost/banner.html");
		assertEquals(1, r.failed);
		assertNull(r.received);

		// A url of only spaces trims to empty and fails like a missing one.
		assertEquals(1, request(new UnitWebAd(), "url", "  ").failed);
		assertEquals(1, request(new UnitWebAd(), "other", "x").failed);

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the unit must fail before creating a WebView, so webView stays
		// null.
		shadowOf(cm).setActiveNetworkInfo(null);
		UnitWebAd offline = new UnitWebAd();
		assertEquals(1, request(offline, "url", "http://localhost/banner.html").failed);
		assertNull(offline.webView);
	}
}
