// Stand-in for the ad service's SDK: only the members the app calls. It serves no ads.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode { NO_FILL }
}
