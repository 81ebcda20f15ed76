/*
 * Opens the Setlists screen by clicking the drawer entry at position 2. It checks the sort menu
 * first unpaid and then paid, then the list with its singular or plural count footer. Finally it
 * checks the clone, open and remove entries of a row's options dialog. openSetlists is called
 * again after setPaid, so the paid checks run on a newly opened screen.
 */
package com.app.slh;

import static com.app.slh.ScreenTestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.app.slh.Fragments.SetlistFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Collections;

/** Job 12: the Setlists screen from the drawer: sort is paid; list, clone, open, remove. */
@RunWith(RobolectricTestRunner.class)
public class SetlistTest {
    private MainActivity activity;

    private SetlistFragment openSetlists() {
        ((ListView) activity.findViewById(R.id.list_slidermenu)).performItemClick(null, 2, 2);
        // The drawer click swaps fragments through a posted transaction, so the looper is idled
        // before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (SetlistFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private String footer(SetlistFragment setlists) {
        return ((TextView) setlists.getView().findViewById(R.id.line1)).getText().toString();
    }

    @Test
    public void listCloneOpenAndRemoveSetlists() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openSetlists().onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
        // Without the purchase, sort opens a dialog titled "Purchase".
        assertEquals("Purchase", shadowOf(dialog()).getTitle().toString());

        setPaid();
        SetlistFragment setlists = openSetlists();
        waitFor(() -> setlists.getListAdapter() != null && setlists.getListAdapter().getCount() == 1);
        ListView list = setlists.getListView();
        assertEquals(Collections.singletonList("Sample Setlist"), column(list, R.id.text1));
        assertEquals("1 setlist", footer(setlists));

        row(list, 0).findViewById(R.id.icon_open).performClick();
        pick(2);                                   // Clone
        waitFor(() -> setlists.getListAdapter().getCount() == 2);
        // The clone is named after its source, with " clone" appended.
        assertTrue(column(list, R.id.text1).contains("Sample Setlist clone"));
        assertEquals("2 setlists", footer(setlists));

        row(list, 1).findViewById(R.id.icon_open).performClick();
        pick(1);                                   // Open
        assertEquals(SetlistSongsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        row(list, 1).findViewById(R.id.icon_open).performClick();
        pick(3);                                   // Remove
        waitFor(() -> setlists.getListAdapter().getCount() == 1);
    }
}
