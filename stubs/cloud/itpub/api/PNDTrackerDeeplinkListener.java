// Stand-in for the PNDTracker SDK (not served): told the deeplink of the campaign the install came
// from.
package cloud.itpub.api;

public interface PNDTrackerDeeplinkListener {
    void onDeeplink(String propertyId);
}
