/*
 * Gives the pager three fixed slide layouts, inflating a page when it is needed and removing its
 * view when the pager destroys it; the returned view is itself the page key.
 */
package com.zaltaria.signup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.zaltaria.R;

public class SignupSliderAdapter extends PagerAdapter {

    int[] viewsResIds = {
            R.layout.signup_slide_1,
            R.layout.signup_slide_2,
            R.layout.signup_slide_3
    };

    private LayoutInflater inflater;

    public SignupSliderAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    private int[] getViewResIds() {
        return viewsResIds;
    }

    @Override
    public int getCount() {
        return getViewResIds().length;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The position indexes the layout array directly, so it must be from 0 to 2.
        View itemView = inflater.inflate(getViewResIds()[position], container, false);
        // The page fills the pager; the slider's onMeasure then measures its height without
        // limits.
        container.addView(itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return itemView;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes notifyDataSetChanged rebuild every page rather than reuse any.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the view itself, so matching by identity is enough.
        return view == object;
    }
}
