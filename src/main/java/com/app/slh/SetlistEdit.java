/*
 * A form that fills its fields from a stored setlist when started with an "_id" extra, or with the
 * current date and time when no setlist is loaded, and writes them back on Save. With an ID, the
 * row URI comes from the extra or is built from SetlistProvider.CONTENT_URI plus the ID. saveState
 * updates that row, keeping the make-public, creator and deleted values of the loaded SetlistItem;
 * without a loaded setlist it inserts a new SetlistItem. Cancel finishes without setting a result.
 */
package com.app.slh;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.app.slh.contentprovider.SetlistProvider;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.SetlistItem;

import java.util.Calendar;
import java.util.Date;

/**
 * Creates a setlist, or edits the one in the "_id" extra: name, gig date and time, gig location
 * and the deactivated flag (the deprecated column).
 */
public class SetlistEdit extends AppCompatActivity {

    private EditText mName;
    private DatePicker mGigDate;
    private TimePicker mGigTime;
    private EditText mGigLocation;
    private CheckBox mDeactivated;
    /**
     * Stays -1 until an existing ID is read or a new row is inserted.
     */
    private long mSetlistID = -1;
    private Uri mSetlistUri;
    /**
     * Null for a new setlist; saveState uses it to choose between insert and update.
     */
    private SetlistItem mSetlist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((MyApplication) getApplication()).initTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setlist_edit);
        setTitle(R.string.editsetlist);

        mName = (EditText) findViewById(R.id.setlist_name);
        mGigDate = (DatePicker) findViewById(R.id.gig_date);
        mGigTime = (TimePicker) findViewById(R.id.gig_time);
        mGigLocation = (EditText) findViewById(R.id.gig_location);
        mDeactivated = (CheckBox) findViewById(R.id.setlist_deactivated);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("_id")) {
            mSetlistID = extras.getLong("_id");
            mSetlistUri = extras.getParcelable("vnd.android.cursor.item/setlist");
            if (mSetlistUri == null) {
                // Falls back to the provider URI ending in the ID; for example, ID 7 gives
                // CONTENT_URI + "/7".
                mSetlistUri = Uri.parse(SetlistProvider.CONTENT_URI + "/" + mSetlistID);
            }
            // If this lookup returns null, the screen behaves as for a new setlist and Save
            // inserts a row.
            mSetlist = SetlistDBAdapter.getSetlistFromId(getContentResolver(), mSetlistID);
        }
        populateFields();

        ((Button) findViewById(R.id.btnsave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveState();
                setResult(RESULT_OK);
                finish();
            }
        });
        ((Button) findViewById(R.id.btncancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void populateFields() {
        // Starts at the current time, so a new setlist shows today's date and the current time.
        Calendar gig = Calendar.getInstance();
        if (mSetlist != null) {
            mName.setText(mSetlist.getName());
            mGigLocation.setText(mSetlist.getGigLocation());
            mDeactivated.setChecked(mSetlist.getDeprecated() == 1);
            gig.setTime(mSetlist.getGigDate());
        }
        // Calendar months are zero-based, as DatePicker expects, so the month passes through
        // unchanged.
        mGigDate.updateDate(gig.get(Calendar.YEAR), gig.get(Calendar.MONTH), gig.get(Calendar.DAY_OF_MONTH));
        mGigTime.setHour(gig.get(Calendar.HOUR_OF_DAY));
        mGigTime.setMinute(gig.get(Calendar.MINUTE));
    }

    private void saveState() {
        ContentResolver cr = getContentResolver();
        String name = mName.getText().toString();
        String location = mGigLocation.getText().toString();
        long deprecated = mDeactivated.isChecked() ? 1 : 0;
        Calendar gig = Calendar.getInstance();
        // Clearing zeroes the seconds and milliseconds, which would otherwise be carried over from
        // the current time.
        gig.clear();
        // Builds the gig moment in local time from the picked date, hour and minute, at second 0.
        gig.set(mGigDate.getYear(), mGigDate.getMonth(), mGigDate.getDayOfMonth(),
                mGigTime.getHour(), mGigTime.getMinute());
        Date gigDate = gig.getTime();

        if (mSetlist == null) {
            // The new item gets ID -1 and the current UTC time in two date slots. The ID that the
            // insert returns then replaces mSetlistID.
            Date now = DateConverter.getCurrentUTCDate();
            SetlistItem setlist = new SetlistItem(-1L, name, now, 0, "", now, location, gigDate, -1L);
            setlist.setDeprecated(deprecated);
            mSetlistID = SetlistDBAdapter.insertSetlist(cr, setlist);
        } else {
            // Only the edited fields and the save time change; make-public, creator and deleted
            // are carried over from the loaded row.
            cr.update(mSetlistUri, SetlistDBAdapter.getSetlistContentValues(name,
                    DateConverter.getCurrentUTCDate(), mSetlist.getMakePublic(),
                    mSetlist.getCreatedByUserName(), location, gigDate, deprecated,
                    mSetlist.getDeleted()), null, null);
        }
    }
}
