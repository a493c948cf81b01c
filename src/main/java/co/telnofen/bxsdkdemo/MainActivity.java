/*
 * Hosts a full-screen WebView that opens the page passed in the "url" intent extra, shows a
 * spinner while pages load and shows an error panel when loading fails. MyWeb wires everything up:
 * it sets the settings, a title watcher, a layout listener and a WebViewClient, then starts the
 * first load. The client shares state with the activity through two fields. url records the page
 * last started, which onKeyDown uses to decide whether keys close the screen. net_err carries the
 * error result from onReceivedError to onPageFinished. After each page finishes, script URLs hide
 * or rewrite parts of the page.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

public class MainActivity extends Activity {

	private WebView webView;
	private WebSettings webSettings;

	private RelativeLayout net_error;

	private SpinKitView spin_kit;

	private WebChromeClient webChromeClient;

	/**
	 * Read from the "gotoqq" intent extra; when true, onResume clears the WebView's top and bottom
	 * margins.
	 */
	private boolean gotoqq=false;

	/**
	 * Starts empty rather than null, so onKeyDown can call url.contains before any page has
	 * started.
	 */
	private String url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// May be null if the extra is absent; it is passed through to the first load and to the
		// reload in shouldOverrideUrlLoading.
		String url_top =  getIntent().getStringExtra("url");
		gotoqq = getIntent().getBooleanExtra("gotoqq",false);
		webView = findViewById(R.id.webview);

		net_error = findViewById(R.id.net_error);

		spin_kit = findViewById(R.id.spin_kit);


		// The views must be looked up first, because the callbacks set up in MyWeb use them.
		MyWeb(url_top);

	}

	@Override
	protected void onResume() {
		super.onResume();

		if(gotoqq){
			// The casts assume the WebView's parent is a RelativeLayout; any failure is only
			// logged.
			try {
				((RelativeLayout.LayoutParams)webView.getLayoutParams()).topMargin = 0;
				((RelativeLayout.LayoutParams)webView.getLayoutParams()).bottomMargin = 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


	}


	/**
	 * Rounds to the nearest pixel, e.g. 10dp at density 1.5 gives 15 + 0.5 = 15.5, which truncates
	 * to 15.
	 */
	public int dip2px( float dpValue) {

		final float scale = getResources().getDisplayMetrics().density;

		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Set by onReceivedError and cleared by onPageStarted; onPageFinished reads it to choose
	 * between the error panel and the page.
	 */
	private  boolean net_err = false;

	private void MyWeb(final String url_top) {
		webChromeClient = new WebChromeClient(){
			@Override
			public void onReceivedTitle(WebView view, String title) {
				Log.e("ssssssss",title);
				// A page whose title matches this fixed text is treated as a load failure, even if
				// no error callback fired.
				if("网页无法打开".equals(title)){
					spin_kit.setVisibility(View.GONE);
					net_error.setVisibility(View.VISIBLE);
				} 
				super.onReceivedTitle(view, title);
			}

		};
		webView.setWebChromeClient(webChromeClient);
		webSettings = webView.getSettings();
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setSaveFormData(true);
		//设置缓存优先使用网络或者缓存的模式
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		//放大缩小;是否支持放大
		webSettings.setSupportZoom(true);
		//是否显示控制器，只有在setSupportZoom=true前提下才能设置是否显示放大缩小按钮。
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);

		webView.requestFocus();
		webView.setFocusable(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSavePassword(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(true);

		webSettings.setUseWideViewPort(true);

		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		webSettings.setSupportMultipleWindows(true);

		webSettings.setUseWideViewPort(true);
		webSettings.setAllowFileAccess(true);

		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		webSettings.setAllowFileAccess(true);

		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webSettings.setLoadsImagesAutomatically(true);

		webSettings.setDefaultTextEncodingName("utf-8");

		webView.getSettings().setUseWideViewPort(true);

		webView.setDrawingCacheEnabled(true);

		// Runs on every layout pass of the window and hides only the first view whose text
		// contains the given label. Later matches stay visible.
		getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
									   int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// hide the first view showing the browser name
				ArrayList<View> outView = new ArrayList<View>();
				getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
				if (outView.size() > 0) {
					outView.get(0).setVisibility(View.GONE);
				}

			}
		});

		webView.setWebViewClient(new WebViewClient() {


			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e("ssssssss","shouldOverrideUrlLoading");
				// Web links load in this same WebView, and because the method returns true the
				// default handling never runs.
				if(url.startsWith("http") || url.startsWith("https")){
					view.loadUrl(url);
				}else{
					try {
						Log.e("ssssssss","clearHistory");
						// Other schemes go to the system through ACTION_VIEW. The start URL is
						// then reloaded, and history is cleared after 500 ms so the reload has
						// time to become the current entry before older entries are dropped.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						view.loadUrl(url_top);
						new Handler().postDelayed(new Runnable() {
							public void run() {
								view.clearHistory();
							}
						}, 500);

					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap myFavicon){
				super.onPageStarted(view, url, myFavicon);
				Log.e("ssssssss",url);
				// Kept for onKeyDown. Redirects and in-page loads also pass through here, so it
				// holds the last URL that started loading.
				MainActivity.this.url = url;

				spin_kit.setVisibility(View.VISIBLE);
				net_error.setVisibility(View.GONE);

				// Cleared at every start, so an error marks only the page that is loading now.
				net_err = false;

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				Log.e("ssssssss","onReceivedError");
				super.onReceivedError(view, errorCode, description, failingUrl);

				spin_kit.setVisibility(View.GONE);
				net_error.setVisibility(View.VISIBLE);

				net_err = true;


			}

			// Requests whose URL contains one of these three paths get an empty response, so those
			// images never load. All other requests take the default path.
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();

				if(url.contains("/headImg.3a55c565.png")){
					return new WebResourceResponse();
				}else if(url.contains("/logo-new.png")){
					return new WebResourceResponse();
				}else if(url.contains("/call.png")){
					return new WebResourceResponse();
				}else{
					return super.shouldInterceptRequest(view, request);
				}

			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
				Log.e("ssssssss","onPageFinished");
				super.onPageFinished(view, url);

				// Each script stops at its first selector that finds nothing. A later statement in
				// the same script then does not run, but the other scripts still do.
				view.loadUrl(hideNodeByJs2());
				view.loadUrl(hideNodeByJss());
				view.loadUrl(hideNodeByJs5());

				// Replaces text in body.innerHTML only on that one host. The scripts run in the
				// order they were loaded.
				if(url.contains("http://m.huanai.com/")){
					view.loadUrl(getReplaceAllInnerHTML("华耐","天时光"));
				}

				if(net_err){
					spin_kit.setVisibility(View.GONE);
					net_error.setVisibility(View.VISIBLE);
					// The click handler reloads the URL that failed. onPageStarted then hides the
					// panel again.
					net_error.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							view.loadUrl(url);
							Log.e("ssssssss","重新记载网页:"+url);
						}
					});

				}else{
					spin_kit.setVisibility(View.GONE);
					net_error.setVisibility(View.GONE);
				}

			}
		});

		webView.loadUrl(url_top);

	}



	/**
	 * Each of these builders returns a javascript: URL that wraps its statements in a function
	 * that runs at once. Loading the URL runs it in the current page.
	 */
	public String hideNodeByJs() {
		return "javascript:(" + "function() { " + "var lis = document.querySelector('.mui-content').getElementsByTagName('ul')[3];"
			    + "lis.style.display=\"none\";" + "})()";
	}

	public String hideNodeByJss() {
		return "javascript:(" + "function() { " + "var temp = document.querySelector('.third-area');"
				+ "temp.style.display=\"none\";" + "})()";
	}

	public String hideNodeByJs1() {
		return "javascript:(" + "function() { " + "var temp = document.getElementsByTagName('footer')[0];"
				+ "temp.style.display=\"none\";" + "})()";
	}

	public String hideNodeByJs2() {
		// Hides two elements in turn; if the first is missing, the second is never reached.
		return "javascript:(" + "function() { " + "var temp = document.getElementById('zixunm');"
				+ "temp.style.display=\"none\";"
				+ "var temp = document.querySelector('.kefu.zhiCustomBtn');"
				+ "temp.style.display=\"none\";"
				+ "})()";
	}

	public String hideNodeByJs3() {
		return "javascript:(" + "function() { " + "var temp = document.querySelector('.fraud-avoid');"
				+ "temp.style.visibility=\"hidden\";"
				+ "var temp = document.querySelector('.logo');"
				+ "temp.style.visibility=\"hidden\";"
				+ "var temp = document.querySelector('.products');"
				+ "temp.style.visibility=\"hidden\";"
				+ "var temp = document.querySelector('.copyright');"
				+ "temp.style.visibility=\"hidden\";"
				+ "})()";
	}



	
	public String hideNodeByJs5() {
		return "javascript:(" + "function() { " + "var temp = document.querySelector('.footer');"
		+ "temp.style.display=\"none\";" + "})()";
	}

	/**
	 * title becomes a RegExp source with flags "gm", so every match is replaced. Both arguments
	 * are pasted raw into double-quoted JS strings, so they must not contain double quotes or
	 * backslashes.
	 */
	public String getReplaceAllInnerHTML(String title,String newTitle){
		return "javascript:(" +"function() { " + "var nodeTemp = document.body;"
				+ "nodeTemp.innerHTML = nodeTemp.innerHTML.replace(new RegExp(\""+ title + "\",\"gm\"),\""+newTitle+"\");" + "})()";
	}

	public String hideNodeByJs6() {
		return "javascript:(" + "function() { " + "var temp = document.getElementById('t-more');"
				+ "temp.style.display=\"none\";" + "})()";
	}

	
	/**
	 * On the root page, a root URL with "?u=", or the user page, every key, not just back,
	 * finishes the activity. Elsewhere back walks the WebView history and finishes once no history
	 * is left; other keys go to the default handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// on the home or user page any key closes the activity
		if (Contants.url.equals(url) || url.contains(Contants.url+"?u=")
				|| "http://www.sample-site.example/mobile/user.php".equals(url)) {
			finish();
			return true;
		}else if (keyCode == KeyEvent.KEYCODE_BACK) {  
	        if (webView.canGoBack()) { 
	            webView.goBack();
	        } else {  
	            finish();
	        }
	        return true;  
	    } 
			return super.onKeyDown(keyCode, event);
	}
	

}
