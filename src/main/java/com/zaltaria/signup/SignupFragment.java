/*
 * Native sign-up screen where the user accepts the agreements and chooses a gender. After the view
 * is created, it fills a slider with slides, makes the agreement text's links clickable, dims the
 * gender buttons while the checkbox is unchecked, and hides the slider in landscape, checking
 * again on each configuration change. Choosing a gender with the box checked saves it to shared
 * preferences under "signup_gender", asks the host's WebViewListener to hide sign-up, and logs a
 * metrics event.
 */
package com.zaltaria.signup;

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

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.zaltaria.R;
import com.zaltaria.ui.ads.fragments.base.BaseFragment;
import com.zaltaria.ui.webview.WebViewListener;
import com.zaltaria.utils.SharedPrefs;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.providers.IStatSendable;

public class SignupFragment extends BaseFragment {

    /**
     * These are the values saved under "signup_gender".
     */
    private static final int GENDER_MAN = 1;
    private static final int GENDER_WOMAN = 2;

    @BindView(R.id.signup_slider)
    ViewPager mSlider;

    @BindView(R.id.signup_wrapper)
    RelativeLayout mWrapper;

    @BindView(R.id.signup_agreement_text)
    TextView mSignUpAgreementTextView;

    @BindView(R.id.signup_button_gender_m)
    TextView mButtonGenderM;

    @BindView(R.id.signup_button_gender_w)
    TextView mButtonGenderW;

    @BindView(R.id.signup_agreement_checkbox)
    CheckBox mAgreementsCheckBox;

    private WebViewListener mWebviewListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means the host activity must implement WebViewListener; otherwise attaching
        // throws ClassCastException.
        mWebviewListener = (WebViewListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setSliderVisible();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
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
        // Runs from both onViewCreated and onConfigurationChanged, so the slider follows rotation
        // without being rebuilt.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSlider.setVisibility(View.GONE);
        } else {
            mSlider.setVisibility(View.VISIBLE);
        }
    }

    private void initSlider() {
        // Returns early when no view exists, because the slider field is read without a null check
        // below.
        if (getView() == null) {
            return;
        }

        SignupSliderAdapter adapter = new SignupSliderAdapter(getBaseActivity());
        mSlider.setAdapter(adapter);
        // With three pages, a limit of 3 keeps every page alive, so the transformer can scale the
        // neighbours on screen.
        mSlider.setOffscreenPageLimit(3);
        mSlider.setPageTransformer(true, new SignupSlider.PageTransformer());
        // With three slides, 3 / 2 = 1, so the middle slide starts centred with one neighbour on
        // each side.
        mSlider.setCurrentItem(adapter.getCount() / 2);

    }

    private void initAgreementsLinks() {
        if (mSignUpAgreementTextView != null) {
            mSignUpAgreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void initAgreementsCheckBox() {
        if (mAgreementsCheckBox == null) {
            return;
        }
        mAgreementsCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Dimmed buttons can still be clicked; choiceGender is what blocks the choice
                // while the box is unchecked.
                if (!isChecked) {
                    mButtonGenderM.setAlpha(0.3f);
                    mButtonGenderW.setAlpha(0.3f);
                } else {
                    mButtonGenderM.setAlpha(1);
                    mButtonGenderW.setAlpha(1);
                }
            }
        });
    }

    private void choiceGender(int gender) {
        // If the checkbox is missing, the agreement check is skipped and the choice goes through.
        if (mAgreementsCheckBox != null && !mAgreementsCheckBox.isChecked()) {
            Toast.makeText(getBaseActivity(), R.string.signup_agreement_needed, Toast.LENGTH_LONG).show();
            return;
        }

        // apply() saves asynchronously, so the code does not wait for the write to finish before
        // continuing.
        SharedPrefs.getInstance().edit().putInt("signup_gender", gender).apply();

        if (mWebviewListener != null) {
            mWebviewListener.hideSignup();
        }

        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ACTIVITY_WEB_VIEW", "signup_native_gender_choice");
    }

    @Override
    public int getLayoutResource() {
        return R.layout.signup;
    }

}
