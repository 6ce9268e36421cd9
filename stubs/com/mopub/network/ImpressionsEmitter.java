// Stand-in for the MoPub SDK (not served): keeps the impression listeners; the MoPub ads of this
// stand-in send their impression here when they are shown.
package com.mopub.network;

import java.util.ArrayList;
import java.util.List;

public class ImpressionsEmitter {

    private static final List<ImpressionListener> sListeners = new ArrayList<>();

    public static void addListener(ImpressionListener listener) {
        if (listener == null) return;
        synchronized (sListeners) {
            if (!sListeners.contains(listener)) {
                sListeners.add(listener);
            }
        }
    }

    public static void removeListener(ImpressionListener listener) {
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
    }

    /**
     * Hands one impression to every listener registered at this moment.
     */
    public static void send(String adUnitId, ImpressionData impressionData) {
        List<ImpressionListener> listeners;
        synchronized (sListeners) {
            listeners = new ArrayList<>(sListeners);
        }
        for (ImpressionListener listener : listeners) {
            listener.onImpression(adUnitId, impressionData);
        }
    }
}
