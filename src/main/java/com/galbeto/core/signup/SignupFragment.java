/*
 * Shows a native signup screen where the user picks a gender after accepting an agreement.
 * onViewCreated wires the page slider, the tappable links in the agreement text, the checkbox that
 * dims or restores the two gender buttons, and the click handlers. A gender choice is refused with
 * a toast until the checkbox is ticked. Otherwise the choice is saved to shared preferences, the
 * host is told through WebViewListener to hide signup, and an event is reported. The slider is
 * hidden in landscape, and this is checked again on every configuration change.
 */
package com.galbeto.core.signup;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.galbeto.core.R;
import com.galbeto.core.ui.ads.fragments.base.BaseFragment;
import com.galbeto.core.ui.webview.WebViewListener;
import com.galbeto.core.utils.SharedPrefs;
import com.galbeto.core.utils.statistics.StatisticsManager;
import com.galbeto.core.utils.statistics.providers.IStatSendable;

public class SignupFragment extends BaseFragment {

    /**
     * SignupFragment_ViewBinding fills these fields and throws if any is missing from the layout.
     * Its unbind sets them back to null, which is why the setup methods check them first.
     */
    @BindView(R.id.signup_slider) ViewPager               mSlider;
    @BindView(R.id.signup_wrapper) RelativeLayout         mWrapper;
    @BindView(R.id.signup_agreement_text) TextView        mSignUpAgreementTextView;
    @BindView(R.id.signup_button_gender_m) TextView       mButtonGenderM;
    @BindView(R.id.signup_button_gender_w) TextView       mButtonGenderW;
    @BindView(R.id.signup_agreement_checkbox) CheckBox    mAgreementsCheckBox;
    /**
     * Host activity captured in onAttach; choiceGender uses it to close the signup screen.
     */
    private WebViewListener mWebviewListener;

    /**
     * Values stored under "signup_gender" by choiceGender.
     */
    private static final int GENDER_MAN = 1;
    private static final int GENDER_WOMAN = 2;

    @Override
    public int getLayoutResource() {
        return R.layout.signup;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host activity to implement WebViewListener; any other host throws
        // ClassCastException here during attach.
        mWebviewListener = (WebViewListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation changes the orientation that setSliderVisible reads, so visibility is evaluated
        // again for the new configuration.
        setSliderVisible();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initSlider();
        initAgreementsLinks();
        initAgreementsCheckBox();
        setSliderVisible();

        if (mButtonGenderW != null) {
            mButtonGenderW.setOnClickListener(v -> choiceGender(GENDER_WOMAN));
        }
        if (mButtonGenderM != null) {
            mButtonGenderM.setOnClickListener(v -> choiceGender(GENDER_MAN));
        }

        if (mWrapper != null) {
            mWrapper.setOnClickListener(v -> wrapperClick());
        }
    }

    private void wrapperClick() {
    }

    private void setSliderVisible() {
        // Landscape sets GONE, not INVISIBLE, so the slider takes no space; any other orientation
        // shows it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSlider.setVisibility(View.GONE);
        } else {
            mSlider.setVisibility(View.VISIBLE);
        }
    }

    private void initSlider() {
        if (getView() == null) return;
        SignupSliderAdapter signupSliderAdapter = new SignupSliderAdapter(getBaseActivity());
        mSlider.setAdapter(signupSliderAdapter);
        // Keeps three pages on each side of the current one alive, so the transformer can animate
        // neighbours without them being rebuilt.
        mSlider.setOffscreenPageLimit(3);
        mSlider.setPageTransformer(true, new SignupSlider.PageTransformer());
        // Starts in the middle: with 5 pages, 5 / 2 = 2 selects the third page; integer division
        // picks the upper middle for even counts, e.g. 4 / 2 = 2.
        mSlider.setCurrentItem(signupSliderAdapter.getCount() / 2);
    }

    private void initAgreementsLinks() {
        if (mSignUpAgreementTextView != null) {
            // Without LinkMovementMethod the links in the agreement text are drawn but do not
            // respond to taps.
            mSignUpAgreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void initAgreementsCheckBox() {
        if (mAgreementsCheckBox == null) {
            return;
        }
        // The listener fires only when the checked state changes, so until the first toggle the
        // buttons keep the alpha the layout gives them.
        mAgreementsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    // Dimming to 30% opacity is only a visual cue; the buttons stay clickable and
                    // choiceGender enforces the agreement.
                    mButtonGenderM.setAlpha(0.3f);
                    mButtonGenderW.setAlpha(0.3f);
                } else {
                    mButtonGenderM.setAlpha(1f);
                    mButtonGenderW.setAlpha(1f);
                }
            }
        });
    }

    private void choiceGender(int gender) {
        // If there is no checkbox, this check is skipped and the choice goes through.
        if (mAgreementsCheckBox != null && !mAgreementsCheckBox.isChecked()) {
            Toast.makeText(getBaseActivity(), R.string.signup_agreement_needed, Toast.LENGTH_LONG).show();
            return;
        }

        // apply() writes to disk asynchronously, but the new value is readable from these
        // preferences at once.
        SharedPrefs.getInstance().edit().putInt("signup_gender", gender).apply();

        if (mWebviewListener != null) {
            mWebviewListener.hideSignup();
        }

        StatisticsManager.getInstance().send(IStatSendable.STATS_PROVIDER.SNOW_PLOW, "ACTIVITY_WEB_VIEW", "signup_native_gender_choice");
    }
}
