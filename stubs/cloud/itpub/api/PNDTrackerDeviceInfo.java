// Stand-in for the PNDTracker SDK (not served): what the tracker knows of this device.
package cloud.itpub.api;

public class PNDTrackerDeviceInfo {
    private final String deviceId;
    private final boolean firstStart;

    PNDTrackerDeviceInfo(String deviceId, boolean firstStart) {
        this.deviceId = deviceId;
        this.firstStart = firstStart;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /** True in the first session of the app on this device. */
    public boolean isFirstStart() {
        return firstStart;
    }
}
