/*
 * Static helpers that turn AdMob paid-event values into reporting labels and units. Precision
 * codes become "admob/..." strings, mediation adapter class names become short network names, and
 * revenue in micros becomes currency units.
 */
package com.zaltaria.mediation;

import com.google.android.gms.ads.AdValue;

import java.util.Locale;

public class AdmobPaidEventsHelper {
	public static String getPrecisionStringByType(int precisionType) {
		switch (precisionType) {
			case AdValue.PrecisionType.ESTIMATED:
				return "admob/estimated";
			case AdValue.PrecisionType.EXACT:
				return "admob/exact";
			case AdValue.PrecisionType.PUBLISHER_PROVIDED:
				return "admob/publisher_defined";
			case AdValue.PrecisionType.UNKNOWN:
				return "admob/unknown";
			default:
				// Unlisted codes keep their number, e.g. 5 gives "admob/unmapped[5]";
				// Locale.ENGLISH keeps the digits ASCII.
				return String.format(Locale.ENGLISH, "admob/unmapped[%d]", precisionType);
		}
	}

	public static String getNetworkNameByAdapter(String adapter) {
		// A String switch throws NullPointerException on a null adapter; unlisted class names are
		// returned unchanged.
		switch (adapter) {
			case "com.google.ads.mediation.admob.AdMobAdapter":
				return "admob_native";

			case "com.google.ads.mediation.ironsource.IronSourceAdapter":
				return "is/admob";

			case "com.google.ads.mediation.facebook.FacebookAdapter":
			case "com.google.ads.mediation.facebook.FacebookMediationAdapter":
				return "fb/admob";

			case "com.mopub.mobileads.dfp.adapters.MoPubAdapter":
				return "mopub/admob";

			default:
				return adapter;
		}
	}

	// Converts micros to currency units
	public static float convertRevenue(long revenue) {
		// Divides by one million, e.g. 1500000 micros gives 1.5.
		return (float) revenue / 1000000f;
	}
}
