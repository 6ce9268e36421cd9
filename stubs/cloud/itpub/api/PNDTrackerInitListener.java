// Stand-in for the PNDTracker SDK (not served): told when the tracker's device info, attribution
// and session are ready.
package cloud.itpub.api;

public interface PNDTrackerInitListener {
    void onAttributionInit();

    void onSessionStart();

    void onSessionEnd();

    void onDeviceInfoInit();
}
