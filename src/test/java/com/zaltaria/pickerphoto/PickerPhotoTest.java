/*
 * Robolectric tests that follow the photo picker from its two entry points to the answer the page
 * receives: the bridge method "picker_photo" and the page's file chooser. openWebScreen keeps the
 * WebView in a field, so later assertions can read the JavaScript it last evaluated. The app
 * itself starts PickerPhotoActivity, and openPicker catches that intent, builds the activity,
 * waits for its album load and lays out the grid so tapCell can reach a cell. MediaStoreProvider
 * is registered before each test, and ShadowActivityResultSender routes pending results back to
 * activities through a broadcast; the gallery test also adds ShadowDecodingMedia.
 */
package com.zaltaria.pickerphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.zaltaria.BackendTestSupport;
import com.zaltaria.R;
import com.zaltaria.pickerphoto.ui.PickerPhotoActivity;
import com.zaltaria.ui.permissions.PermissionCameraActivity;
import com.zaltaria.ui.webview.WebViewActivity;
import com.zaltaria.webapp.WebAppInterface;
import com.zaltaria.webapp.pickerphoto.PickPhotoMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowActivityResultSender.class)
public class PickerPhotoTest extends BackendTestSupport {
    /**
     * The Robolectric application whose content resolver, permissions and started-activity queue
     * every test reads and changes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openWebScreen and null until it runs; tests read the page's answers from its last
     * evaluated JavaScript.
     */
    private WebView webView;

    /**
     * Sets up the web screen, keeps its WebView and returns the object registered as
     * "webviewBridgeNative". Tests call invokeMethod on it the way the page would.
     */
    private WebAppInterface openWebScreen() {
        webView = Robolectric.buildActivity(WebViewActivity.class).setup().get().findViewById(R.id.webView_login);
        return (WebAppInterface) shadowOf(webView).getJavascriptInterface("webviewBridgeNative");
    }

    @Before
    public void mediaStore() {
        // Maps the "media" authority to MediaStoreProvider before each test, so the test's inserts
        // and the picker's album queries reach the same provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * images is the number of MediaStore rows the grid should list. The adapter holds one more
     * item than that, so images = 1 waits for a count of 2. Cell 0 is the extra item, and later
     * cells are the gallery rows.
     */
    private ActivityController<PickerPhotoActivity> openPicker(int images) {
        // A snapshot of closed cursors taken before the picker opens, so the wait below can see
        // the new album query finish.
        int loads = MediaStoreProvider.closedCursors.get();
        Intent[] started = new Intent[1];
        // Polls for up to 5000 ms. The one-slot array lets the lambda store the intent it caught.
        assertTrue(runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 5000));
        assertEquals(PickerPhotoActivity.class.getName(), started[0].getComponent().getClassName());
        // Built from the caught intent so the picker gets the extras the app gave it.
        ActivityController<PickerPhotoActivity> controller = Robolectric.buildActivity(PickerPhotoActivity.class, started[0]).setup();
        RecyclerView grid = controller.get().findViewById(R.id.picker_recycler_photo);
        // the album load has been read, so no late answer reaches the next test
        assertTrue(runUntil(() -> MediaStoreProvider.closedCursors.get() > loads && grid.getAdapter().getItemCount() == 1 + images, 5000));
        // Measures and lays out the grid at 1080x1920 so its view holders exist.
        // findViewHolderForAdapterPosition in tapCell returns null for a position that is not laid
        // out.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return controller;
    }

