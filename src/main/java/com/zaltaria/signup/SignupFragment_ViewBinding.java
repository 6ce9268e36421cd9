/*
 * Looks up each of the fragment's six views by id inside the given root, assigns them to its
 * fields, and unbind sets them all back to null. Because the lookups are required, a missing id or
 * a view of the wrong type fails at bind time with an exception naming the field. This differs
 * from the activity's optional lookup, so these fields are non-null after binding.
 */
package com.zaltaria.signup;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zaltaria.R;

public class SignupFragment_ViewBinding implements Unbinder {
  private SignupFragment target;

  @UiThread
  public SignupFragment_ViewBinding(SignupFragment target, View source) {
    this.target = target;

    target.mSlider = Utils.findRequiredViewAsType(source, R.id.signup_slider, "field 'mSlider'", ViewPager.class);
    target.mWrapper = Utils.findRequiredViewAsType(source, R.id.signup_wrapper, "field 'mWrapper'", RelativeLayout.class);
    target.mSignUpAgreementTextView = Utils.findRequiredViewAsType(source, R.id.signup_agreement_text, "field 'mSignUpAgreementTextView'", TextView.class);
    target.mButtonGenderM = Utils.findRequiredViewAsType(source, R.id.signup_button_gender_m, "field 'mButtonGenderM'", TextView.class);
    target.mButtonGenderW = Utils.findRequiredViewAsType(source, R.id.signup_button_gender_w, "field 'mButtonGenderW'", TextView.class);
    target.mAgreementsCheckBox = Utils.findRequiredViewAsType(source, R.id.signup_agreement_checkbox, "field 'mAgreementsCheckBox'", CheckBox.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SignupFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing each field removes the fragment's hold on views it no longer shows.
    target.mSlider = null;
    target.mWrapper = null;
    target.mSignUpAgreementTextView = null;
    target.mButtonGenderM = null;
    target.mButtonGenderW = null;
    target.mAgreementsCheckBox = null;
  }
}
