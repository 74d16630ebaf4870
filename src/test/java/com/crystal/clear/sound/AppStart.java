/*
 * Runs the app in Robolectric from a JUnit test and prints what appears: MainActivity's title and
 * numbered list of screens, then, when the open system property holds an index, that screen's
 * title, current track and playlist rows.
 */
package com.crystal.clear.sound;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as its host: launches MainActivity and prints what it shows;
 * with -Dopen=N it then taps entry N and prints that screen. Run it with
 * mvn -q -B test -Dtest=AppStart [-Dopen=N].
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are read.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = launcher.findViewById(R.id.screens);
        print(launcher);
        for (int i = 0; i < screens.getCount(); i++) {
            System.out.println("  " + i + ": " + screens.getItemAtPosition(i));
        }
        // Read from -Dopen; without it the test ends after the launcher list.
        String open = System.getProperty("open");
        if (open != null) {
            // Integer.parseInt fails the test when the value is not a number.
            Activity screen = Screens.open(Integer.parseInt(open)).get();
            host.run();
            print(screen);
            System.out.println("  now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
            RecyclerView list = Screens.list(screen);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                // Rows are read through their view holders, so each index needs a laid-out row.
                View row = list.findViewHolderForAdapterPosition(i).itemView;
                System.out.println("  " + i + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
                        + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
            }
        }
    }

    private static void print(Activity activity) {
        // The title is printed in brackets to mark where each screen's output starts.
        System.out.println("[" + ((AppCompatActivity) activity).getSupportActionBar().getTitle() + "]");
    }
}
