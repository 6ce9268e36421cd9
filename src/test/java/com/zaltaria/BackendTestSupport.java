package com.zaltaria;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zaltaria.oapi.OapiRequest;

import org.junit.After;
import org.junit.BeforeClass;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import backend.BackendServer;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * Starts the backend stand-ins once on the ports that the app's settings name (the main backend
 * and the two international ones), and runs the main looper while the app's network answers
 * arrive from OkHttp's threads.
 */
public abstract class BackendTestSupport {

    protected static BackendServer backend;
    /** By internationalBackendId - 1. */
    protected static BackendServer[] international;

    @BeforeClass
    public static void startBackend() {
        if (backend == null) {
            BackendServer.trustThisServer();
            backend = BackendServer.start(18443);
            international = new BackendServer[] {BackendServer.start(18444), BackendServer.start(18445)};
        }
    }

    /**
     * Each test gets a new Application, but the app's singletons and counters live in static
     * fields: after each test, forget them (app-typed statics to null, numeric statics to 0) so
     * the next test's Application starts as on a fresh process. Requests still on their way (such
     * as the retries of a failed call) are let land first, so their answers reach this test's app.
     */
    @After
    public void forgetAppState() throws Exception {
        Field client = OapiRequest.class.getDeclaredField("mHttpClient");
        client.setAccessible(true);
        Dispatcher calls = ((OkHttpClient) client.get(null)).dispatcher();
        runUntil(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0, 15000);
        shadowOf(Looper.getMainLooper()).idle();
        Path classes = Paths.get("target/classes");
        List<String> names;
        try (Stream<Path> files = Files.walk(classes.resolve("com/zaltaria"))) {
            names = files.map(f -> classes.relativize(f).toString())
                    .filter(f -> f.endsWith(".class") && !f.contains("R$") && !f.endsWith("/R.class"))
                    .map(f -> f.substring(0, f.length() - 6).replace(File.separatorChar, '.'))
                    .collect(Collectors.toList());
        }
        for (String name : names) {
            Class<?> type = Class.forName(name, false, getClass().getClassLoader());
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.isSynthetic()) {
                    continue;
                }
                Class<?> fieldType = field.getType();
                field.setAccessible(true);
                if (fieldType.getName().startsWith("com.zaltaria.")) {
                    field.set(null, null);
                } else if (fieldType == int.class) {
                    field.setInt(null, 0);
                } else if (fieldType == long.class) {
                    field.setLong(null, 0);
                }
            }
        }
    }

    /** Idles the main looper until the condition holds; false when it never did in time. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
