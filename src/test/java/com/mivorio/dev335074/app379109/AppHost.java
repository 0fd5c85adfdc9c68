package com.mivorio.dev335074.app379109;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's host under Robolectric, in the part the device plays: it starts the launcher and the
 * screen a user taps, connects the bound services, delivers the services' start intents, and
 * lets the main thread run. Its decoder knows every source as a minute of audio.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    private final Map<String, Service> running = new HashMap<>();

    AppHost() throws Exception {
        TestSupport.freshProcess();
        TestSupport.streamServer();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(AudioService.class.getName(), audio);
        running.put(AudioCacheService.class.getName(), cache);
        bindable(audio, audio.getPlayAction());
        bindable(audio, TestSupport.PACKAGE + ".audio.action.START");
        bindable(cache, AudioCacheService.ACTION_START);
    }

    /** Lets the screens bind the service with an intent of this action. */
    private void bindable(Service service, String action) {
        ComponentName name = new ComponentName(app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setComponent(name), name, service.onBind(null));
    }

    /** Opens the launcher and taps the station with this title; returns its screen, settled. */
    Activity open(String title) throws Exception {
        Activity launcher = Robolectric.buildActivity(StationsActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        return start(shadowOf(launcher).getNextStartedActivity());
    }

    /** Starts the activity an intent names, as the system does, and lets it settle. */
    Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Delivers the started services' intents until none is left, and runs the main thread a while. */
    void settle() throws Exception {
        for (int round = 0; round < 20; round++) {
            TestSupport.idleMain(300);
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            deliver(started);
        }
    }

    private void deliver(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        Service service = running.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
        }
        if (service instanceof IntentService && !String.valueOf(intent.getAction()).endsWith("CANCEL")) {
            // Handled here, in order, rather than on the service's own thread.
            Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** The texts a user sees on the screen, one a line. */
    static String visibleTexts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** Draws the view, as the screen shows it, into a PNG file. */
    static void drawTo(View view, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
