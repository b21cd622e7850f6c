/*
 * Prints a text dump of the main screen after a launch in Tampa. AppHost.launch runs the splash
 * chain and sets up MainActivity, then the location button, the latest traffic report with its
 * date and every bulletin row are read back from the views and written to standard output as one
 * block.
 */
package com.renvovia.audiotraffichills;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovia.audiotraffichills.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: launches the app under Robolectric with the phone in Tampa, against the server
 * stand-in, and prints what the main screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        // get() takes the activity out of the controller that launch has already set up.
        MainActivity main = AppHost.launch(AppHost.FIX_LAT, AppHost.FIX_LNG).get();
        View decor = main.getWindow().getDecorView();
        StringBuilder screen = new StringBuilder("\n== Audio Traffic main screen ==\n");
        screen.append("Location: ").append(text(decor, R.id.locationBtn)).append('\n');
        screen.append("Traffic report: ").append(text(decor, R.id.reportTitleTxtView))
                .append(main.findViewById(R.id.latestImgView).getVisibility() == View.VISIBLE ? " [new]" : "")
                .append(", ").append(text(decor, R.id.dateTxtView)).append('\n');
        screen.append("Bulletins:\n");
        ListView list = main.findViewById(R.id.bulletinListView);
        ListAdapter adapter = list.getAdapter();
        // getView is given no convertView, so each row is inflated fresh for its position rather
        // than taken from the list's on-screen children, and this works even if the list has not
        // been laid out.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // The play button's state is known only from the drawable resource its background was
            // created from; any mark other than stopmark prints as [play].
            int mark = shadowOf(row.findViewById(R.id.bulletinPlayBtn).getBackground()).getCreatedFromResId();
            screen.append("  ").append(mark == R.drawable.stopmark ? "[stop] " : "[play] ")
                    .append(text(row, R.id.btTitleTxtView)).append(" | ").append(text(row, R.id.locItemTxtView))
                    .append(((ImageView) row.findViewById(R.id.bulletInNewIcon)).getVisibility() == View.VISIBLE ? " [new]" : "")
                    .append('\n');
        }
        System.out.println(screen);
    }

    private static CharSequence text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText();
    }
}
