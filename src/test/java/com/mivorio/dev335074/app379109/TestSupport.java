package com.mivorio.dev335074.app379109;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import streamserver.StreamServer;

/** What the tests share: the station names, the stream stand-in, and the app's local broadcasts. */
final class TestSupport {
    static final String PACKAGE = "com.mivorio.dev335074.app379109";
    static final String[] STATIONS = {"Radio144506", "Radio162167", "Radio162168", "Radio162169", "Radio165180",
            "Radio203082", "Radio257056", "Radio258190", "Radio69196", "Radio69197", "Radio69198", "Radio69199",
            "Radio69200", "Radio69557", "Radio81989", "Shoutcastradio_1586285433_92519f2b46",
            "Shoutcastradio_1586285994_69565d9d78", "Shoutcastradio_1586286286_25997e457c",
            "Shoutcastradio_1588497780_58219ddb2b"};

    private static StreamServer streamServer;
    private static int streamPort;

    private TestSupport() {
    }

    /**
     * Makes sure the stream stand-in runs on the port the stations' data name: starts it once,
     * unless one runs there already.
     *
     * @return that port
     */
    static synchronized int streamServer() throws IOException {
        if (streamPort == 0) {
            Context context = RuntimeEnvironment.getApplication();
            streamPort = Uri.parse(context.getString(R.string.stream_server)).getPort();
            try {
                streamServer = new StreamServer(streamPort);
                streamServer.start();
            } catch (java.net.BindException e) {
                streamServer = null;
            }
        }
        return streamPort;
    }

    /**
     * Starts each test as a fresh process would: the support library's broadcast manager and the
     * cache registry are process-wide, and would otherwise keep earlier tests' receivers and maps.
     */
    static void freshProcess() throws ReflectiveOperationException {
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Records the local broadcasts of these actions, as they are delivered. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, as background work posts its results to it. */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            idleMain();
        }
    }

    /** Lets the main thread run what is due within this time, such as a player getting ready. */
    static void idleMain(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }
}
