/*
 * Defines and manages the app's SQLite schema in setList.db. On first open the helper creates
 * eight tables and seeds Genre from a string resource; older files are brought up to the current
 * version column by column through a fall-through switch in onUpgrade. Static helpers copy the
 * database file out to a timestamped backup, copy a chosen file over the live one, and send a
 * delete to each of seven content providers, reporting file results through toasts. onCreate also
 * writes a small text file through createFile, which relies on the context kept by the
 * constructor.
 */
package com.app.slh.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.contentprovider.ArtistProvider;
import com.app.slh.contentprovider.GenreProvider;
import com.app.slh.contentprovider.SetlistProvider;
import com.app.slh.contentprovider.SetlistSongProvider;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.contentprovider.TagProvider;
import com.app.slh.contentprovider.TagSongsProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SetlistHelperDatabase extends SQLiteOpenHelper
{	      
    public static final String DATABASE_NAME = "setList.db";
    /**
     * Raising this number makes the framework call onUpgrade with the stored version, so a new
     * version needs both a matching case there and the column in the create statements below.
     */
    public static final int DATABASE_VERSION = 13;

    /**
     * Columns declared as long carry no INT in their type name, so under SQLite's affinity rules
     * they get NUMERIC affinity rather than INTEGER; values still read back as numbers.
     */
    private static final String DATABASE_CREATE_SETLIST = "create table setlist (_id integer primary key autoincrement, cloud_id long, name text not null, creation_date long, last_edit long, make_public long, created_by_user text not null, gig_location text not null, exclude_from_sync long, deprecated long, deleted long, gig_date long); ";
    private static final String DATABASE_CREATE_SONGS = "create table songs (_id integer primary key autoincrement, cloud_id long, name text not null, creation_date long, song_type long, artist_id long, genre_id long, tempo long, " +
    		"time_signature_top long, time_signature_bottom long, song_length long, transpose long, notes text, other text, audio_location text, dbx_audio_rev text, document_location text, dbx_document_rev text, " +
    		"youtube_url text, private_notes long, " +
    		"lyrics text, created_by_username text, song_key text, blob text, last_edit long, depricated long, deleted long, " +
    		"webview_scale long, lyrics_scale long, exclude_from_sync long, auto_scroll_speed long);";
    /**
     * Join table between songs and setlists: one row per song placed in a setlist, with two
     * separate ordering numbers kept side by side.
     */
    private static final String DATABASE_CREATE_SETLISTSONGS = "create table setlistsong (_id integer primary key autoincrement, songid long not null, setlistid long not null, displaysequencenumber long not null, sequencenumber long not null);";
    private static final String DATABASE_CREATE_ARTIST = "create table ARTIST (_id integer primary key autoincrement, cloud_id long, last_edit long, exclude_from_sync long, name text not null );";
    private static final String DATABASE_CREATE_GENRE = "create table Genre (_id integer primary key autoincrement, cloud_id long, last_edit long, name text not null );";
    /**
     * Unlike the other tables, the key here is a text value supplied by the caller rather than an
     * autoincrement integer.
     */
    private static final String DATABASE_CREATE_PURCHASED = "CREATE TABLE purchased(_id TEXT PRIMARY KEY, state INTEGER, productId TEXT, purchaseTime TEXT)";
    private static final String DATABASE_CREATE_TAG = "create table Tag (_id integer primary key autoincrement, cloud_id long, last_edit long, exclude_from_sync long, deleted long, description text, name text not null );";
    /**
     * Join table linking tags to songs by their _id values; nothing in the schema enforces that
     * the referenced rows exist.
     */
    private static final String DATABASE_CREATE_TAGSONGS = "create table TagSongs (_id integer primary key autoincrement, tag_id long, song_id long);";

	/**
	 * Kept for createFile and for reading the genre resource in onCreate, both of which run after
	 * construction.
	 */
	Context mContext = null;
    
	public SetlistHelperDatabase(Context context) 
	{		  
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
        // Without write-ahead logging, committed data sits in the single setList.db file, which is
        // the only file that the backup and import methods copy.
        setWriteAheadLoggingEnabled(false);
	}

	/**
	 * Writes content as UTF-8 to fileName.txt in the app's folder, replacing any earlier contents
	 * since the stream is opened without append.
	 */
	public void createFile(String fileName, String content)
	{
		  String setlistHelperDirectory = MyApplication.getSetlistHelperDirectory(mContext);
		  File folder = new File(setlistHelperDirectory);
		  // Creates any missing parent folders; if they already exist this does nothing and the
		  // write goes ahead.
		  folder.mkdirs();
		  File file = new File(folder,  String.format("%s.txt", fileName));

		  try {
                file.createNewFile();
                FileOutputStream fOut = new FileOutputStream(file);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut, "UTF-8");
                myOutWriter.append(content);
                myOutWriter.close();
                fOut.close();
            } catch (IOException e)
            {
                // Failures are only printed, so callers such as onCreate continue as if the file
                // had been written.
                e.printStackTrace();
            }
	}
	
	public static void backupDatabase(Context context, String destinationDirectory)
	{
		try 
		{			
		    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
		    Date now = new Date();
		    // The colons from the time part become dashes and the database name is appended,
		    // giving a name shaped like yyyy-MM-ddTHH-mmZsetList.db; the Z is a literal letter in
		    // the pattern.
		    String fileName = sdfDate.format(now).replace(':', '-') + DATABASE_NAME;
		    // The app's own database file, wherever the system keeps it.
		    File sourceFile = context.getDatabasePath(DATABASE_NAME);
		    File destinationFile = new File(destinationDirectory, fileName);
		    		    
		    FileInputStream source = new FileInputStream(sourceFile);
		    FileOutputStream destination = new FileOutputStream(destinationFile);
		    // Copies from position 0 for the source's full current size in one channel transfer,
		    // overwriting a destination of the same name.
		    destination.getChannel().transferFrom(
		    		source.getChannel(), 0, source.getChannel().size()
		            );  
		    source.close();
		    destination.close();
		    
	        // On success the toast shows the full path of the new backup; any exception instead
	        // shows its text in the catch below.
	        Toast.makeText(context, destinationFile.toString(), Toast.LENGTH_LONG).show();
		} 
		catch (Exception e) 
		{
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Sends a delete with no selection to the base URI of each provider, songs first and tag-song
     * links last; what each delete removes is decided by that provider.
     */
    public static void deleteAllItems(ContentResolver contentResolver)
    {
        contentResolver.delete(Uri.parse(SongProvider.CONTENT_URI + "/"), null, null);
        contentResolver.delete(Uri.parse(SetlistProvider.CONTENT_URI + "/"), null, null);
        contentResolver.delete(Uri.parse(SetlistSongProvider.CONTENT_URI + "/"), null, null);
        contentResolver.delete(Uri.parse(ArtistProvider.CONTENT_URI + "/"), null, null);
        contentResolver.delete(Uri.parse(GenreProvider.CONTENT_URI + "/"), null, null);
        contentResolver.delete(Uri.parse(TagProvider.CONTENT_URI + "/"), null, null);
        contentResolver.delete(Uri.parse(TagSongsProvider.CONTENT_URI + "/"), null, null);
    }

	public static String getDatabasePath()
	{
	    // Builds the path by string concatenation under the system data directory and the fixed
	    // package name, without asking a Context as backupDatabase does.
	    return Environment.getDataDirectory().getPath() + "//data//com.app.slh//databases//" + DATABASE_NAME;
	}
	
	/**
	 * Argument order distinguishes this overload from the one taking the path first, which does
	 * the actual copy.
	 */
	public static void importDatabase(Context context, String dbPath)
	{
		try 
		{
		    SetlistHelperDatabase db = new SetlistHelperDatabase(context);
		    // Closes this helper before the live file is overwritten by the copy that follows.
		    db.close();

            importDatabase(dbPath, context);
		}
		catch (Exception e)
		{
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
    /**
     * This overload shows failures as a toast itself, as the overload taking the Context first
     * does with its own.
     */
    public static void importDatabase(String dbPath, Context context)
    {
        try {
            String setlistHelperDirectory = MyApplication.getSetlistHelperDirectory(context);
            File folder = new File(setlistHelperDirectory);
             
             // When the app's folder is not writable nothing is copied and no message is shown.
             if (folder.canWrite()){

                 File currentDB = context.getDatabasePath(DATABASE_NAME);
                 File backupDB = new File(dbPath);
                 FileChannel src = new FileInputStream(backupDB).getChannel();
                 FileChannel dst = new FileOutputStream(currentDB).getChannel();
                 // Overwrites the live database file with the chosen file's bytes; the
                 // FileOutputStream truncates it first, so the result is exactly the source's
                 // contents.
                 dst.transferFrom(src, 0, src.size());
                 src.close();
                 dst.close();
                 
             }


        } catch (FileNotFoundException e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }

    }

    @Override
	public void onCreate(SQLiteDatabase database) 
	{
        // Records the version the database reports while onCreate runs, before any table exists.
        createFile("opendatabase", String.format("Database version is: %s", database.getVersion()));

        database.execSQL(DATABASE_CREATE_SETLIST);
        database.execSQL(DATABASE_CREATE_SONGS);
        database.execSQL(DATABASE_CREATE_SETLISTSONGS);
        database.execSQL(DATABASE_CREATE_ARTIST);
        database.execSQL(DATABASE_CREATE_GENRE);
        database.execSQL(DATABASE_CREATE_PURCHASED);
        database.execSQL(DATABASE_CREATE_TAG);
        database.execSQL(DATABASE_CREATE_TAGSONGS);

        String[] genres = mContext.getResources().getStringArray(R.array.Genres); 
        for(int i = 0; i < genres.length; i++)
        {
        	// Bound as a parameter, so genre names containing quotes insert unchanged; with the
        	// new autoincrement table, ids follow array order starting at 1.
        	String sql = "insert into Genre (name) values ( ? )";
        	database.execSQL(sql, new Object[] { genres[i] });
        }
	}

    private void upgradeToVersion13(SQLiteDatabase database)
    {
        // Versions 12 and 13 add their columns as text, while fresh installs get lyrics_scale as
        // long from the create statement.
        database.execSQL("ALTER TABLE songs ADD COLUMN lyrics_scale text");
    }

    private void upgradeToVersion12(SQLiteDatabase database)
    {
        database.execSQL("ALTER TABLE songs ADD COLUMN dbx_document_rev text");
        database.execSQL("ALTER TABLE songs ADD COLUMN dbx_audio_rev text");
    }

    /**
     * No step exists for version 11; onUpgrade sends both old versions 9 and 10 here.
     */
    private void upgradeToVersion10(SQLiteDatabase database)
    {
        database.execSQL("ALTER TABLE Tag ADD COLUMN deleted long");
    }

    private void upgradeToVersion9(SQLiteDatabase database){
        database.execSQL("ALTER TABLE songs ADD COLUMN deleted long");
        database.execSQL("ALTER TABLE setlist ADD COLUMN deleted long");
        database.execSQL("ALTER TABLE songs ADD COLUMN blob text");
        // Tag is created here without the deleted column, which upgradeToVersion10 adds next in
        // the fall-through.
        database.execSQL("create table Tag (_id integer primary key autoincrement, cloud_id long, last_edit long, exclude_from_sync long, description text, name text not null );");
        database.execSQL("create table TagSongs (_id integer primary key autoincrement, tag_id long, song_id long);");
    }

    private void upgradeToVersion8(SQLiteDatabase database){
        database.execSQL("ALTER TABLE songs ADD COLUMN time_signature_top long");
        database.execSQL("ALTER TABLE songs ADD COLUMN time_signature_bottom long");
    }
    private void upgradeToVersion7(SQLiteDatabase database){
        database.execSQL("ALTER TABLE songs ADD COLUMN document_location text");
    }
    
    private void upgradeToVersion6(SQLiteDatabase database){
        database.execSQL("ALTER TABLE songs ADD COLUMN youtube_url text");
    }
    
    private void upgradeToVersion5(SQLiteDatabase database){
        database.execSQL("ALTER TABLE songs ADD COLUMN audio_location text");
    }

    private void upgradeToVersion4(SQLiteDatabase database){
    	database.execSQL("ALTER TABLE songs ADD COLUMN other text");        
        database.execSQL("ALTER TABLE songs ADD COLUMN transpose long");   
        database.execSQL("ALTER TABLE setlist ADD COLUMN deprecated long");        
    }
    
    private void upgradeToVersion3(SQLiteDatabase database)    {
    	database.execSQL("ALTER TABLE songs ADD COLUMN exclude_from_sync long");
        database.execSQL("ALTER TABLE setlist ADD COLUMN exclude_from_sync long");
        database.execSQL("ALTER TABLE ARTIST ADD COLUMN exclude_from_sync long");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // From version 3 on, each case falls through to apply all later upgrades; version 2
        // goes on from version 4 once its own steps ran
        switch (oldVersion + 1)
        {
            // An old version of 1 adds its two columns, runs the version 3 and 4 steps, then
            // recurses as if at version 4, which lands on case 5 and falls through to 13.
            case 2:
            	database.execSQL("ALTER TABLE songs ADD COLUMN webview_scale long");
            	database.execSQL("ALTER TABLE songs ADD COLUMN auto_scroll_speed long");
            	upgradeToVersion3(database);
            	upgradeToVersion4(database);
            	onUpgrade(database, 4, newVersion);
            	break;
            // No break from here on: an old version of 6, for example, enters at case 7 and runs
            // the steps for versions 7, 8, 9, 10, 12 and 13 in that order.
            case 3:
            	upgradeToVersion3(database);
            case 4:
            	upgradeToVersion4(database);
            case 5:
            	upgradeToVersion5(database);
            case 6:
            	upgradeToVersion6(database);
            case 7:
            	upgradeToVersion7(database);
            case 8:
            	upgradeToVersion8(database);
            case 9:
                upgradeToVersion9(database);
            // Shares its body with case 11, so an old version of 9 adds Tag.deleted here and then
            // goes on to the version 12 and 13 steps.
            case 10:
            case 11:
            	upgradeToVersion10(database);
            case 12:
            	upgradeToVersion12(database);
            case 13:
            	// Last step; an oldVersion outside 1 to 12 matches no case and changes nothing.
            	upgradeToVersion13(database);
        }
    }
}
