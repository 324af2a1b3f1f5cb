// Stand-in for AdMob's AdView: no ad network is called; an empty banner area that checks adSize and adUnitId as the real one does.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adSize;
    private String adUnitId;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null) return;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            int res = attrs.getAttributeResourceValue(i, 0);
            String value = res != 0 ? context.getString(res) : attrs.getAttributeValue(i);
            if ("adSize".equals(name)) adSize = value;
            else if ("adUnitId".equals(name)) adUnitId = value;
        }
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adSize.isEmpty() || adUnitId == null || adUnitId.isEmpty())
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
    }
}
