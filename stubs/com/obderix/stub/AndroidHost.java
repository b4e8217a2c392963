/*
 * Plays Android's part where Robolectric only records: it starts and stops the services the app
 * asked for, and runs the main looper while the app's threads work. Not part of the app.
 */
package com.obderix.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public class AndroidHost {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private int startId = 0;

    /** Launches the activity of the tab host's current tab, from the intent the tab was given. */
    public Activity launchTab(TabHost tabs) throws ClassNotFoundException {
        return launch(shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent());
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Starts each service asked for since the last call (a running one gets onStart again), then stops those asked to stop. */
    @SuppressWarnings("unchecked")
    public void runServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }

    public boolean isRunning(Class<? extends Service> service) {
        // Only services started through runServices and not yet stopped count here; on Android a
        // service that is only bound is running too.
        return services.containsKey(service.getName());
    }

    /** Ends every activity launched and every service running. */
    public void stopAll() {
        for (ActivityController<? extends Activity> activity : activities) {
            activity.pause().stop().destroy();
        }
        activities.clear();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    /** Runs the main looper and the services until done holds, or ms pass; returns done's last value. */
    public boolean runUntil(BooleanSupplier done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            runServices();
            boolean isDone = done.getAsBoolean();
            if (isDone || System.currentTimeMillis() > end) {
                return isDone;
            }
            Thread.sleep(20);
        }
    }
}
