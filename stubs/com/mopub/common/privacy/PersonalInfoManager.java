// Stand-in for the MoPub SDK (not served): GDPR state. GDPR applies when the device's country
// (its default locale) is in the EU/EEA; consent is unknown until granted or revoked.
package com.mopub.common.privacy;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class PersonalInfoManager {

    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS",
            "LI", "NO", "GB", "CH"));

    /** null: unknown, TRUE: granted, FALSE: revoked. */
    private Boolean mConsent = null;

    public PersonalInfoManager(Context context) {
    }

    public Boolean gdprApplies() {
        return GDPR_COUNTRIES.contains(Locale.getDefault().getCountry().toUpperCase(Locale.US));
    }

    /**
     * The consent dialog is due only where GDPR applies and the user has not answered yet.
     */
    public boolean shouldShowConsentDialog() {
        return Boolean.TRUE.equals(gdprApplies()) && mConsent == null;
    }

    public void grantConsent() {
        mConsent = Boolean.TRUE;
    }
}
