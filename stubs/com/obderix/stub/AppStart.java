/*
 * The app's start under Robolectric, its host: starts the set-top-box stand-in, creates Main, and
 * plays Android's part for what Main asks (its services, the current tab's activity). It prints
 * what the screen shows and saves a screenshot under target/. Not part of the test run.
 *
 * Settings: -Ddevices=127.0.0.2,127.0.0.3 the addresses the stand-in plays (default 127.0.0.1,
 * empty for none); -Dtab=tab0..tab4 the tab button to check once the search is over.
 */
package com.obderix.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.obderix.Main;
import com.obderix.activity.SettingActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AppStart {
    private static final String[] TAGS = {"keyboard", "mouse", "touch", "remote", "setting"};

    @Test
    public void start() throws Exception {
        String devices = System.getProperty("devices", "127.0.0.1");
        SetTopBox box = new SetTopBox(devices.isEmpty() ? new String[0] : devices.split(","));
        box.start("127.0.0.1");
        System.setProperty("obderix.discovery.group", "127.0.0.1");
        UpdateServer updates = new UpdateServer(1, 0, new byte[] {1});
        System.setProperty("obderix.update.url", updates.versionUrl());
        AndroidHost host = new AndroidHost();

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        host.runServices();
        TabHost tabs = main.getTabHost();
        for (String tag : TAGS) {
            Intent content = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
            System.out.println("tab " + tag + " -> " + content.getComponent().getShortClassName());
        }
        System.out.println("current tab: " + tabs.getCurrentTabTag());
        // The current tab's activity is launched by hand here, while on a device TabHost creates
        // it when the tab is shown.
        Activity screen = host.launchTab(tabs);
        show(screen, "setting");

        host.runUntil(() -> SettingActivity.center != null, 8000);
        host.runUntil(() -> false, 500);
        show(screen, "setting-after-search");

        String tab = System.getProperty("tab", "");
        if (!tab.isEmpty()) {
            int id = main.getResources().getIdentifier(tab, "id", main.getPackageName());
            ((RadioButton) main.findViewById(id)).setChecked(true);
            System.out.println("current tab: " + tabs.getCurrentTabTag());
            Activity other = host.launchTab(tabs);
            host.runUntil(() -> false, 1000);
            show(other, tabs.getCurrentTabTag());
        }
        System.out.println("device printed: " + box.events());
        host.stopAll();
        box.stop();
        updates.stop();
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("screen " + name + ":");
        print(root, "  ");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", "screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
