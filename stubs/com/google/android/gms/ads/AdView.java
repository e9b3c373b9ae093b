// Stand-in for the Google Mobile Ads banner view, which no registry here serves: a plain empty
// View that the layouts inflate; loadAd asks no ad server and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs no ad size or unit ID first, unlike the library.
     */
    public void loadAd(AdRequest request) {
        this.request = request;
    }

    /**
     * True once an ad was asked for; as no ad ever arrives here, it stays true.
     */
    public boolean isLoading() {
        return request != null;
    }
}
