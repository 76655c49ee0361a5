// Stand-in for AdMob's ad listener (no ad service here): the one callback that the app overrides.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	// the ad stand-ins report a load on the main thread
	void postAdLoaded() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				onAdLoaded();
			}
		});
	}
}
