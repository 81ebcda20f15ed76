package com.app.slh;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host (Robolectric) the way the launcher does, and prints what the first
 * screen shows. Run: mvn -B test -Dtest=Start (not part of the normal test run).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ListView catalog = null;
        for (int i = 0; i < 200 && (catalog == null || catalog.getAdapter() == null || catalog.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            catalog = activity.findViewById(R.id.frame_container).findViewById(android.R.id.list);
        }
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Drawer:");
        print(activity.findViewById(R.id.list_slidermenu));
        System.out.println("Song Catalog:");
        print(catalog);
    }

    /** Prints each row of the list as the texts it shows. */
    static void print(ListView list) {
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            System.out.println("  " + rowText(adapter, i));
        }
    }

    /** The texts row i shows, joined by two spaces. */
    static String rowText(ListAdapter adapter, int i) {
        StringBuilder row = new StringBuilder();
        texts(adapter.getView(i, null, null), row);
        return row.toString().trim();
    }

    static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append("  ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
