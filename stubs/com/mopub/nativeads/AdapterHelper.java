// Stand-in for the MoPub SDK (not served): makes the view of a native ad: its renderer's layout,
// filled from the ad and tied to it.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class AdapterHelper {

    private final Context mContext;

    public AdapterHelper(Context context, int start, int interval) {
        if (context == null) throw new IllegalArgumentException("context is null");
        mContext = context;
    }

    /**
     * The view binder is not read: the ad's own renderer knows its layout. A given convertView is
     * reused instead of a new one being inflated.
     */
    public View getAdView(View convertView, ViewGroup parent, NativeAd nativeAd, ViewBinder viewBinder) {
        View view = convertView;
        if (view == null) {
            view = nativeAd.createAdView(mContext, parent);
        }
        nativeAd.clear(view);
        nativeAd.renderAdView(view);
        nativeAd.prepare(view);
        return view;
    }
}
