// Stand-in for the MoPub SDK (not served): the shared work of the renderers here: inflating the
// binder's layout and putting an ad's texts into the bound TextViews.
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class BinderViews {

    static View inflate(Context context, ViewGroup parent, int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, parent, false);
    }

    static void setText(View root, int id, CharSequence text) {
        if (root == null || id == 0) return;
        View view = root.findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    static void render(View root, BaseNativeAd ad, int titleId, int textId, int callToActionId) {
        if (!(ad instanceof StaticNativeAd)) return;
        StaticNativeAd staticAd = (StaticNativeAd) ad;
        setText(root, titleId, staticAd.getTitle());
        setText(root, textId, staticAd.getText());
        setText(root, callToActionId, staticAd.getCallToAction());
    }
}