    /**
     * Clicks the cover view of the cell at position. The position must already be laid out by
     * openPicker, or the call throws a NullPointerException.
     */
    private static void tapCell(PickerPhotoActivity picker, int position) {
        RecyclerView grid = picker.findViewById(R.id.picker_recycler_photo);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.picker_item_cover).performClick();
    }

    /**
     * A blank 4x4 bitmap compressed as JPEG at quality 90. Its bytes begin with the JPEG start
     * marker FF D8, which the gallery test checks.
     */
    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * MediaStore's getBitmap as a device runs it: the Uri's data is decoded, and data that is no
     * image fails with an IOException (Robolectric's own answers a blank bitmap for any Uri).
     */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowDecodingMedia {
        /**
         * Reads the Uri's stream through ImageIO. A null result means the data is not a recognised
         * image, and it becomes an IOException. Otherwise a blank bitmap of the decoded width and
         * height is returned, and the stream is closed either way.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                BufferedImage image = ImageIO.read(in);
                if (image == null) throw new IOException("not an image: " + uri);
                return Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            }
        }
    }

    @Test
    @Config(shadows = {ShadowActivityResultSender.class, ShadowDecodingMedia.class})
    public void pickedGalleryImageReachesThePageAsBase64() throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_ADDED, 1700000000L);
        // Inserts one gallery row and keeps the Uri the provider returns for it.
        Uri row = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        byte[] image = jpeg();
        // Registers a stream for that row, so openInputStream in ShadowDecodingMedia returns the
        // JPEG bytes.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(row, () -> new ByteArrayInputStream(image));
        // Grants every permission the picker checks, so no permission screen comes between the
        // bridge call and the gallery.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        WebAppInterface bridge = openWebScreen();
        // Call id 7; the page's callback must carry the same id.
        bridge.invokeMethod("picker_photo", "{}", 7);
        // One row, so the grid holds 2 items, and cell 1 is the inserted image.
        PickerPhotoActivity picker = openPicker(1).get();
        tapCell(picker, 1);
        String prefix = "window.webviewBridgeJs.callback(7, {\"photo\":\"";
        assertTrue(runUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith(prefix), 5000));
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Cuts the prefix and the closing "\"});" from the call, then turns each written "\n"
        // escape back into a newline before decoding.
        String photo = js.substring(prefix.length(), js.length() - "\"});".length()).replace("\\n", "\n");
        byte[] decoded = Base64.decode(photo, Base64.DEFAULT);
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, new byte[] {decoded[0], decoded[1]}); // a JPEG
        // Answering the page finishes the picker.
        assertTrue(picker.isFinishing());
        // the answered method lets go of the broadcast
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.getBroadcastReceiver() instanceof PickPhotoMethod));

        // a picked file that is no image still answers the page, with no result
        Uri text = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A second row whose data is plain text, so ShadowDecodingMedia's ImageIO.read returns
        // null and getBitmap throws.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(text, () -> new ByteArrayInputStream("not an image".getBytes()));
        bridge.invokeMethod("picker_photo", "{}", 8);
        // Two rows now, so the grid holds 3 items, and cell 2 is tapped.
        tapCell(openPicker(2).get(), 2);
        // The result of the wait is not asserted; the exact-text assertion below fails on its own
        // if no answer came.
        runUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith("window.webviewBridgeJs.callback(8, "), 5000);
        // The callback has an empty argument: no photo object at all.
        assertEquals("window.webviewBridgeJs.callback(8, );", shadowOf(webView).getLastEvaluatedJavascript());
        // The receiver is also released when decoding fails.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.getBroadcastReceiver() instanceof PickPhotoMethod));
    }

    @Test
    public void pageFileChooserGetsTheCameraPhotoOnceThePermissionScreenAllowsTheCamera() throws Exception {
        // Only storage is granted. With the camera refused, tapping the camera cell must go
        // through PermissionCameraActivity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openWebScreen();
        Uri[][] chosen = new Uri[1][];
        // The callback stores the Uri array the chooser is given. The FileChooserParams argument
        // is null.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> chosen[0] = uris, null);
        // No gallery rows, so the grid holds only cell 0, which leads to the camera.
        PickerPhotoActivity picker = openPicker(0).get();

        tapCell(picker, 0);
        // The picker starts the permission screen for a result, so the test waits on the picker's
        // shadow and not the application's.
        assertTrue(runUntil(() -> shadowOf(picker).peekNextStartedActivityForResult() != null, 5000));
        IntentForResult screen = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(PermissionCameraActivity.class.getName(), screen.intent.getComponent().getClassName());

        // With a rationale to show, the screen offers the request button and hides the settings
        // button, as the next assertion checks.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PermissionCameraActivity permission = Robolectric.buildActivity(PermissionCameraActivity.class, screen.intent).setup().get();
        assertEquals(View.GONE, permission.findViewById(R.id.btn_settings).getVisibility());
        // Granted before the tap, so the permission check that follows the request sees CAMERA
        // allowed and the screen finishes with RESULT_OK.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permission.findViewById(R.id.btn_request).performClick();
        assertTrue(runUntil(permission::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(permission).getResultCode());
        // Robolectric does not pass results between the two activities, so the test hands the
        // screen's OK back to the picker itself.
        shadowOf(picker).receiveResult(screen.intent, Activity.RESULT_OK, null);

        // After the OK, the picker asks for a capture and names the output Uri in EXTRA_OUTPUT.
        IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file under cache/photos with the output Uri's last path segment. The final assertion
        // expects the chooser to get Uri.fromFile of this file.
        File photo = new File(new File(app.getCacheDir(), "photos"), output.getLastPathSegment());
        Files.write(photo.toPath(), jpeg()); // the camera app saves its photo at the given Uri
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(runUntil(() -> chosen[0] != null, 5000));
        // The chooser receives exactly one Uri, for the captured file.
        assertArrayEquals(new Uri[] {Uri.fromFile(photo)}, chosen[0]);
    }

    @Test
    public void closingThePickerAnswersThePageFileChooserWithNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openWebScreen();
        boolean[] answered = {false};
        // answered becomes true only when the chooser is given null.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> answered[0] = uris == null, null);
        // Destroying the picker without a pick must still answer the page's chooser.
        openPicker(0).pause().stop().destroy();
        assertTrue(runUntil(() -> answered[0], 5000));
    }

    @Test
    public void refusedPermissionsGiveAToastOrThePermissionScreenButtons() {
        // Every permission the picker checks is refused.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openWebScreen().invokeMethod("picker_photo", "{}", 3);
        // Polls for up to 5000 ms for the denial toast.
        assertTrue(runUntil(() -> "Permissions denied".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Drains every started intent.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent()); // only the system's permission request
        }

        // no rationale (asked before and refused): the settings route
        PermissionCameraActivity permission = Robolectric.buildActivity(PermissionCameraActivity.class).setup().get();
        // No rationale is set here, so the request button is hidden and the second title text is
        // shown.
        assertEquals(View.GONE, permission.findViewById(R.id.btn_request).getVisibility());
        assertEquals(app.getString(R.string.permission_camera_title_2), ((android.widget.TextView) permission.findViewById(R.id.permission_camera_title)).getText().toString());
        // Starts the app-details settings screen for a result, with this package's "package:" Uri.
        permission.findViewById(R.id.btn_settings).performClick();
        IntentForResult settings = shadowOf(permission).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA); // storage still refused
        // Returning from settings checks the permissions again. Storage is still refused, so the
        // screen finishes with RESULT_CANCELED.
        shadowOf(permission).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(permission.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(permission).getResultCode());

        PermissionCameraActivity cancelled = Robolectric.buildActivity(PermissionCameraActivity.class).setup().get();
        // The cancel button also finishes with RESULT_CANCELED.
        cancelled.findViewById(R.id.btn_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }
}
