/*
 * Holds an event read by Gson from the keys "name", "currency" and "value" and logs it to Firebase
 * Analytics using the application context. Nothing is sent without a name. Currency is added only
 * when present, while value is always sent and stays 0.0 when the JSON lacked it.
 */
package com.zaltaria.utils.statistics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.annotations.SerializedName;
import com.zaltaria.application.IHappy;

public class BackendFirebaseEvents {

        @SerializedName("name")
        private String eventName;

        @SerializedName("currency")
        private String currency;

        @SerializedName("value")
        private double value;

        public void sendFirebaseEvent(){
            if (eventName == null)
                return;

            Bundle bundle = new Bundle();
            if (currency != null)
                bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, value);
            FirebaseAnalytics.getInstance(IHappy.getAppContext())
                    .logEvent(eventName, bundle);

        }
}
