// Stand-in for the ad service's SDK: an interstitial load reports a failure to its listener.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private AdListener listener;

	public InterstitialAd(Activity activity, String adUnitId) {}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** Posted, so a listener set right after the call still hears of the failure. */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) listener.onFailedToReceiveAd(InterstitialAd.this, AdRequest.ErrorCode.NO_FILL);
			}
		});
	}

	public void show() {}
}
