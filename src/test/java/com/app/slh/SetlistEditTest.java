/*
 * Creates a setlist through the SetlistEdit form and reads it back through SetlistDBAdapter. It
 * then opens the same form for that row, with an "_id" extra and the setlist's content URI, and
 * checks that saving there renames and deactivates the existing row rather than adding one. The
 * stored gig date keeps both the picked day and the picked time of day.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.app.slh.contentprovider.SetlistProvider;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.model.SetlistItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SetlistEditTest {

    @Test
    public void createSetlistThenEditIt() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        SetlistEdit add = Robolectric.buildActivity(SetlistEdit.class).setup().get();
        ((TextView) add.findViewById(R.id.setlist_name)).setText("Friday gig");
        ((TextView) add.findViewById(R.id.gig_location)).setText("The Blue Note");
        ((DatePicker) add.findViewById(R.id.gig_date)).updateDate(2025, Calendar.MARCH, 7);
        ((TimePicker) add.findViewById(R.id.gig_time)).setHour(21);
        ((TimePicker) add.findViewById(R.id.gig_time)).setMinute(30);
        // Saving finishes the activity; the row is then found by the name that was typed.
        add.findViewById(R.id.btnsave).performClick();
        assertTrue(add.isFinishing());

        long id = SetlistDBAdapter.getSetlistIdFromName(cr, "Friday gig");
        SetlistItem item = SetlistDBAdapter.getSetlistFromId(cr, id);
        assertEquals("The Blue Note", item.getGigLocation());
        Calendar gig = Calendar.getInstance();
        gig.setTime(item.getGigDate());
        assertEquals(7, gig.get(Calendar.DAY_OF_MONTH));
        assertEquals(21, gig.get(Calendar.HOUR_OF_DAY));
        // A new setlist is stored as not deactivated, with the value 0.
        assertEquals(0L, item.getDeprecated().longValue());

        // The edit form takes the id as a Long extra and the item URI under the setlist item type
        // key; with both, it loads the row into the form, as the name and minute checks show.
        Intent edit = new Intent().putExtra("_id", Long.valueOf(id))
                .putExtra("vnd.android.cursor.item/setlist", Uri.parse(SetlistProvider.CONTENT_URI + "/" + id));
        SetlistEdit change = Robolectric.buildActivity(SetlistEdit.class, edit).setup().get();
        assertEquals("Friday gig", ((TextView) change.findViewById(R.id.setlist_name)).getText().toString());
        assertEquals(30, ((TimePicker) change.findViewById(R.id.gig_time)).getMinute());
        ((TextView) change.findViewById(R.id.setlist_name)).setText("Saturday gig");
        ((CheckBox) change.findViewById(R.id.setlist_deactivated)).setChecked(true);
        change.findViewById(R.id.btnsave).performClick();

        item = SetlistDBAdapter.getSetlistFromId(cr, id);
        assertEquals("Saturday gig", item.getName());
        assertEquals("The Blue Note", item.getGigLocation());
        assertEquals(1L, item.getDeprecated().longValue());
        // No other setlist is created in this test, so a count of 1 together with the new name
        // shows that the edit updated the row it loaded.
        assertEquals(1, SetlistDBAdapter.getSetlistCount(cr, true));
    }
}
