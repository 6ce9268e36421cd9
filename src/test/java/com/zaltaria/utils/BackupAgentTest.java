/*
 * Restores a backup into a BackupAgent whose two preference files already hold values. It then
 * checks that only the registration id is cleared, while the device id and the persisted track id
 * stay as they were.
 */
package com.zaltaria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.ParcelFileDescriptor;

import com.zaltaria.BackendTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest extends BackendTestSupport {

    @Test
    public void restoreClearsOnlyTheRegistrationId() throws Exception {
        SharedPrefs.getInstance().setRegistrationId("reg-old-device");
        SharedPrefs.getInstance().set("deviceID", "device-1");
        SharedPrefs.getPersistInstance().set("trackId", "track-1");
        // Robolectric builds and creates the agent so that onRestore can run outside a real backup
        // transport.
        BackupAgent agent = Robolectric.buildBackupAgent(BackupAgent.class).create().get();
        File state = File.createTempFile("backup-state", null);
        state.deleteOnExit();
        // the state descriptor stays open: closing one needs java.io opened to Robolectric
        ParcelFileDescriptor newState = ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE);
        // One entity per preference file, keyed with its file name, each holding an empty map; the
        // app version passed is 1.
        agent.onRestore(BackupDataInputBuilder.newBuilder()
                .addEntity(BackupDataEntity.create("prefs:sharedprefs", "<map/>"))
                .addEntity(BackupDataEntity.create("prefsPersist:sharedprefs-persist", "<map/>"))
                .build(), 1, newState);
        // Restoring empty maps does not erase the stored keys: only the registration id is gone
        // afterwards.
        assertNull(SharedPrefs.getInstance().getRegistrationId());
        assertEquals("device-1", SharedPrefs.getInstance().get("deviceID"));
        assertEquals("track-1", SharedPrefs.getPersistInstance().get("trackId"));
    }
}
