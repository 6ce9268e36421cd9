/*
 * Runs the app's launch as a test. It opens the launcher activity, then keeps picking up each
 * activity the app starts and opens that too, until no new screen appears for five seconds. Each
 * opened screen gets a second of looper time so network answers can fill it. Its visible texts are
 * then printed and its window is drawn to a PNG. The test backends are stopped at the end.
 */
package com.zaltaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * The start command (README): the backend stand-in on this machine, then the app as Android starts
 * it (the Application, then the manifest's launcher activity). Each screen that opens is printed
 * with its texts and saved as target/screens/N-Class.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends BackendTestSupport {

    /**
     * Counts the opened screens and numbers both the printed lines and the saved files.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        // Welcome asks the backend for its config, then opens the next screen; run until the
        // app stops opening screens.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 5000) {
            // A condition that never holds makes runUntil simply run the main looper for 200 ms.
            runUntil(() -> false, 200);
            Intent next = shadowOf(app).getNextStartedActivity();
            // An intent without a component names no activity class to build, so it is skipped.
            if (next != null && next.getComponent() != null) {
                open(next);
                quietSince = System.currentTimeMillis();
            }
        }
        backend.stop();
        for (BackendServer server : international) {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Gives network answers and posted work a second to land before the screen is read.
        runUntil(() -> false, 1000);
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("SCREEN " + (++screens) + ": " + type.getName() + " " + texts);
        save(root, new File("target/screens/" + screens + "-" + type.getSimpleName() + ".png"));
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view hides its whole subtree, so nothing below it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void save(View root, File file) throws IOException {
        // createBitmap rejects a zero width or height, which a root that was never laid out would
        // have, so one pixel is the floor.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill gives the PNG an opaque background where the views draw nothing.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        // Creates target/screens on the first save.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file.getPath());
    }
}
