/*
 * Tests call start before building any screen or service, runServices after each step that starts
 * services, and idle or idleUntil to let posted or background results arrive. cacheService is
 * shared by all of them and replaced on every start, so a test must call start again whenever it
 * needs a fresh service.
 */
package com.bradator.reiknewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Method;
import java.net.BindException;
import java.util.concurrent.Callable;

import songserver.SongServer;

/**
 * Does the host's part under Robolectric: the device's storage, the song server of stubs/ on the
 * port the app's settings name, the bound audio cache, and each service start the app asks for.
 */
final class Host {
    /**
     * Set anew by each start; runServices sends every AudioCacheService start to this instance
     * instead of creating another.
     */
    static AudioCacheService cacheService;

    static void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            // A second test in the same JVM finds the port taken, and the server from the earlier
            // test goes on serving.
            SongServer.start(8765);
        } catch (BindException alreadyRunning) {
            // started by an earlier test in this JVM
        }
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bindService call for AudioCacheService now receives this instance's binder, so the
        // app and the test share one service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class),
            cacheService.onBind(null));
    }

    /**
     * Runs every started service, and those they start in turn, until none is left. An
     * IntentService handles its intent on this thread, in a new instance; AudioCacheService is the one bound.
     */
    static void runServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        idle();
        // Idling after each intent lets posted work run, and that work can start more services,
        // which the loop picks up until the queue is empty.
        for (Intent intent; (intent = app.getNextStartedService()) != null; idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class) {
                // Robolectric lists the bind intent, which has no action, among the starts.
                if (intent.getAction() != null) {
                    cacheService.onStartCommand(intent, 0, 1);
                }
            } else {
                // onHandleIntent is protected, so it is called through reflection; it runs on the
                // test thread rather than on a worker thread.
                IntentService service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        }
    }

    /**
     * Runs what is posted to the main thread, waiting up to five seconds for background work
     * (AsyncTask, the track-info lookup) until done says it has arrived.
     */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds; on timeout it returns quietly, so callers
        // must assert the result themselves.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
