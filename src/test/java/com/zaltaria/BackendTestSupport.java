package com.zaltaria;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.BeforeClass;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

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

    /** Idles the main looper until the condition holds; false when it never did in time. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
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
        }
        return false;
    }
}
