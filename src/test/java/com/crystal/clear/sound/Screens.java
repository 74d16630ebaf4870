package com.crystal.clear.sound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

/**
 * What the screen tests do as a user would: open a screen from the launcher, lay out its list,
 * open a row's context menu.
 */
final class Screens {
    private Screens() {
    }

    /**
     * Taps the launcher's entry at position and starts the screen it asks for.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> open(int position) throws ClassNotFoundException {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((ListView) launcher.findViewById(R.id.screens)).performItemClick(position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    /**
     * The screen's list, laid out so that its rows exist.
     */
    static RecyclerView list(Activity screen) {
        return list(screen, 800);
    }

    static RecyclerView list(Activity screen, int height) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    static View row(Activity screen, int position) {
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The row's context menu, as the adapter and the screen build it.
     */
    static Menu contextMenu(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    /**
     * The item of the group in the row's context menu, or null.
     */
    static MenuItem contextItem(Activity screen, int position, int group) {
        Menu menu = contextMenu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Taps the screen's view as a user would and lets the host run what the tap started.
     */
    static void click(Activity screen, Host host, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
        idle(100);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }
}
