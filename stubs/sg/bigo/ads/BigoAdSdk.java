// Stand-in for the Bigo Ads SDK (not served): initialization completes at once; consent is kept.
package sg.bigo.ads;

import android.content.Context;

import java.util.EnumMap;
import java.util.Map;

import sg.bigo.ads.api.AdConfig;

public class BigoAdSdk {

    public interface InitListener {
        void onInitialized();
    }

    private static AdConfig sConfig;
    private static final Map<ConsentOptions, Boolean> sConsent = new EnumMap<>(ConsentOptions.class);

    public static void initialize(Context context, AdConfig config, InitListener listener) {
        sConfig = config;
        if (listener != null) listener.onInitialized();
    }

    public static void setUserConsent(Context context, ConsentOptions option, boolean consent) {
        sConsent.put(option, consent);
    }
}
