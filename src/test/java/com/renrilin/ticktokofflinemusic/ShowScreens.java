/*
 * Binds both audio services through ServicePump before any screen exists, then for each activity
 * waits, via the pump's looper-and-start loop, until its track list shows rows, prints the name
 * and rows, and destroys it before the next.
 */
package com.renrilin.ticktokofflinemusic;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric, its host here: launches each of the six screens as Android
 * does and prints what it shows. Run it with `mvn -q test -Dtest=ShowScreens`.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreens {
    @Test
    public void showEachScreen() throws Exception {
        ServicePump host = new ServicePump();
        // Binding first registers each binder for the screens' bindService calls, and makes the
        // pump skip those bare bind intents instead of starting the service.
        host.bind(AudioService.class);
        host.bind(AudioCacheService.class);
        Class<?>[] screens = {Audio471013.class, Audio472452.class, Audio472455.class, Audio472457.class, Audio472459.class, Audio472461.class};
        for (Class<?> type : screens) {
            ActivityController<?> controller = Robolectric.buildActivity(type.asSubclass(AudioPlaylistActivity.class)).setup();
            AudioPlaylistActivity screen = (AudioPlaylistActivity) controller.get();
            RecyclerView list = screen.findViewById(R.id.track_list);
            host.runUntil("the tracks of " + type.getSimpleName(), () -> {
                // RecyclerView only creates child rows during layout, so each poll measures and
                // lays it out at 480x800; without this the child count stays zero and runUntil
                // fails after 10 s.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                return list.getChildCount() > 0;
            });
            System.out.println("== " + type.getSimpleName() + ": " + ((TextView) screen.findViewById(R.id.playlist_name)).getText());
            // Only the rows that fit in the 800 px height exist as children, so longer playlists
            // print partly.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("   " + ((TextView) row.findViewById(R.id.track_title)).getText()
                        + "  [" + ((TextView) row.findViewById(R.id.track_state)).getText() + "]  (Info) (Offline)");
            }
            controller.destroy();
        }
    }
}
