/*
 * Drives MainActivity under Robolectric through its real layout, playing page events by calling
 * its web view callbacks directly instead of loading network pages. Each test first calls open,
 * which builds the activity from an intent carrying url and gotoqq and then captures the platform
 * web view behind the SDK WebView, its shadow and the WebViewClient the activity installed.
 * Calling open again replaces all four fields with a fresh activity. RecordingWebView stands in
 * for the platform view's shadow so that every loadUrl, including injected scripts, is kept in
 * order for the assertions.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

	/** The platform web view's shadow, keeping every url loaded, scripts included. */
	@Implements(android.webkit.WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Starts empty for each web view, because open builds a new activity and view, and unlike
		 * getLastLoadedUrl it keeps every call.
		 */
		final List<String> loaded = new ArrayList<>();

		@Implementation
		protected void loadUrl(String url) {
			loaded.add(url);
			// Passing the call on keeps ShadowWebView's own tracking, so getLastLoadedUrl and
			// history still work.
			super.loadUrl(url);
		}
	}

	/**
	 * Not one of the home urls, so back keys navigate here instead of closing the activity.
	 */
	static final String PAGE = "http://www.sample-site.example/mobile/goods.php";

	MainActivity main;
	android.webkit.WebView inner;
	RecordingWebView page;
	WebViewClient client;

	void open(String url, boolean gotoqq) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("url", url).putExtra("gotoqq", gotoqq);
		// setup runs the activity through create, start, resume and visible, so the client already
		// exists when it is read below.
		main = Robolectric.buildActivity(MainActivity.class, in).setup().get();
		// The SDK WebView wraps a platform web view, and only that inner view's shadow records
		// loads and holds the installed clients.
		inner = (android.webkit.WebView) ((WebView) main.findViewById(R.id.webview)).getView();
		page = Shadow.extract(inner);
		client = page.getWebViewClient();
	}

	int visibility(int id) {
		return main.findViewById(id).getVisibility();
	}

	@Test
	public void opensGivenPageWithSettings() {
		open(PAGE, false);
		assertEquals(PAGE, page.getLastLoadedUrl());
		assertTrue(inner.getSettings().getJavaScriptEnabled());
		assertTrue(inner.getSettings().getDomStorageEnabled());
	}

	@Test
	public void loadingStateShowsSpinnerThenHidesIt() {
		open(PAGE, false);
		// The error comes before the start here to prove that onPageStarted clears a panel left by
		// an earlier failure.
		client.onReceivedError(inner, -2, "offline", PAGE);
		client.onPageStarted(inner, PAGE, null);
		assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
		assertEquals(View.GONE, visibility(R.id.net_error));
		client.onPageFinished(inner, PAGE);
		assertEquals(View.GONE, visibility(R.id.spin_kit));
		assertEquals(View.GONE, visibility(R.id.net_error));
	}

	@Test
	public void loadErrorShowsPanelThatReloads() {
		open(PAGE, false);
		client.onPageStarted(inner, PAGE, null);
		client.onReceivedError(inner, -2, "offline", PAGE);
		assertEquals(View.GONE, visibility(R.id.spin_kit));
		assertEquals(View.VISIBLE, visibility(R.id.net_error));
		// The error panel survives onPageFinished, so a failed page is not hidden by the load that
		// follows.
		client.onPageFinished(inner, PAGE);
		assertEquals(View.VISIBLE, visibility(R.id.net_error));
		main.findViewById(R.id.net_error).performClick();
		assertEquals(PAGE, page.getLastLoadedUrl());

		// A fresh activity proves that the error title alone, with no error callback, shows the
		// panel.
		open(PAGE, false);
		page.getWebChromeClient().onReceivedTitle(inner, "网页无法打开");
		assertEquals(View.VISIBLE, visibility(R.id.net_error));
	}

	@Test
	public void linksLoadInPlaceOrOpenTheirApp() {
		open(PAGE, false);
		// Returning true after loading the link itself keeps ordinary http and https links inside
		// the web view.
		assertTrue(client.shouldOverrideUrlLoading(inner, "https://m.huanai.com/a"));
		assertEquals("https://m.huanai.com/a", page.getLastLoadedUrl());

		// Two history entries make canGoBack true, so the later check shows the history being
		// cleared.
		page.pushEntryToHistory("https://m.huanai.com/a");
		page.pushEntryToHistory("https://m.huanai.com/b");
		client.shouldOverrideUrlLoading(inner, "tel:10086");
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("tel:10086"), view.getData());
		// The tel link opens through ACTION_VIEW, and the web view loads the opening url PAGE
		// again instead of keeping the last link.
		assertEquals(PAGE, page.getLastLoadedUrl());
		assertTrue(inner.canGoBack());
		// Idling the main looper 500 ms runs a delayed task that leaves no back history.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(inner.canGoBack());

		// From here a start with no matching activity throws, so the unhandled mqqwpa link must
		// swallow the failure: nothing is recorded as started and the web view stays on the http
		// link.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		client.shouldOverrideUrlLoading(inner, "http://m.huanai.com/c");
		client.shouldOverrideUrlLoading(inner, "mqqwpa://im/chat");
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("http://m.huanai.com/c", page.getLastLoadedUrl());
	}

	@Test
	public void blockedImagesGetEmptyResponse() {
		open(PAGE, false);
		// A non-null response replaces the blocked image, while null lets any other image load
		// normally.
		assertNotNull(client.shouldInterceptRequest(inner, request(PAGE + "/images/logo-new.png")));
		assertNull(client.shouldInterceptRequest(inner, request(PAGE + "/images/banner.png")));
	}

	/**
	 * Only getUrl is answered: boolean methods give false and all others null, so the interception
	 * code may rely on the url alone.
	 */
	WebResourceRequest request(String url) {
		return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {WebResourceRequest.class},
				(proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url)
						: method.getReturnType() == boolean.class ? false : null);
	}

	@Test
	public void pagesAreCleanedUpAfterLoading() {
		open(PAGE, false);
		client.onPageFinished(inner, PAGE);
		// The three scripts are compared with strings the activity builds itself, which pins their
		// order after the page url but not their text.
		assertEquals(List.of(PAGE, main.hideNodeByJs2(), main.hideNodeByJss(), main.hideNodeByJs5()), page.loaded);

		// A page on the home domain gets the text-replacement script as its last load.
		client.onPageFinished(inner, "http://m.huanai.com/");
		assertEquals(main.getReplaceAllInnerHTML("华耐", "天时光"), page.getLastLoadedUrl());
	}

	@Test
	public void keysCloseHomePagesAndGoBackElsewhere() {
		// A bare home url, one with a query and one with a user.php suffix are all treated as
		// home, and even volume up closes the activity there.
		for (String home : new String[] {Contants.url, Contants.url + "?u=7", Contants.url + "user.php"}) {
			open(home, false);
			// Reporting the start through the client lets the key handler see this url as the
			// current page.
			client.onPageStarted(inner, home, null);
			assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
			assertTrue(main.isFinishing());
		}

		open(PAGE, false);
		client.onPageStarted(inner, PAGE, null);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With two history entries the first back calls goBack once, and the second, now without
		// history, finishes the activity.
		page.pushEntryToHistory(Contants.url);
		page.pushEntryToHistory(PAGE);
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(main.isFinishing());
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(main.isFinishing());
	}

	@Test
	public void gotoqqClearsWebViewMargins() {
		open(PAGE, false);
		RelativeLayout.LayoutParams margins = (RelativeLayout.LayoutParams) main.findViewById(R.id.webview).getLayoutParams();
		// The default layout gives the web view positive top and bottom margins, which gotoqq set
		// to true turns to 0.
		assertTrue(margins.topMargin > 0 && margins.bottomMargin > 0);

		open(PAGE, true);
		margins = (RelativeLayout.LayoutParams) main.findViewById(R.id.webview).getLayoutParams();
		assertEquals(0, margins.topMargin);
		assertEquals(0, margins.bottomMargin);
	}

	@Test
	public void browserNameLabelIsHidden() {
		open(PAGE, false);
		TextView label = new TextView(main);
		label.setText("QQ浏览器");
		((ViewGroup) main.findViewById(android.R.id.content)).addView(label);
		// The label is added after setup, so it is hidden only once queued main-thread work has
		// run and found its text.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, label.getVisibility());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void dip2pxUsesScreenDensity() {
		open(PAGE, false);
		// xhdpi gives density 2.0, so 10.5 dip becomes 21 px.
		assertEquals(21, main.dip2px(10.5f));
	}
}
