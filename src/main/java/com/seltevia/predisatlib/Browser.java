/*
 * Displays a heavens-above.com page in a WebView that fills the window, with the path and query
 * taken from the "url" intent extra. Without a connection the activity finishes and shows a toast.
 * Otherwise it turns on JavaScript, DOM storage and the window progress bar, picks the volume
 * stream, then loads the page. Back first walks the page history, and every link opens inside the
 * same view.
 */
package com.seltevia.predisatlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class Browser extends Activity {
	private WebView mWebView;
	
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!new Common(this).isOnline()) {
			// finish only schedules the close, so the toast shown afterwards still appears.
			finish();
			Toast.makeText(this, R.string.err_no_conn, Toast.LENGTH_LONG).show();
		} else {
			// A window feature has to be requested before setContentView, which comes a few lines
			// later.
			requestWindowFeature(Window.FEATURE_PROGRESS);
	        mWebView = new WebView(this);
	        WebSettings appWebSettings = mWebView.getSettings();
	        appWebSettings.setJavaScriptEnabled(true);
			// DOM storage is enabled only on API levels from ECLAIR_MR1 up; older devices load
			// pages without it.
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR_MR1)
				appWebSettings.setDomStorageEnabled(true);
	        setContentView(mWebView);
	        // The WebView's default user agent is stored once in a shared static for other code to
	        // reuse.
	        if (Common.userAgent == null)
	        	Common.userAgent = mWebView.getSettings().getUserAgentString();
	        // With the TTS preference on, volume keys adjust the music stream; otherwise they
	        // adjust the notification stream.
	        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("prefTTS", false)) {
	        	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	        } else {
	        	setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
	        }
	        browser("http://heavens-above.com/" + getIntent().getStringExtra("url"));
		}
	}
	
	void browser(String url) {
		Debug.d("Browser.browser | Loading URL: " + url);
		mWebView.loadUrl(url);
		// The clients are attached after loadUrl is called, on the same thread, so they are in
		// place before the page reports progress or follows links.
		mWebView.setWebViewClient(new InsideWebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Activities and WebViews measure progress with different scales.
				// The progress meter will automatically disappear when we reach 100%
				setProgress(progress * 100);
		    }
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Only a first, non-repeated Back press with page history goes back. Any other key, or
		// Back with no history, falls to the default handling, which closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && mWebView.canGoBack()) {
			mWebView.goBack();
			ret = true;
		} else { // Back key not handled
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	// Force URLs to load in WebView. Useful for links with target="_blank"
	class InsideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Loading the URL here and returning true keeps navigation inside this view instead of
        	// handing it to another app.
        	view.loadUrl(url);
            return true;
        }
    }
}
