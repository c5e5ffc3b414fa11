// Stand-in for the ad service's SDK: a banner is a plain placeholder view; no ad is fetched.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
		setHeight((int) (size.height * activity.getResources().getDisplayMetrics().density));
	}

	public void loadAd(AdRequest request) {}
}
