/*
 * Boots the app as a device would, prints what it shows, and waits on the looper between steps. It
 * first drains services started by the application, then launches the package's launch activity
 * and waits for it to finish. It follows that activity's started intent to MainActivity and drains
 * any services it started. Finally it waits until the recommended, ranking and category views have
 * content, then prints them. create builds each activity from its intent, and runStartedServices
 * creates and starts each recorded service.
 */
package com.lemon.lemonhelper.helper;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lemon.lemonhelper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, doing the host's part, and prints what the screen shows. It
 * asserts nothing and is no test (not in the test run): see the README for its command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class StartExample {

    @Test
    public void start() throws Exception {
        // Prints the lemonhelper.portal system property, which PortalTest also sets as the app's
        // base address.
        System.out.println("portal: " + System.getProperty("lemonhelper.portal"));
        AppHost.signPackage();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // Runs services already recorded as started before any activity exists.
        runStartedServices();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> splashStart = create(launch);
        Activity splash = splashStart.get();
        // The timer's texts are collected before start, so the first countdown values are not
        // missed.
        List<String> timer = AppHost.textsShown((TextView) splash.findViewById(R.id.id_timer));
        splashStart.start().resume().visible();
        // Once the splash is finishing, it has started its successor, whose intent is read next.
        AppHost.runUntil(splash::isFinishing);
        System.out.println("countdown: " + timer);

        MainActivity main = (MainActivity) create(shadowOf(splash).getNextStartedActivity()).start().resume().visible().get();
        runStartedServices();
        ListView recommended = AppHost.list(main, R.id.lv_game);
        ListView ranking = AppHost.list(main, R.id.gv_root);
        ViewGroup categories = (ViewGroup) main.findViewById(R.id.gridview);
        // All three views must have content before anything is printed.
        AppHost.runUntil(() -> !AppHost.rows(recommended).isEmpty() && !AppHost.rows(ranking).isEmpty()
                && !AppHost.texts(categories, R.id.tv_heading).isEmpty());
        System.out.println("tabs: " + AppHost.tabTitles((ViewGroup) main.findViewById(R.id.tabs)));
        print("recommended", AppHost.rows(recommended));
        print("ranking", AppHost.rows(ranking));
        print("categories", AppHost.texts(categories, R.id.tv_heading));
    }

    /** Creates the activity an intent names; the looper runs as it goes through its start. */
    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> create(Intent intent) throws ClassNotFoundException {
        // The intent must name a component explicitly; an intent that names none makes
        // getComponent() return null and this line throw.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("activity: " + cls.getName());
        // Only create runs here; the caller drives start, resume and visible.
        return Robolectric.buildActivity(cls, intent).create();
    }

    /**
     * Robolectric only records startService: the host finds each service (by its intent filter when
     * the intent names none), creates it and hands it the intent.
     */
    @SuppressWarnings("unchecked")
    private static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // Reads intents until none are left. A service that starts another during startCommand is
        // also run, because each pass reads the queue again.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // If no service's intent filter matches, resolveService gives null and this lookup
            // throws.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name;
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
            // The service is created and handed the intent with flags 0 and start id 1.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            System.out.println("service: " + cls.getName());
        }
    }

    private static void print(String list, List<String> rows) {
        System.out.println(list + ":");
        for (String row : rows) {
            System.out.println("  " + row);
        }
    }
}
