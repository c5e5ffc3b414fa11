// Stand-in for the ad service's SDK: only the members the app calls. It serves no ads.
package com.google.ads;

public interface Ad {
	void loadAd(AdRequest request);
}
