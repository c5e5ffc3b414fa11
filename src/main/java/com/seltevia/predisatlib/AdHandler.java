/*
 * Shows ads on a screen in builds that are not pro. Pro builds return before anything is touched.
 * When the ads preference is on, a banner is added to the layoutAd container. Otherwise the
 * container is hidden and an interstitial is loaded and shown as soon as it arrives.
 */
package com.seltevia.predisatlib;

import android.app.Activity;
import android.os.Process;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;

public class AdHandler {
	static void init(final Activity activity) {
		if (Common.isPro()) return;
		final LinearLayout layout = (LinearLayout) activity.findViewById(R.id.layoutAd);
		final AdRequest adRequest = new AdRequest();
		if (Common.prefs.getBoolean(activity.getString(R.string.key_prefAds), false)) {
			if (layout != null) {
				layout.setVisibility(View.VISIBLE);
				final String id = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
				final AdView adView = new AdView(activity, AdSize.BANNER, id);
				adView.loadAd(adRequest);
				// The banner reuses the container's own layout params, so it takes the size and
				// placement given to layoutAd.
				layout.addView(adView, layout.getLayoutParams());
			}
		} else {
			if (layout != null) layout.setVisibility(View.GONE);
			final String interstitialId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
			final InterstitialAd interstitial = new InterstitialAd(activity, interstitialId);
			// Process.getElapsedCpuTime counts milliseconds, so the interstitial loads only when
			// this activity is the task root and the process has used under three seconds of CPU.
			// This keeps it to early in the process's life.
			final boolean fLoadAd = activity.isTaskRoot() && Process.getElapsedCpuTime() < 3000;
			if (fLoadAd) {
				interstitial.loadAd(adRequest);
				interstitial.setAdListener(new AdListener() { // Interstitial
					@Override
					public void onReceiveAd(Ad ad) {
						interstitial.show();
					}
					
					@Override
					public void onPresentScreen(Ad ad) {}
					@Override
					public void onLeaveApplication(Ad ad) {}
					@Override
					public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {}
					@Override
					public void onDismissScreen(Ad ad) {}
				});
			}
		}
	}
}
