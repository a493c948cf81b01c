/*
 * Checks the launch hop end to end: StartActivity records one outgoing intent and finishes, and
 * feeding that same intent to MainActivity makes its inner platform web view load Contants.url,
 * which proves the url extra is carried across.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void launcherOpensHomePage() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// This is the intent that StartActivity passed to startActivity in onCreate, or null if it
		// started none.
		Intent next = shadowOf(start).getNextStartedActivity();
		assertTrue(start.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		WebView webView = main.findViewById(R.id.webview);
		String loaded = shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl();
		System.out.println("MainActivity loads " + loaded);
		assertEquals(Contants.url, loaded);
	}
}
