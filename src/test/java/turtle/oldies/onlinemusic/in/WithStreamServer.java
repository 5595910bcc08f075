/*
 * Starts one StreamServer on port 8765, serving stubs/server/files, before a test class and stops
 * it afterwards. Before each test the LocalBroadcastManager singleton is cleared and the cache map
 * is reset. Subclasses assign service and cache; pump then hands every service start the app made
 * to one of them, or to a new IntentService run on the test thread, and records the last segment
 * of each start's action in sent.
 */
package turtle.oldies.onlinemusic.in;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import streamserver.StreamServer;

/**
 * Tests whose tracks come from the stand-in stream server, on the port that the track data names;
 * the services that the app starts run as the system would run them.
 */
public abstract class WithStreamServer {
    /**
     * Static, so all tests of a class share the one server on port 8765.
     */
    static StreamServer server;
    final Application app = RuntimeEnvironment.getApplication();
    /** The actions of the services the app started, in order. */
    final List<String> sent = new ArrayList<String>();
    AudioService service;
    AudioCacheService cache;

    @BeforeClass
    public static void startServer() throws Exception {
        // The folder path is relative to the working directory the tests run in.
        server = new StreamServer(8765, new File("stubs/server/files")).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Each test starts as a new process of the app: with none of the receivers that an earlier
     * test's screens and services left, and no cache map known.
     */
    @Before
    public void startAsNewProcess() throws ReflectiveOperationException {
        // Clears the singleton's private field, so the next getInstance builds a new manager with
        // none of the earlier tests' receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /**
     * Runs what the app started, as the system would, until nothing is left to do.
     */
    @SuppressWarnings("unchecked")
    void pump() {
        // Idling first runs posted work, which may itself start services.
        idle();
        // Starts made while one start is being handled join the queue, so the loop drains them as
        // well.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            String action = intent.getAction() != null ? intent.getAction() : name;
            // For example, an action ending in ".action.EXPAND" records "EXPAND"; a start with no
            // action records the simple class name.
            sent.add(action.substring(action.lastIndexOf('.') + 1));
            try {
                Class<?> type = Class.forName(name);
                if (type == AudioService.class && service != null) {
                    service.onStartCommand(intent, 0, 1);
                } else if (type == AudioCacheService.class && intent.getAction() != null) {
                    // Robolectric lists the cache's bind, which has no action, among the starts.
                    cache.onStartCommand(intent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    // Every start gets a fresh IntentService instance, so nothing kept in its
                    // instance fields survives from one start to the next.
                    Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /**
     * Runs the main-looper tasks that are due now, including delivering local broadcasts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
