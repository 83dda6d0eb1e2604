// Stand-in for the ad SDK's banner view (an ad service, not rebuilt here): an empty view that
// takes the calls the app makes, shows no ad and takes no height.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Accepts calls made before setAdSize and setAdUnitId, where the SDK throws
     * IllegalStateException.
     */
    public void loadAd(AdRequest request) {
    }
}
