/*
 * Resolves the launch intent through the package manager, builds and sets up the Activity it
 * names, and then lets Host run work until the playlist is ready. It then reads the views into a
 * text snapshot and ends by taking the screen through pause, stop and destroy.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app: opens the launcher screen of the manifest under Robolectric, does the host's
 * part, and prints what the screen shows. Run it with the README's start command; it is not one
 * of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The class comes from the manifest's launcher entry, so whichever screen is declared
        // there is the one that starts.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launch).setup();
        final Activity activity = controller.get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waiting for rows alone could print while the playlist manager is still loading or
        // expanding; all three conditions must hold.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && !Audio366392_PlaylistManager.isLoadingOrExpanding(activity));
        StringBuilder out = new StringBuilder();
        out.append("== ").append(activity.getTitle()).append(" ==\n");
        // getChildCount counts only the rows laid out on screen, not the whole playlist.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append(String.format("%2d. %s%n    %s%n", i + 1, text(row, android.R.id.text1), text(row, android.R.id.text2)));
        }
        out.append("Now playing: ").append(text(activity.getWindow().getDecorView(), R.id.track_title)).append('\n');
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        out.append("Position: ").append(text(activity.getWindow().getDecorView(), R.id.time_current))
                .append(" / ").append(text(activity.getWindow().getDecorView(), R.id.time_total))
                .append(seekBar.isEnabled() ? " (seek bar on)" : " (seek bar off)").append('\n');
        // Names play when the R.id.play view is VISIBLE and pause otherwise, so the snapshot shows
        // the button the user would see.
        out.append("Controls: shuffle | previous | ")
                .append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
                .append(" | next | repeat\n");
        System.out.print(out);
        controller.pause().stop().destroy();
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // A view that isn't found prints as an empty string rather than failing.
        return view != null ? String.valueOf(view.getText()) : "";
    }
}
