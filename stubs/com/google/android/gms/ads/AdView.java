/*
 * Stand-in for the ad service's banner view, which is not rebuilt here: it takes the calls the
 * screens make, sits in their banner slot as a plain View and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	/** Size and unit only matter to the ad service, so they are not kept. */
	public void setAdSize(AdSize adSize) {
	}

	/**
	 * Nothing here throws, though the library rejects a second ad size or unit ID, or a loadAd
	 * call before both are set.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	/** No ad service is reached, so no ad is loaded. */
	public void loadAd(AdRequest request) {
	}
}
