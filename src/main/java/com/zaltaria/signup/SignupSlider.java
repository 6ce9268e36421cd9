/*
 * ViewPager whose height fits its tallest page, with a transformer that gives a carousel look: the
 * centred page is full size and raised, and its neighbours are smaller, pulled inward and lower.
 */
package com.zaltaria.signup;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

public class SignupSlider extends ViewPager {

    public SignupSlider(Context context) {
        super(context);
    }

    public SignupSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // An UNSPECIFIED height lets each page report its natural height; the largest becomes
            // the pager's EXACTLY height, and with no pages it is 0.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = child.getMeasuredHeight();
            if (h > height) height = h;
        }

        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public static class PageTransformer implements ViewPager.PageTransformer {

        private static final float MIN_SCALE = 0.5f;
        private static final float MOVE_COUNTERACT = 0.5f;

        @Override
        public void transformPage(@NonNull View page, float position) {
            Log.e("Transform", "position: " + position);

            float moveProcent = MOVE_COUNTERACT;
            float posNormalized = Math.abs(position);

            // Moves the page toward the centre in proportion to position squared; position 0 does
            // not move.
            page.setTranslationX(-position * moveProcent * page.getWidth() * posNormalized);

            // Position 0 gives scale 1 and position ±1 gives 0.5; the NaN guard falls back to 1.
            float scale = MIN_SCALE + (1 - Math.abs(position)) * 0.5f;

            if (Float.isNaN(scale))
                scale = 1;
            page.setScaleX(scale);
            page.setScaleY(scale);

            ViewPager pager = ((ViewPager) page.getParent());
            float rotate = 0.48f;

            // Distance of the page centre from the pager centre, multiplied by 0.48 and divided by
            // the pager width. A page one full width to the right gives 0.48, so scaleV is 0.52
            // and the page moves left by 0.48 of its width, replacing the values set above.
            float offset = (page.getLeft() - pager.getScrollX() + page.getMeasuredWidth() / 2 - pager.getMeasuredWidth() / 2) * rotate / pager.getMeasuredWidth();

            float scaleV = 1 - Math.abs(offset);
            // Only a positive scale is applied, so pages far enough from the centre keep the
            // earlier position-based values.
            if (scaleV > 0) {
                page.setScaleX(scaleV);
                page.setScaleY(scaleV);
                page.setTranslationX(-page.getMeasuredWidth() * offset);
            }

            // Elevation follows scaleV, so the centred page draws above the pages beside it.
            ViewCompat.setElevation(page, scaleV);
        }
    }
}
