/*
 * Binds SignupFragment's six view fields to the views with matching resource ids under a given
 * root, and clears them again on unbind.
 */
package com.galbeto.core.signup;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galbeto.core.R;

public class SignupFragment_ViewBinding implements Unbinder {
  private SignupFragment target;

  /**
   * Each lookup throws if the id is absent or the view has another type; the quoted field name is
   * used in that error message.
   */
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
  public void unbind() {
    SignupFragment target = this.target;
    // A second unbind finds target already null and throws, so a binding can be cleared only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the fragment's references to the old view tree.
    target.mSlider = null;
    target.mWrapper = null;
    target.mSignUpAgreementTextView = null;
    target.mButtonGenderM = null;
    target.mButtonGenderW = null;
    target.mAgreementsCheckBox = null;
  }
}
