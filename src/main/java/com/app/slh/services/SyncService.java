/*
 * Runs a two-way sync between the local content providers and a web service on the IntentService
 * worker thread, started by syncSetlist with credentials and a reply Messenger in the intent
 * extras. onHandleIntent checks the stored token, then calls the stages in a fixed order: purchase
 * state, device print settings, genres, artists, songs, setlists and tags. Each stage downloads
 * the cloud list and either inserts missing rows locally, overwrites local rows from newer cloud
 * copies, or pushes newer local copies back with PUT. It then POSTs local rows that have no cloud
 * id yet. Progress text goes to the shared SyncObserver, and the result code and message go back
 * through the Messenger, followed by a notification.
 */
package com.app.slh.services;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.app.slh.Consts;
import com.app.slh.Fragments.LyricFragment;
import com.app.slh.MainActivity;
import com.app.slh.MyApplication;
import com.app.slh.Observers.SyncObserver;
import com.app.slh.R;
import com.app.slh.contentprovider.PurchaseProvider;
import com.app.slh.contentprovider.SetlistProvider;
import com.app.slh.contentprovider.SetlistSongProvider;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.contentprovider.TagProvider;
import com.app.slh.contentprovider.TagSongsProvider;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.GenreDBAdapter;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.data.SetlistHelperDatabase;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.data.TagSongsDBAdapter;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Artist;
import com.app.slh.model.Genre;
import com.app.slh.model.PrintSettingsLyricHelper;
import com.app.slh.model.SetlistItem;
import com.app.slh.model.SetlistSong;
import com.app.slh.model.Song;
import com.app.slh.model.Tag;
import com.app.slh.model.TagSong;
import com.app.slh.utility.GeneralUtil;
import com.app.slh.utility.SystemUtil;
import com.app.slh.utility.TimeUtil;
import com.app.slh.web.WebHelper;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends IntentService
{
	/**
	 * Overwritten from the "use_https" extra on every run; getBoolean without a default yields
	 * false when that extra is absent, so this initial true never reaches a request.
	 */
	private Boolean mUseHttps = true;
	/**
	 * Username from the intent extras; it is passed to the update and post helpers, but the
	 * requests carry only the token.
	 */
	private String mUsername;
	/**
	 * Bearer token from the extras. getHttpURLConnectionWithAuthHeader reads this field rather
	 * than a parameter, so it must be set before any request is built.
	 */
	private String mToken;
	/**
	 * Shared progress sink taken from the application object; every stage appends its status text
	 * here while the sync runs.
	 */
	private SyncObserver mSyncObserver;
	/**
	 * Channel id shared by createChannel and the notification builder; the two must match for the
	 * notification to post on Android O and later.
	 */
	private static final String CHANNEL_ID = "sync_notification_channel";

	/**
	 * Uses the default locale and time zone and is only used to print both last-edit times into
	 * progress messages; it plays no part in the comparisons.
	 */
	SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * The name passed to the superclass names the IntentService worker thread.
	 */
	public SyncService() {
		super("SetlistSyncService");
	}

	/**
	 * Started-only service: clients receive results through the Messenger extra, not through a
	 * binding.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Runs on the worker thread, one intent at a time. Every exception from the stages is caught
	 * here, so a failing stage stops the later stages, but the reply, notification and optional
	 * cleanup still happen.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		MyApplication myApplication = ((MyApplication)this.getApplication());

		// The observer must be fetched before any stage runs because every stage writes progress
		// to it.
		mSyncObserver = myApplication.getSyncObserver();

		Context context = getApplicationContext();

		// Without extras there is no Messenger to reply to, so the run ends silently with no
		// notification.
		Bundle extras = intent.getExtras();
		if(extras == null)
		{
			return;
		}

		// The device id, size and OS are gathered for every run, but only deviceID is passed on,
		// to the device-settings calls.
		String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		String deviceSize = "tablet";
		if(!SystemUtil.isTablet(getApplicationContext()))
		{
			deviceSize = "phone";
		}
		String deviceOS = Build.VERSION.RELEASE;

		// These three extras are the keys that syncSetlist puts into the intent; renaming one side
		// without the other breaks the run.
		mUseHttps = extras.getBoolean("use_https");
		mUsername = extras.getString("username");
		mToken = extras.getString("token");
		// When true, all local items are deleted after the sync and before the reply is sent,
		// whatever the sync result.
		boolean cleanDB = extras.getBoolean("cleanDBAfterSync", false);
		// Default reply text, sent as-is when the username or token extra is missing and nothing
		// else runs.
		String message = "Username and password can't be empty";

		// Stays RESULT_CANCELED unless every stage below finishes without an exception.
		int result = Activity.RESULT_CANCELED;
		if(mUsername != null && mToken != null)
		{
			try
			{
				// The expiry check reads the token and expiry from shared preferences, not from
				// the extras, so a fresh token in the extras does not help if the stored expiry
				// has passed.
				if(isTokenExpired(getApplicationContext()))
				{
					mSyncObserver.setValue(getApplicationContext().getString(R.string.sync_could_not_log_in));
					message =  getApplicationContext().getString(R.string.sync_could_not_log_in);
				}
				else
				{
					// The stage order matters: genres and artists are resolved before songs, and
					// songs are synced before setlists and tags because the setlist and tag steps
					// match songs by cloud id and skip any song that has none.
					mSyncObserver.setValue("Starting Sync\n\n");

					// Never throws; purchase problems are printed and the sync continues.
					postPurchaseDetails(mUsername, mToken);
					// Throws on a bad response, which aborts every later stage; it runs before
					// postDeviceSettings so downloaded settings are stored locally before the
					// local copy is uploaded.
					processDeviceSettings(mUsername, mToken, deviceID);
					// Errors here are only printed, so an upload failure never aborts the sync.
					postDeviceSettings(deviceID);
					// Every read below sends the token to readSetlistHelperService as the credential.
					processAllGenres(mToken);
					// Artists go up before songs are posted, since postSong sends the artist name
					// looked up from the local row.
					processAllArtists(mToken);
					processAllSongs(mToken);
					processAllSetlists(mToken);
					processAllTags(mToken);

					// Reached only when every stage above returned normally.
					result = Activity.RESULT_OK;

					mSyncObserver.setValue(getString(R.string.sync_successful));
					message = "Sync was successful";
				}
			}
			catch(Exception ex)
			{
				// The message becomes the stage's own wrapper text, for example "Problem syncing
				// all songs", and the result stays RESULT_CANCELED.
				ex.printStackTrace();
				message = ex.getMessage();
			}
		}

		// The Messenger wraps the caller's Handler; arg1 carries the Activity result code and obj
		// the message text.
		Messenger messenger = (Messenger) extras.get("MESSENGER");
		Message msg = Message.obtain();
		msg.arg1 = result;
		msg.obj = message;


		// Cleanup runs before the reply, so the caller's handler sees the database already
		// emptied.
		if(cleanDB)
		{
			SetlistHelperDatabase.deleteAllItems(getContentResolver());
		}

		// Runs after the purchase stage may have changed PurchaseProvider rows, so the application
		// refreshes its purchase info from the synced state.
		myApplication.updatePurchaseInfo();
		// Posted on every run that got this far, success or failure.
		dispatchSyncFinishedNotification(context);
		// Both exception types are swallowed, so a missing or dead Messenger ends the run quietly
		// instead of crashing the worker.
		try
		{
			messenger.send(msg);
		}
		catch (RemoteException e)
		{
		} catch (RuntimeException e1)
		{
		}
	}

	/**
	 * Only called on Android O and later, where notifications need a channel; calling
	 * createNotificationChannel again with the same id is allowed on every run.
	 */
	private void createChannel(Context context)
	{
		// create android channel
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Low importance makes the sync notice silent.
		NotificationChannel androidChannel = new NotificationChannel(CHANNEL_ID, "SetlistHelperSyncNotifications", NotificationManager.IMPORTANCE_LOW);

		androidChannel.setDescription("Notification about Sync in Setlist Helper");
		androidChannel.setShowBadge(false);
		androidChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

		notificationManager.createNotificationChannel(androidChannel);
	}

	/**
	 * Shows a fixed "sync finished" notice whose tap opens MainActivity; it does not report
	 * success or failure.
	 */
	private void dispatchSyncFinishedNotification(Context context)
	{
		// FLAG_CANCEL_CURRENT replaces any PendingIntent left from a previous run with request
		// code 0.
		Intent notifyIntent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

		// The channel must exist before notify on O and later, or the notification is dropped.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			createChannel(context);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
		builder.setContentTitle(getString(R.string.sync_notification_title))
				.setContentText(getString(R.string.sync_notification_desc))
				.setSmallIcon(R.drawable.slh);

		builder.setContentIntent(pendingIntent);
		Notification myNotification = builder.build();
		// The fixed id 0 makes each run replace the previous notice rather than stack a new one.
		notificationManager.notify(0, myNotification);
	}

	/**
	 * Builds a connection for both reads and writes with 15-second connect and read timeouts and
	 * the field token as a Bearer header; the request is only sent when the caller writes a body
	 * or asks for the response code.
	 */
	private HttpURLConnection getHttpURLConnectionWithAuthHeader(String url, String httpMethod) throws IOException
	{
		URL urlObject = new URL(url);
		HttpURLConnection connection = (HttpURLConnection)urlObject.openConnection();
		connection.setRequestMethod(httpMethod);
		connection.setDoInput(true);
		// Output is enabled for every method because all callers write a body before reading the
		// status.
		connection.setDoOutput(true);
		connection.setReadTimeout(15000);
		connection.setConnectTimeout(15000);
		connection.setRequestProperty("Authorization", "Bearer " + mToken);
		connection.setUseCaches (false);

		return connection;
	}

	/**
	 * Lets the UI check whether a sync is already in progress by matching the running services
	 * against this class's fully qualified name.
	 */
	public static boolean isMyServiceRunning(Context context)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so no entry is cut off by the limit.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if ("com.app.slh.services.SyncService".equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the stored token and expiry from default shared preferences; the "expriationDate" key
	 * is spelled as it is written by the login code and must match exactly.
	 */
	public static boolean isTokenExpired(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// This local shadows the field and only reads the stored token for the emptiness test.
		String mToken = sharedPreferences.getString("access_token", "");
		Long expirationDate = sharedPreferences.getLong("expriationDate", 0L);
		String mUsername = sharedPreferences.getString("username", "");

		// An empty token or a zero expiry means no login has been stored, which counts as expired.
		if(mToken.isEmpty() || expirationDate.equals(0L))
		{
			return true;
		}

		// getTimeInMillis is milliseconds since the epoch whatever the calendar zone, so the
		// comparison works if the stored expiry is also epoch milliseconds.
		Calendar currentCal=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long currentTime = currentCal.getTimeInMillis();

		// Expired only when now is strictly past the expiry; a token whose expiry equals the
		// current millisecond still counts as valid.
		if(currentTime > expirationDate)
		{
			return true;
		}
		return false;
	}

	/**
	 * Maps one cloud setlist JSON entry onto setlist column names for insert or update. Any
	 * exception is swallowed and the values gathered so far are returned; because cloud_id is read
	 * first with getLong, an entry without SetListId yields an empty set.
	 */
	private ContentValues populateSetlistFromJson(JSONObject jsonObject)
	{
		ContentValues contentValues = new ContentValues();
		try
		{
			// The only required field: getLong throws when SetListId is missing or not numeric.
			contentValues.put("cloud_id", jsonObject.getLong("SetListId"));
			contentValues.put("name", jsonObject.optString("Name", ""));
			// Any value other than a case-insensitive "true" becomes false, so a missing flag, "1"
			// or "yes" all store false.
			contentValues.put("make_public", jsonObject.optString("MakePublic", "false").equalsIgnoreCase("true"));
			contentValues.put("deprecated", jsonObject.optString("Deprecated", "false").equalsIgnoreCase("true"));
			contentValues.put("deleted", jsonObject.optString("Deleted", "false").equalsIgnoreCase("true"));
			contentValues.put("gig_location", jsonObject.optString("GigLocation", ""));
			contentValues.put("created_by_user", jsonObject.optString("CreatedByUserName", ""));

			// A missing creation date falls back to the current UTC date, so a new local row never
			// has an empty creation_date.
			String createdDateString = jsonObject.optString("DateCreated", "");
			Date dateCreated;
			if(!createdDateString.isEmpty())
			{
				dateCreated = DateConverter.fromJSONString(createdDateString);
			}
			else
			{
				dateCreated = DateConverter.getCurrentUTCDate();
			}
			contentValues.put("creation_date", dateCreated.getTime());

			// The variable is reused; a missing gig date falls back to the device clock rather
			// than to getCurrentUTCDate.
			String gigDateString = jsonObject.optString("GigDate", "");
			if(!gigDateString.isEmpty())
			{
				dateCreated = DateConverter.fromJSONString(gigDateString);
			}
			else
			{
				dateCreated = new Date(System.currentTimeMillis());
			}
			contentValues.put("gig_date", dateCreated.getTime());

			// A missing LastEdit is stamped with now, which makes the row look freshly edited to
			// the next comparison.
			String lastEditString = jsonObject.optString("LastEdit", "");
			if(!lastEditString.isEmpty())
			{
				dateCreated = DateConverter.fromJSONString(lastEditString);
			}
			else
			{
				dateCreated = DateConverter.getCurrentUTCDate();
			}
			contentValues.put("last_edit", dateCreated.getTime());
		}
		catch(Exception e)
		{

		}
		return contentValues;
	}

	/**
	 * Maps one cloud tag JSON entry to tag columns; like the setlist mapper, a missing TagId ends
	 * the mapping early and yields empty values because the exception is swallowed.
	 */
	private ContentValues populateTagFromJson(JSONObject jsonObject)
	{
		ContentValues contentValues = new ContentValues();
		try
		{
			// getLong throws if TagId is absent, which is caught below.
			contentValues.put("cloud_id", jsonObject.getLong("TagId"));
			contentValues.put("name", jsonObject.optString("Name", ""));
			contentValues.put("deleted", jsonObject.optString("Deleted", "false").equalsIgnoreCase("true"));

			Date lastEdit;
			String lastEditString = jsonObject.optString("LastEdit", "");
			if(!lastEditString.isEmpty())
			{
				lastEdit = DateConverter.fromJSONString(lastEditString);
			}
			else
			{
				lastEdit = DateConverter.getCurrentUTCDate();
			}
			contentValues.put("last_edit", lastEdit.getTime());
		}
		catch(Exception e)
		{

		}
		return contentValues;
	}

	/**
	 * Pushes a local tag over its cloud copy with a form-encoded PUT. It returns true only on HTTP
	 * 201, so a 200 or 204 reply also counts as false, and callers ignore the result.
	 */
	private boolean updateCloudTag(String userName, String token, Tag tagItem) throws IOException
	{
		String urlString = WebHelper.tagUrl;

		String webUrl = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, urlString);
		try
		{
			HttpURLConnection conn = getHttpURLConnectionWithAuthHeader(webUrl,"PUT");

			// The capacity argument is only a sizing hint; the map grows as needed.
			HashMap<String, String> postDataParams = new HashMap<String, String>(7);

			postDataParams.put("TagId", tagItem.getCloudID().toString());
			postDataParams.put("Name", tagItem.getName());
			postDataParams.put("Deleted", tagItem.getDeleted() == 1 ? "True" : "False");
			postDataParams.put("LastEdit", TimeUtil.getJSonDateTime(tagItem.getLastEdit()));

			setEndpointValues(conn, postDataParams);

			// getResponseCode sends the request if it has not gone out yet and blocks until the
			// status line arrives or the read timeout fires.
			int statusCode = conn.getResponseCode();

			// Only 201 is treated as success; the response body is never read here.
			if(statusCode == HttpURLConnection.HTTP_CREATED)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (ClientProtocolException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
	}

	/**
	 * Overwrites a cloud setlist with the local copy via form-encoded PUT, including the cloud id
	 * so the server can find the row. Returns true only on 201; the caller does not check it.
	 */
	private boolean updateCloudSetlist(String userName, String token, SetlistItem setlistItem) throws IOException
	{
		String urlString = WebHelper.setlistUrl;

		String webUrl = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, urlString);
		try
		{
			HttpURLConnection conn = getHttpURLConnectionWithAuthHeader(webUrl, "PUT");

			HashMap<String, String> postDataParams = new HashMap<String, String>(3);

			// The cloud id is sent as a string so the server can find the row to replace.
			postDataParams.put("SetlistId", Long.valueOf(setlistItem.getCloudID()).toString());
			postDataParams.put("Name", setlistItem.getName());
			postDataParams.put("GigLocation", setlistItem.getGigLocation());
			postDataParams.put("GigDate", TimeUtil.getJSonDateTime(setlistItem.getGigDate()));
			postDataParams.put("MakePublic", String.valueOf(setlistItem.getMakePublic()));
			postDataParams.put("Deprecated", setlistItem.getDeprecated() == 1 ? "True" : "False");
			postDataParams.put("Deleted", setlistItem.getDeleted() == 1 ? "True" : "False");
			postDataParams.put("LastEdit", TimeUtil.getJSonDateTime(setlistItem.getLastEdit()));

			setEndpointValues(conn, postDataParams);

			int statusCode = conn.getResponseCode();

			if(statusCode == HttpURLConnection.HTTP_CREATED)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (ClientProtocolException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
	}

	/**
	 * Writes the map as the request body using WebHelper.getPostDataString, encoded as UTF-8.
	 * Closing the streams finishes the body; the request completes when the caller asks for the
	 * response code.
	 */
	private void setEndpointValues(HttpURLConnection conn, HashMap<String, String> postDataParams) throws IOException
	{
		OutputStream os = conn.getOutputStream();
		BufferedWriter writer = new BufferedWriter(
				new OutputStreamWriter(os, StandardCharsets.UTF_8));

		// The encoding of keys and values is left entirely to WebHelper.getPostDataString.
		String postData = WebHelper.getPostDataString(postDataParams);

		writer.write(postData);
		writer.flush();
		writer.close();
		os.close();
	}

	/**
	 * Same as setEndpointValues but the body is the JSON text of the object; callers that need a
	 * JSON content type set that header themselves before calling.
	 */
	private void setEndpointJson(HttpURLConnection conn, JSONObject jsonObject) throws IOException
	{
		OutputStream os = conn.getOutputStream();
		BufferedWriter writer = new BufferedWriter(
				new OutputStreamWriter(os, StandardCharsets.UTF_8));

		String postData = jsonObject.toString();
		writer.write(postData);
		writer.flush();
		writer.close();
		os.close();
	}

	/**
	 * Sends the full local song over its cloud copy via form-encoded PUT, resolving artist and
	 * genre ids to names because the server takes names. Returns true only on 201;
	 * processSongFromJSON ignores the result.
	 */
	private boolean updateCloudSong(String userName, String token, Song songItem) throws IOException
	{
		String urlString = WebHelper.songsUrl;

		String webUrl = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, urlString);
		try
		{
			HttpURLConnection conn = getHttpURLConnectionWithAuthHeader(webUrl, "PUT");

			HashMap<String, String> postDataParams = new HashMap<String, String>(12);
			// A missing artist or genre row sends an empty name rather than failing.
			Artist artist = ArtistDBAdapter.getArtistByID(getContentResolver(), songItem.getArtistID());
			String artistName = "";
			if(artist != null)
			{
				artistName = artist.getName();
			}

			Genre genre = GenreDBAdapter.getGenreByID(getContentResolver(), songItem.getGenreID());
			String genreName = "";
			if(genre != null)
			{
				genreName = genre.getName();
			}

			postDataParams.put("SongId", Long.valueOf(songItem.getCloudID()).toString());
			postDataParams.put("SongType", Long.valueOf(songItem.getSongType()).toString());
			postDataParams.put("Name", songItem.getName());
			postDataParams.put("GenreName", genreName);
			postDataParams.put("ArtistName", artistName);
			postDataParams.put("SongLength", songItem.getSongLength().toString());
			postDataParams.put("Deprecated", songItem.getDeprecated() == 1 ? "True" : "False");
			postDataParams.put("Deleted", songItem.getDeleted() == 1 ? "True" : "False");
			postDataParams.put("Key", songItem.getSongKey());
			postDataParams.put("Notes", songItem.getNotes());
			// A positive web view scale is first written into the stored record by
			// updateLegacyViewScale, then the blob is re-read from the database, so the upload
			// carries the updated blob rather than the in-memory one.
			long localScale = songItem.getWebViewScale();
			// With a scale of zero or less the in-memory blob is sent unchanged.
			if(localScale > 0)
			{
				SongDBAdapter.updateLegacyViewScale(getContentResolver(), songItem.getID(),localScale);
				postDataParams.put("Blob", SongDBAdapter.getBlobString(getContentResolver(), songItem.getID()));
			}
			else
			{
				postDataParams.put("Blob", songItem.getBlob());
			}
			postDataParams.put("Lyrics", songItem.getLyrics());
			postDataParams.put("Tempo", songItem.getTempo().toString());
			// Note value and beats are sent as separate fields, matching NoteValue and BeatValue
			// read back in processSongFromJSON.
			postDataParams.put("NoteValue", songItem.getTimeSignature().noteValue.toString());
			postDataParams.put("BeatValue", songItem.getTimeSignature().beats.toString());
			postDataParams.put("Transpose", Long.valueOf(songItem.getTranspose()).toString());
			postDataParams.put("Other", songItem.getOther());
			postDataParams.put("YouTubeUrl", songItem.getYouTubeUrl());
			postDataParams.put("DocumentLocation", songItem.getDocumentLocation());
			postDataParams.put("SongLocation", songItem.getAudioLocation());
			postDataParams.put("LastEdit", TimeUtil.getJSonDateTime(songItem.getLastEdit()));

			setEndpointValues(conn, postDataParams);

			int statusCode = conn.getResponseCode();

			if(statusCode == HttpURLConnection.HTTP_CREATED)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (ClientProtocolException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
	}

	/**
	 * Creates a new cloud song via form-encoded POST with the same fields as updateCloudSong,
	 * except the blob is sent as stored. On 201 it stores the id the server assigned, so the row
	 * has a cloud id for the setlist and tag steps that follow.
	 */
	private boolean postSong(String userName, String token, Song songItem) throws IOException
	{
		String urlString = WebHelper.songsUrl;

		String webUrl = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, urlString);
		try
		{
			HttpURLConnection conn = getHttpURLConnectionWithAuthHeader(webUrl, "POST");

			HashMap<String, String> postDataParams = new HashMap<String, String>(4);
			Artist artist = ArtistDBAdapter.getArtistByID(getContentResolver(), songItem.getArtistID());
			String artistName = "";
			if(artist != null)
			{
				artistName = artist.getName();
			}

			Genre genre = GenreDBAdapter.getGenreByID(getContentResolver(), songItem.getGenreID());
			String genreName = "";
			if(genre != null)
			{
				genreName = genre.getName();
			}

			postDataParams.put("SongId", Long.valueOf(songItem.getCloudID()).toString());
			postDataParams.put("SongType", Long.valueOf(songItem.getSongType()).toString());
			postDataParams.put("Name", songItem.getName());
			postDataParams.put("GenreName", genreName);
			postDataParams.put("ArtistName", artistName);
			postDataParams.put("SongLength", songItem.getSongLength().toString());
			postDataParams.put("Deprecated", songItem.getDeprecated() == 1 ? "True" : "False");
			postDataParams.put("Deleted", songItem.getDeleted() == 1 ? "True" : "False");
			postDataParams.put("Key", songItem.getSongKey());
			postDataParams.put("Notes", songItem.getNotes());
			postDataParams.put("Blob", songItem.getBlob());
			postDataParams.put("Lyrics", songItem.getLyrics());
			postDataParams.put("Tempo", songItem.getTempo().toString());
			postDataParams.put("NoteValue", songItem.getTimeSignature().noteValue.toString());
			postDataParams.put("BeatValue", songItem.getTimeSignature().beats.toString());
			postDataParams.put("Transpose", Long.valueOf(songItem.getTranspose()).toString());
			postDataParams.put("Other", songItem.getOther());
			postDataParams.put("YouTubeUrl", songItem.getYouTubeUrl());
			postDataParams.put("DocumentLocation", songItem.getDocumentLocation());
			postDataParams.put("SongLocation", songItem.getAudioLocation());
			postDataParams.put("LastEdit", TimeUtil.getJSonDateTime(songItem.getLastEdit()));

			setEndpointValues(conn, postDataParams);

			int statusCode = conn.getResponseCode();

			// Any failure to read or parse the reply returns false and leaves the local cloud id
			// unchanged.
			if(statusCode == HttpURLConnection.HTTP_CREATED)
			{
				try
				{
					//Read what was returned
					BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
					String content = IOUtils.toString(bis, "UTF-8");

					JSONObject json = new JSONObject(content);
					// The new id is nested under a "song" object in the reply, unlike the genre,
					// artist and tag replies, which put the id at top level.
					long songId = json.getJSONObject("song").getLong("SongId");

					// Recording the cloud id is what later lets postSetlistSongs and postTagSongs
					// include this song.
					SongDBAdapter.updateSongCloudId(getContentResolver(), songItem.getID(), songId);
					return true;
				}
				catch(Exception ex)
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		catch (ClientProtocolException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
	}

	/**
	 * Creates a cloud genre from its name alone and copies the returned GenreId into the local
	 * row; returns false on any status other than 201 or an unreadable reply.
	 */
	private boolean postGenre(String userName, String token, Genre genreItem) throws IOException, JSONException
	{
		String urlString = WebHelper.genreUrl;

		String webUrl = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, urlString);
		try
		{
			HttpURLConnection conn = getHttpURLConnectionWithAuthHeader(webUrl, "POST");

			HashMap<String, String> postDataParams = new HashMap<String, String>(2);
			postDataParams.put("genre", genreItem.getName());

			// Writes the form body directly rather than through setEndpointValues, with the same
			// result.
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));

			String postData = WebHelper.getPostDataString(postDataParams);

			writer.write(postData);
			writer.flush();
			writer.close();
			os.close();

			int statusCode = conn.getResponseCode();

			if(statusCode == HttpURLConnection.HTTP_CREATED)
			{
				try
				{
					//Read what was returned
					BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
					String content = IOUtils.toString(bis, "UTF-8");

					//Set it's cloudid
					JSONObject genre = new JSONObject(content);
					// The reply is a single genre object with GenreId at top level.
					long genreId = genre.getLong("GenreId");

					GenreDBAdapter.updateGenreCloudId(getContentResolver(), genreItem.getID(), genreId);
					return true;
				}
				catch(Exception ex)
				{
					return false;
				}
			}
			else
			{
				return false;
			}

		}
		catch (ClientProtocolException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
	}

	/**
	 * Creates a cloud artist from its name and records the returned ArtistId locally; same success
	 * rule as postGenre.
	 */
	private boolean postArtist(String userName, String token, Artist artistItem) throws IOException, JSONException
	{
		String urlString = WebHelper.artistUrl;

		String webUrl = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, urlString);
		try
		{
			HttpURLConnection conn = getHttpURLConnectionWithAuthHeader(webUrl, "POST");

			HashMap<String, String> postDataParams = new HashMap<String, String>(7);
			postDataParams.put("artist", artistItem.getName());

			setEndpointValues(conn, postDataParams);

			int statusCode = conn.getResponseCode();

			if(statusCode == HttpURLConnection.HTTP_CREATED)
			{
				try
				{
					//Read what was returned
					BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
					String content = IOUtils.toString(bis, "UTF-8");

					//Set it's cloudid
					JSONObject artist = new JSONObject(content);
					// A reply without ArtistId lands in the catch below and returns false with no
					// local change.
					long artistId = artist.getLong("ArtistId");

					ArtistDBAdapter.updateArtistCloudId(getContentResolver(), artistItem.getID(), artistId);
					return true;
				}
				catch(Exception ex)
				{
					return false;
				}
			}
			else
			{
				return false;
			}

		}
		catch (ClientProtocolException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
	}

	/**
	 * Creates a cloud tag; no TagId is sent because the server assigns it, and the returned id is
	 * written to the local row so postTagSongs can send it next.
	 */
	private boolean postTag(Tag tagItem) throws IOException, JSONException
	{
		String urlString = WebHelper.tagUrl;

		String webUrl = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, urlString);
		try
		{
			HttpURLConnection conn = getHttpURLConnectionWithAuthHeader(webUrl, "POST");

			HashMap<String, String> postDataParams = new HashMap<String, String>(7);

			// Name, deleted flag and last edit are sent so the cloud copy starts with the same
			// timestamp as the local one, keeping the next comparison equal.
			postDataParams.put("Name", tagItem.getName());

			postDataParams.put("Deleted", tagItem.getDeleted() == 1 ? "True" : "False");
			postDataParams.put("LastEdit", TimeUtil.getJSonDateTime(tagItem.getLastEdit()));

			setEndpointValues(conn, postDataParams);

			int statusCode = conn.getResponseCode();

			if(statusCode == HttpURLConnection.HTTP_CREATED)
			{
				try
				{
					//Read what was returned
					BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
					String content = IOUtils.toString(bis, "UTF-8");

					//Set it's cloudid
					JSONObject tag = new JSONObject(content);
					long tagId = tag.getLong("TagId");

					TagDBAdapter.updateTagCloudId(getContentResolver(), tagItem.getID(), tagId);
					return true;
				}
				catch(Exception ex)
				{
					return false;
				}
			}
			else
			{
				return false;
			}

		}
		catch (ClientProtocolException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
	}

	/**
	 * Uploads this device's lyric print settings as JSON via PUT, one object per text style.
	 * Failures are only printed, so this step never aborts the sync.
	 */
	private void postDeviceSettings(String androidSystemId)
	{
		// The device id travels as a query parameter; the whole path including the query goes
		// through decryptUrl below.
		String urlString = WebHelper.deviceSettingsUrl + "?deviceid=" + androidSystemId;

		try
		{
			PrintSettingsLyricHelper printSettingsLyricHelper = LyricFragment.getPrintSettingsFromPreferences(getApplicationContext());
			JSONObject jPrintSettings = new JSONObject();

			jPrintSettings.put("deviceid", androidSystemId);

			JSONObject commentObj = new JSONObject();
			commentObj.put("IsBold", printSettingsLyricHelper.comments.IsBold);
			commentObj.put("FontColor", printSettingsLyricHelper.comments.fontColor);
			commentObj.put("IsUnderlined", printSettingsLyricHelper.comments.IsUnderlined);
			// Comment, lyric text and song title always send a fixed font name; only songpart and
			// songchords send the stored FontName.
			commentObj.put("FontName", "Times New Roman");
			commentObj.put("Show", true);
			commentObj.put("SettingId", -1);
			commentObj.put("SettingName", "");
			commentObj.put("FontSize", printSettingsLyricHelper.comments.FontSize);
			commentObj.put("FontBackgroundColor", printSettingsLyricHelper.comments.fontBackgroundColor);
			commentObj.put("IsItalic", printSettingsLyricHelper.comments.IsItalic);
			jPrintSettings.put("comment", commentObj);

			JSONObject lyrictextObj = new JSONObject();
			lyrictextObj.put("IsBold", printSettingsLyricHelper.lyrictext.IsBold);
			lyrictextObj.put("FontColor", printSettingsLyricHelper.lyrictext.fontColor);
			lyrictextObj.put("IsUnderlined", printSettingsLyricHelper.lyrictext.IsUnderlined);
			lyrictextObj.put("FontName", "Times New Roman");
			lyrictextObj.put("Show", true);
			lyrictextObj.put("SettingId", -1);
			lyrictextObj.put("SettingName", "");
			lyrictextObj.put("FontSize", printSettingsLyricHelper.lyrictext.FontSize);
			lyrictextObj.put("FontBackgroundColor", printSettingsLyricHelper.lyrictext.fontBackgroundColor);
			lyrictextObj.put("IsItalic", printSettingsLyricHelper.lyrictext.IsItalic);
			jPrintSettings.put("lyrictext", lyrictextObj);

			JSONObject songpartObj = new JSONObject();
			songpartObj.put("IsBold", printSettingsLyricHelper.songpart.IsBold);
			songpartObj.put("FontColor", printSettingsLyricHelper.songpart.fontColor);
			songpartObj.put("IsUnderlined", printSettingsLyricHelper.songpart.IsUnderlined);
			// Stored font name is sent here, unlike the comment, lyric text and title entries.
			songpartObj.put("FontName", printSettingsLyricHelper.songpart.FontName);
			songpartObj.put("Show", true);
			songpartObj.put("SettingId", -1);
			songpartObj.put("SettingName", "");
			songpartObj.put("FontSize", printSettingsLyricHelper.songpart.FontSize);
			songpartObj.put("FontBackgroundColor", printSettingsLyricHelper.songpart.fontBackgroundColor);
			songpartObj.put("IsItalic", printSettingsLyricHelper.songpart.IsItalic);
            jPrintSettings.put("songpart", songpartObj);

			JSONObject songchordsObj = new JSONObject();
			songchordsObj.put("IsBold", printSettingsLyricHelper.songchords.IsBold);
			songchordsObj.put("FontColor", printSettingsLyricHelper.songchords.fontColor);
			songchordsObj.put("IsUnderlined", printSettingsLyricHelper.songchords.IsUnderlined);
			songchordsObj.put("FontName", printSettingsLyricHelper.songchords.FontName);
			songchordsObj.put("Show", true);
			songchordsObj.put("SettingId", -1);
			songchordsObj.put("SettingName", "");
			songchordsObj.put("FontSize", printSettingsLyricHelper.songchords.FontSize);
			songchordsObj.put("FontBackgroundColor", printSettingsLyricHelper.songchords.fontBackgroundColor);
			songchordsObj.put("IsItalic", printSettingsLyricHelper.songchords.IsItalic);
            jPrintSettings.put("songchords", songchordsObj);

			JSONObject songtitleObj = new JSONObject();
			songtitleObj.put("IsBold", printSettingsLyricHelper.songtitle.IsBold);
			songtitleObj.put("FontColor", printSettingsLyricHelper.songtitle.fontColor);
			songtitleObj.put("IsUnderlined", printSettingsLyricHelper.songtitle.IsUnderlined);
			songtitleObj.put("FontName", "Times New Roman");
			songtitleObj.put("Show", true);
			songtitleObj.put("SettingId", -1);
			songtitleObj.put("SettingName", "");
			songtitleObj.put("FontSize", printSettingsLyricHelper.songtitle.FontSize);
			songtitleObj.put("FontBackgroundColor", printSettingsLyricHelper.songtitle.fontBackgroundColor);
			songtitleObj.put("IsItalic", printSettingsLyricHelper.songtitle.IsItalic);
			jPrintSettings.put("songtitle", songtitleObj);

			// The URL is resolved only after the JSON is built, so a failure reading the
			// preferences skips the request entirely.
			String webUrl = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, urlString);
			HttpURLConnection conn = getHttpURLConnectionWithAuthHeader(webUrl, "PUT");
			setEndpointJson(conn, jPrintSettings);

			int statusCode = conn.getResponseCode();
			// The reply body is read and discarded; nothing local changes whatever the status.
			if(statusCode == HttpURLConnection.HTTP_CREATED)
			{
				try
				{
					//Read what was returned
					BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
					String content = IOUtils.toString(bis, "UTF-8");

				}
				catch(Exception ex)
				{

				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Creates a cloud setlist and records the returned SetListId locally. Unlike the other post
	 * helpers, parsing the reply is not wrapped, so a bad body throws JSONException out to
	 * processAllSetlists and aborts the sync.
	 */
	private boolean postSetlist(String userName, String token, SetlistItem setlistItem) throws IOException, JSONException
	{
		String urlString = WebHelper.setlistUrl;

		String webUrl = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, urlString);
		try
		{
			HttpURLConnection conn = getHttpURLConnectionWithAuthHeader(webUrl, "POST");

			HashMap<String, String> postDataParams = new HashMap<String, String>(4);
			postDataParams.put("Name", setlistItem.getName());
			postDataParams.put("GigLocation", setlistItem.getGigLocation());
			postDataParams.put("GigDate", TimeUtil.getJSonDateTime(setlistItem.getGigDate()));
			postDataParams.put("MakePublic", String.valueOf(setlistItem.getMakePublic()));
			postDataParams.put("LastEdit", TimeUtil.getJSonDateTime(setlistItem.getLastEdit()));
			postDataParams.put("Deprecated", setlistItem.getDeprecated() == 1 ? "True" : "False");

			setEndpointValues(conn, postDataParams);

			int statusCode = conn.getResponseCode();

			// On 201 the new id must be stored before postSetlistSongs runs, since that call sends
			// the setlist's cloud id.
			if(statusCode == HttpURLConnection.HTTP_CREATED)
			{
				//Read what was returned
				BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
				String content = IOUtils.toString(bis, "UTF-8");

				JSONObject json = new JSONObject(content);
				// Note the capital L in "SetListId", the same key used when reading the cloud
				// list.
				long setlistId = json.getLong("SetListId");

				//Set it's cloudid
				SetlistDBAdapter.updateSetlistCloudId(getContentResolver(), setlistItem.getID(), setlistId);
				return true;
			}
			else
			{
				return false;
			}

		}
		catch (ClientProtocolException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
	}

	/**
	 * Sends the full set of song cloud ids linked to a tag as JSON; songs still without a cloud id
	 * are left out. A null cursor means nothing is sent.
	 */
	private void postTagSongs(Tag tagItem) throws Exception
	{
		String urlString = WebHelper.tagSongUrl;

		JSONArray songids = new JSONArray();

		// Rows come from the local tag-song table keyed by the local tag id, not the cloud id.
		Cursor cursor = TagSongsDBAdapter.getTagSongsCursor(getContentResolver(), tagItem.getID());
		if(cursor != null)
		{
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			{
				TagSong currItem = TagSongsDBAdapter.getTagSongFromCursor(cursor);
				if (currItem == null)
				{
					throw new Exception("Could not get setlist song to post to the cloud");
				}

				Song songItem = SongDBAdapter.getSongFromID(getContentResolver(), currItem.getSongId());
				if (songItem == null)
				{
					throw new Exception("Could not get song to post to the cloud in postTagSongs()");
				}
				// A cloud id of -1 marks a song never uploaded; including it would point the
				// server at no song. E.g. local songs with cloud ids 12, -1 and 40 send [12,40].
				if (songItem.getCloudID() != -1)
				{
					songids.put(songItem.getCloudID());
				}
			}
			cursor.close();

			// The request goes out even when songids is empty, so a tag with no uploaded songs is
			// sent with an empty list.
			String webUrl = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, urlString);
			HttpURLConnection conn = getHttpURLConnectionWithAuthHeader(webUrl, "POST");
			// Set before the body is written, since headers cannot change once the output stream
			// is opened.
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try
			{
				JSONObject postData = new JSONObject();
				postData.put("tagid", tagItem.getCloudID());
				postData.put("songids", songids);

				setEndpointJson(conn, postData);

				int statusCode = conn.getResponseCode();

				if (statusCode == HttpURLConnection.HTTP_CREATED)
				{
					//Read what was returned, the response itself is not used
					BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
					String content = IOUtils.toString(bis, "UTF-8");
				}
			}
			catch (ClientProtocolException e)
			{
				throw e;
			}
			catch (IOException e)
			{
				throw e;
			}
		}
	}

	/**
	 * Sends the song cloud ids of a setlist as JSON, in cursor order. Unlike postTagSongs, a row
	 * whose song cannot be loaded is skipped silently instead of failing the whole call.
	 */
	private void postSetlistSongs(SetlistItem setlistItem) throws Exception
	{
		String urlString = WebHelper.setlistSongUrl;

		JSONArray songids = new JSONArray();

		Cursor cursor = SetlistSongDBAdapter.getSetlistSongItemsCursor(getContentResolver(), setlistItem.getID());
		if(cursor != null)
		{
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			{
				// Any failure on one row, including a missing song, drops that row and continues
				// with the next.
				try
				{
					SetlistSong currItem = SetlistSongDBAdapter.getSetlistSongItemFromCursor(cursor);

					Song songItem = SongDBAdapter.getSongFromID(getContentResolver(), currItem.getSongID());
					// Songs without a cloud id are left out, so a setlist can arrive on the server
					// shorter than locally if some songs failed to upload.
					if (songItem.getCloudID() != -1)
					{
						songids.put(songItem.getCloudID());
					}
				}
				catch (Exception ignored)
				{

				}

			}
			cursor.close();

			String webUrl = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, urlString);
			HttpURLConnection conn = getHttpURLConnectionWithAuthHeader(webUrl, "POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try
			{
				JSONObject postData = new JSONObject();
				postData.put("setlistid", setlistItem.getCloudID());
				postData.put("songids", songids);

				setEndpointJson(conn, postData);

				int statusCode = conn.getResponseCode();

				if (statusCode == HttpURLConnection.HTTP_CREATED)
				{
					//Read what was returned, the response itself is not used
					BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
					String content = IOUtils.toString(bis, "UTF-8");
				}
			}
			catch (ClientProtocolException e)
			{
				throw e;
			}
			catch (IOException e)
			{
				throw e;
			}
		}
	}

	/**
	 * Posts one summary of items that needed no change, using a format string resource with a
	 * single %s slot for the list. An empty list posts nothing.
	 */
	private void setNoChangesString(List<String> itemNames, int noChangesRid)
	{
		if(itemNames.size() > 0)
		{
			StringBuilder items = new StringBuilder();
			for (int i = 0; i < itemNames.size(); i++)
			{
				// Each name becomes its own line, e.g. ["Intro","Finale"] gives "-- Intro\n--
				// Finale\n".
				items.append(String.format("-- %s\n", itemNames.get(i)));
			}

			String messageText = String.format(getString(noChangesRid), items.toString());
			mSyncObserver.setValue(messageText);
		}
	}

	/**
	 * Lists local tags about to be posted and posts one summary; rows excluded from sync are
	 * skipped and not counted. The cursor is left after the last row, so the caller must move it
	 * to the first row again.
	 */
	private void postTagsNotInCloudMessage(Cursor cursor)
	{
		// Without this the cursor may still sit before the first row and the first read fails.
		cursor.moveToFirst();

		StringBuilder items = new StringBuilder();
		int tagCount = 0;
		while(!cursor.isAfterLast())
		{
			Tag tagItem = TagDBAdapter.getTagItemFromCursor(cursor);
			if(!TagDBAdapter.isExcludedFromSync(cursor))
			{
				items.append(String.format("%s\n", tagItem.getName()));
				tagCount++;
			}
			cursor.moveToNext();
		}

		// Exactly one tag uses the singular string; zero or several use the plural string, so an
		// empty cursor still posts a message with a count of 0.
		if(tagCount == 1)
		{
			String messageText = String.format(getString(R.string.one_tag_updated), items.toString());
			mSyncObserver.setValue(messageText);
		}
		else
		{
			// Locale.ENGLISH keeps the %d count in Western digits whatever the device locale.
			String messageText = String.format(Locale.ENGLISH, getString(R.string.many_tags_updated), tagCount, items.toString());
			mSyncObserver.setValue(messageText);
		}
	}

	/**
	 * Same as the tag summary, for songs: counts non-excluded rows, picks the singular or plural
	 * string, and leaves the cursor at the end.
	 */
	private void postSongsNotInCloudMessage(Cursor cursor)
	{
		cursor.moveToFirst();

		StringBuilder items = new StringBuilder();
		int songCount = 0;
		while(!cursor.isAfterLast())
		{
			Song songItem = SongDBAdapter.getSongItemFromCursor(cursor);
			if(!SongDBAdapter.isExcludedFromSync(cursor))
			{
				items.append(String.format("%s\n", songItem.getName()));
				songCount++;
			}
			cursor.moveToNext();
		}

		// A count of 0 falls through to the plural string.
		if(songCount == 1)
		{
			String messageText = String.format(getString(R.string.one_song_updated), items.toString());
			mSyncObserver.setValue(messageText);
		}
		else
		{
			String messageText = String.format(Locale.ENGLISH, getString(R.string.many_songs_updated), songCount, items.toString());
			mSyncObserver.setValue(messageText);
		}
	}

	/**
	 * Same pattern for setlists; the caller rewinds the cursor before posting.
	 */
	private void postSetlistsNotInCloudMessage(Cursor cursor)
	{
		cursor.moveToFirst();
		StringBuilder items = new StringBuilder();
		int setListCount = 0;
		while(!cursor.isAfterLast())
		{
			SetlistItem setlistItem = SetlistDBAdapter.getSetlistItemFromCursor(cursor);
			if(!SetlistDBAdapter.isExcludedFromSync(cursor))
			{
				items.append(String.format("%s\n", setlistItem.getName()));
				setListCount++;
			}
			cursor.moveToNext();
		}

		// Singular only for exactly one setlist.
		if(setListCount == 1)
		{
			String messageText = String.format(getString(R.string.one_setlist_updated), items.toString());
			mSyncObserver.setValue(messageText);
		}
		else
		{
			String messageText = String.format(Locale.ENGLISH, getString(R.string.many_setlists_updated), setListCount, items.toString());
			mSyncObserver.setValue(messageText);
		}
	}

	// Sync
	// 1. Get data from web service
	// 2. Loop through local
	// 3. compare last_edit dates
	// 4. update cloud or local depending on dates
	// 5. items on local that are not in the cloud get put up

	private void processDeviceSettings(String username, String token, String deviceID) throws Exception
	{
		// Pulls print settings from the server once per install. Both early returns leave the
		// preference unset, so if the server says the device was not yet synced, the request is
		// repeated on the next run. Any failure, including a missing style object, throws and
		// aborts the whole sync.
		try
		{
			// only do this once
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			// Once set, this preference makes every later sync skip the download entirely.
			if (sharedPreferences.getBoolean("did_sync_device_settings", false))
			{
				return;
			}

			String urlString = WebHelper.deviceSettingsUrl + "?deviceid=" + deviceID;

			String webUrl = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, urlString);

			String serviceString = WebHelper.readSetlistHelperService(webUrl, token);
			JSONObject jsonObject = new JSONObject(serviceString);

			// check for didSyncDeviceSettings, if false, return early
			Boolean didSyncDevice = jsonObject.getBoolean("didSyncDeviceSettings");
			if(!didSyncDevice)
			{
				return;
			}

			//set the objects
			PrintSettingsLyricHelper printSettingsLyricHelper = new PrintSettingsLyricHelper();

			JSONObject commentobj = jsonObject.getJSONObject("comment");
			printSettingsLyricHelper.comments.IsBold = commentobj.getBoolean("IsBold");
			printSettingsLyricHelper.comments.fontColor =  commentobj.getString("FontColor");
			printSettingsLyricHelper.comments.IsUnderlined = commentobj.getBoolean("IsUnderlined");
			printSettingsLyricHelper.comments.FontName = commentobj.getString("FontName");
			printSettingsLyricHelper.comments.FontSize = commentobj.getString("FontSize");
			printSettingsLyricHelper.comments.fontBackgroundColor = commentobj.getString("FontBackgroundColor");
			printSettingsLyricHelper.comments.IsItalic = commentobj.getBoolean("IsItalic");

			JSONObject lyrictextobj = jsonObject.getJSONObject("lyrictext");
			printSettingsLyricHelper.lyrictext.IsBold = lyrictextobj.getBoolean("IsBold");
			printSettingsLyricHelper.lyrictext.fontColor =  lyrictextobj.getString("FontColor");
			printSettingsLyricHelper.lyrictext.IsUnderlined = lyrictextobj.getBoolean("IsUnderlined");
			printSettingsLyricHelper.lyrictext.FontName = lyrictextobj.getString("FontName");
			printSettingsLyricHelper.lyrictext.FontSize = lyrictextobj.getString("FontSize");
			printSettingsLyricHelper.lyrictext.fontBackgroundColor = lyrictextobj.getString("FontBackgroundColor");
			printSettingsLyricHelper.lyrictext.IsItalic = lyrictextobj.getBoolean("IsItalic");

			JSONObject songpartobj = jsonObject.getJSONObject("songpart");
			printSettingsLyricHelper.songpart.IsBold = songpartobj.getBoolean("IsBold");
			printSettingsLyricHelper.songpart.fontColor =  songpartobj.getString("FontColor");
			printSettingsLyricHelper.songpart.IsUnderlined = songpartobj.getBoolean("IsUnderlined");
			printSettingsLyricHelper.songpart.FontName = songpartobj.getString("FontName");
			printSettingsLyricHelper.songpart.FontSize = songpartobj.getString("FontSize");
			printSettingsLyricHelper.songpart.fontBackgroundColor = songpartobj.getString("FontBackgroundColor");
			printSettingsLyricHelper.songpart.IsItalic = songpartobj.getBoolean("IsItalic");

			JSONObject songchordsobj = jsonObject.getJSONObject("songchords");
			printSettingsLyricHelper.songchords.IsBold = songchordsobj.getBoolean("IsBold");
			printSettingsLyricHelper.songchords.fontColor =  songchordsobj.getString("FontColor");
			printSettingsLyricHelper.songchords.IsUnderlined = songchordsobj.getBoolean("IsUnderlined");
			printSettingsLyricHelper.songchords.FontName = songchordsobj.getString("FontName");
			printSettingsLyricHelper.songchords.FontSize = songchordsobj.getString("FontSize");
			printSettingsLyricHelper.songchords.fontBackgroundColor = songchordsobj.getString("FontBackgroundColor");
			printSettingsLyricHelper.songchords.IsItalic = songchordsobj.getBoolean("IsItalic");

			JSONObject songtitleobj = jsonObject.getJSONObject("songtitle");
			printSettingsLyricHelper.songtitle.IsBold = songtitleobj.getBoolean("IsBold");
			printSettingsLyricHelper.songtitle.fontColor =  songtitleobj.getString("FontColor");
			printSettingsLyricHelper.songtitle.IsUnderlined = songtitleobj.getBoolean("IsUnderlined");
			printSettingsLyricHelper.songtitle.FontName = songtitleobj.getString("FontName");
			printSettingsLyricHelper.songtitle.FontSize = songtitleobj.getString("FontSize");
			printSettingsLyricHelper.songtitle.fontBackgroundColor = songtitleobj.getString("FontBackgroundColor");
			printSettingsLyricHelper.songtitle.IsItalic = songtitleobj.getBoolean("IsItalic");

			//set the values in preferences
			LyricFragment.setPrintSettings(printSettingsLyricHelper, getApplicationContext());

			//Set this so it won't do it every time
			SharedPreferences.Editor preferencesEdit = sharedPreferences.edit();
			// Set only after the settings are saved, so a failure midway leaves the download to be
			// retried next time.
			preferencesEdit.putBoolean("did_sync_device_settings", true);
			preferencesEdit.commit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new Exception("Problem syncing all songs");
		}
	}

	/**
	 * Downloads every cloud genre, adds any missing one locally, then posts every local genre
	 * without a cloud id. Unlike the artist, song, setlist and tag stages, there is no exclusion
	 * check here, and postGenre results are ignored.
	 */
	private void processAllGenres(String token) throws Exception
	{
		// Get all the cloud genres and post the local genres that are not in the cloud
		try
		{
			// get a list of all the genres on the cloud
			String urlString = WebHelper.genreUrl;

			String webUrl = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, urlString);

			String serviceString = WebHelper.readSetlistHelperService(webUrl, token);
			JSONArray jsonArray = new JSONArray(serviceString);

			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// processGenreFromJSON only inserts unknown cloud ids and never renames existing
				// local genres.
				processGenreFromJSON(jsonObject);
			}

			Cursor cursor = GenreDBAdapter.getAllGenresNotInTheCloud(getContentResolver());
			if(cursor != null)
			{
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					Genre genreItem = GenreDBAdapter.getGenreItemFromCursor(cursor);
					postGenre(mUsername, mToken, genreItem);
					cursor.moveToNext();
				}
				cursor.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new Exception("Problem syncing all Artists");
		}
	}

	/**
	 * Same shape as the genre stage but local artists excluded from sync are not posted; failed
	 * posts are ignored, so those artists remain without a cloud id.
	 */
	private void processAllArtists(String token) throws Exception
	{
		// Get all the cloud artists and post the local artists that are not in the cloud
		try
		{
			// get a list of all the arists on the cloud
			String urlString = WebHelper.artistUrl;

			String webUrl = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, urlString);

			String serviceString = WebHelper.readSetlistHelperService(webUrl, token);
			JSONArray jsonArray = new JSONArray(serviceString);

			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				processArtistFromJSON(jsonObject);
			}

			Cursor cursor = ArtistDBAdapter.getAllArtistsNotInTheCloud(getContentResolver());
			if(cursor != null)
			{
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					Artist artistItem = ArtistDBAdapter.getArtistItemFromCursor(cursor);
					if(!ArtistDBAdapter.isExcludedFromSync(cursor))
					{
						postArtist(mUsername, mToken, artistItem);
					}

					cursor.moveToNext();
				}
				cursor.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new Exception("Problem syncing all Artists");
		}
	}

	/**
	 * Reads the cloud song count, fetches the songs in pages, reconciles each with the local copy,
	 * reports unchanged songs, then posts local songs without a cloud id. Any failure, including a
	 * count that is not a number, aborts the sync.
	 */
	private void processAllSongs(String token) throws Exception
	{
		// Get all the cloud songs, download the local songs and do a comparison between them

		// get a list of all the songs on the cloud
		try
		{
			// The count endpoint returns a bare number as text, which Integer.valueOf parses
			// below.
			String countUrlString = WebHelper.songsCountUrl;
			String webUrl = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, countUrlString);

			String strNoOfSongs = WebHelper.readSetlistHelperService(webUrl, token);

			mSyncObserver.setValue(getString(R.string.start_songs));

			// Throws NumberFormatException if the reply is not a plain integer.
			int intNoOfSongs = Integer.valueOf(strNoOfSongs);
			// Page size sent as the records parameter; e.g. 120 songs give requests at start=0, 50
			// and 100, the last returning 20.
			int maxPageSize = 50;

			String urlString = WebHelper.songsUrl;
			webUrl = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, urlString);

			List<String> unChangedSongNames = new ArrayList<>();
			// To get all the songs, break it up into pages, then cycle through those
			for (int i = 0; intNoOfSongs > i; i = i + maxPageSize)
			{
				// start is the offset of the first record in the page; the loop stops once the
				// offset reaches the count.
				String pagedSongUrl = String.format("%s?start=%d&records=%d", webUrl, i, maxPageSize);
				String serviceString = WebHelper.readSetlistHelperService(pagedSongUrl, token);
				JSONArray jsonArray = new JSONArray(serviceString);

				for (int j = 0; j < jsonArray.length(); j++)
				{
					JSONObject jsonObject = jsonArray.getJSONObject(j);
					// False means the cloud and local edits are within one second, so nothing
					// changed.
					if(!processSongFromJSON(jsonObject))
					{
						String songName = jsonObject.optString("Name", "");
						String deletedVal = jsonObject.optString("Deleted", "false");
						long songType = jsonObject.optLong("SongType", 0);
						// Only exact lowercase "false" counts; optString turns a JSON boolean into
						// "false", but a string such as "False" is left out. Only type 0 songs are
						// listed.
						if(deletedVal.equals("false") && songType == 0)
						{
							unChangedSongNames.add(songName);
						}
					}
				}
			}
			// Posted before any uploads, so users see unchanged items before the new-song list.
			setNoChangesString(unChangedSongNames,R.string.songs_no_changes);

			// Only rows still lacking a cloud id are returned here, which includes rows just
			// downloaded or updated above only if the query matches them.
			Cursor cursor = SongDBAdapter.getAllSongsNotInTheCloud(getContentResolver());
			if(cursor != null)
			{
				// This moves the cursor to its end, hence the rewind right after.
				postSongsNotInCloudMessage(cursor);
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					Song songItem = SongDBAdapter.getSongItemFromCursor(cursor);
					if(!SongDBAdapter.isExcludedFromSync(cursor))
					{
						postSong(mUsername, mToken, songItem);
					}
					cursor.moveToNext();
				}
				cursor.close();
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new Exception("Problem syncing all songs");
		}
	}

	/**
	 * Reconciles one cloud song with local data. Inserts it when no local row has its cloud id,
	 * uploads the local copy when the cloud edit is older, or overwrites the local row when the
	 * cloud edit is newer; returns true in those cases and false when the two edits fall within
	 * the same second. Any error throws and aborts the song stage.
	 */
	private Boolean processSongFromJSON(JSONObject songJson) throws Exception
	{
		try
		{
			ContentValues contentValues = new ContentValues();
			String songName = songJson.optString("Name", "");
			contentValues.put("name", songName);
			// Required numeric fields use getLong and throw if missing: SongType, SongId, Tempo,
			// NoteValue, BeatValue, SongLength and Transpose.
			contentValues.put("song_type", songJson.getLong("SongType"));

			long cloudId = songJson.getLong("SongId");
			contentValues.put("cloud_id", songJson.getLong("SongId"));

			// Genre and artist are resolved to local row ids, inserting them if new, so the song
			// row points at local ids.
			if(songJson.has("Genre"))
			{
				// A Genre key holding null gives a null object here, which processGenreFromJSON
				// maps to -1.
				long localGenreId = processGenreFromJSON(songJson.optJSONObject("Genre"));
				contentValues.put("genre_id", localGenreId);
			}

			if(songJson.has("Artist"))
			{
				// Artist problems are only logged, so the song is still saved, without an
				// artist_id.
				try
				{
					long localArtistId = processArtistFromJSON(songJson.getJSONObject("Artist"));
					contentValues.put("artist_id", localArtistId);
				}
				catch(Exception e)
				{
					Log.e("Problem", "Could not get artist");
				}
			}

			String lyrics = songJson.optString("Lyrics", "");
			contentValues.put("tempo", songJson.getLong("Tempo"));
			contentValues.put("time_signature_bottom", songJson.getLong("NoteValue"));
			contentValues.put("time_signature_top", songJson.getLong("BeatValue"));
			contentValues.put("song_length", songJson.getLong("SongLength"));
			contentValues.put("notes", songJson.optString("Notes", ""));

			String blobString = songJson.optString("Blob", "");
			contentValues.put("blob", blobString);

			// The blob is parsed as comma-separated key/value pairs; with no pairs the scale
			// columns are not set and an update leaves them as they were.
			Map<String, String> blobValues = GeneralUtil.parseCSVString(blobString);
			// only set the scale values if the blob has any values
			if(blobValues.size() > 0)
			{
				// Missing keys default to "0", e.g. a blob holding only "scale" stores
				// lyrics_scale 0 and that scale as webview_scale.
				String scale = SongDBAdapter.getMapValueOrDefault(blobValues, "newscale", "0");
				String webViewScale = SongDBAdapter.getMapValueOrDefault(blobValues, "scale", "0");

				contentValues.put("lyrics_scale", scale);
				contentValues.put("webview_scale", webViewScale);
			}


			contentValues.put("lyrics", lyrics);

			contentValues.put("created_by_username", songJson.optString("CreatedByUserName", ""));
			String deletedValue = songJson.optString("Deleted", "");
			boolean songDeleted = false;
			if(deletedValue.equalsIgnoreCase("true"))
			{
				songDeleted = true;
			}
			// The column stores 1 or 0; only a case-insensitive "true" counts as deleted.
			contentValues.put("deleted", songDeleted ? 1 : 0);
			// The column name "depricated" must match the table spelling exactly.
			contentValues.put("depricated", songJson.optString("Deprecated", "").equalsIgnoreCase("true") ? 1 : 0);
			contentValues.put("song_key", songJson.optString("Key", ""));

			String stringLastEdit = songJson.optString("LastEdit", "");
			Date dLastEdit;
			// A song without LastEdit is stamped with the current time, so unless its local edit
			// is later it is treated as newer and overwrites the local row.
			if(!stringLastEdit.isEmpty())
			{
				dLastEdit = DateConverter.fromJSONString(stringLastEdit);
			}
			else
			{
				dLastEdit = DateConverter.getCurrentUTCDate();
			}

			contentValues.put("last_edit", dLastEdit.getTime());
			contentValues.put("transpose", songJson.getLong("Transpose"));
			contentValues.put("other",songJson.optString("Other", ""));
			contentValues.put("youtube_url", songJson.optString("YouTubeUrl", ""));
			contentValues.put("document_location", songJson.optString("DocumentLocation", ""));
			contentValues.put("audio_location", songJson.optString("SongLocation", ""));

			// Update the song locally or
			// take the song on the cloud and update the cloud
			Song song = SongDBAdapter.getSongFromCloudID(getContentResolver(), cloudId);
			// New to this device: the whole cloud row is inserted and counted as changed.
			if(song == null)
			{
				// The insert URI's last segment is the new local row id; it is stored in cloudId
				// but not used afterwards.
				cloudId = Long.valueOf(getContentResolver().insert(SongProvider.CONTENT_URI, contentValues).getLastPathSegment());
				if(!songDeleted)
				{
					mSyncObserver.setValue(String.format(getString(R.string.song_does_not_exist), songName));
				}
				return true;
			}

			long songId = song.getID();

			//Check for both new songs and changed songs, if there aren't any, do nothing
			//If the last edit on the cloud was later than the local last edit, then update the local last edit
			Date lastEdit = song.getLastEdit();
			// Differences are truncated to whole seconds toward zero, so 999 ms either way counts
			// as no change. E.g. cloud 10:00:05.400 against local 10:00:04.900 is 500 ms, which
			// gives 0 s and a false result.
			long diffInMs = dLastEdit.getTime() - lastEdit.getTime();
			long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);

			// Direction is decided by full millisecond comparison only after the difference passes
			// one second; e.g. cloud 10:00:06 against local 10:00:04 gives 2 s and the cloud-newer
			// branch.
			if(diffInSec != 0)
			{
				// Find out which is older and update it accordingly
				if (dLastEdit.compareTo(lastEdit) < 0)
				{
					//cloud older, update cloud to the same lastedit as local; keep the cloud lyrics if the local song has none
					if(!lyrics.equals("") && song.getLyrics().equals(""))
					{
						// Only the in-memory song is changed, so cloud lyrics fill an empty local
						// lyrics field in the upload but are not written to the local database
						// here.
						song.setLyrics(lyrics);
					}

					mSyncObserver.setValue(String.format(getString(R.string.updating_cloud_song), song.getName(), mFormatter.format(dLastEdit), mFormatter.format(lastEdit)));
					// The upload carries the local LastEdit, so the next sync should find both
					// sides equal.
					updateCloudSong(mUsername, mToken, song);
					return true;
				}
				else
				{
					//cloud newer, update local
					getContentResolver().update(SongProvider.CONTENT_URI, contentValues, "_id = ?",
							new String[]{song.getID().toString()});
					// The update replaces every column set above, including deleted and last_edit,
					// keyed on the local row id.
					mSyncObserver.setValue(String.format(getString(R.string.updating_local_song), song.getName(), mFormatter.format(dLastEdit), mFormatter.format(lastEdit)));
					return true;
				}
			}
			// Same-second edits on both sides: the caller adds the name to the unchanged list when
			// it is a live type 0 song.
			return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new Exception("Problem processing artist");
		}
	}

	/**
	 * Reconciles tags like songs, but also syncs each tag's song links: new or newer cloud tags
	 * replace the local links from the "songs" array, and older cloud tags get the local tag and
	 * its links uploaded. Local tags without a cloud id are then posted with their links.
	 * Exceptions propagate and abort the sync.
	 */
	private void processAllTags(String token) throws Exception
	{
		// Get all the cloud tags.
		try
		{
			// get a list of all the tags on the cloud
			String urlString = WebHelper.tagUrl;

			String webUrl = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, urlString);

			String serviceString = WebHelper.readSetlistHelperService(webUrl, token);
			JSONArray jsonArray = new JSONArray(serviceString);
			List<String> unChangedTagNames = new ArrayList<>();
			for (int i = 0; i < jsonArray.length(); i++)
			{
				String dLastEditString;
				String tagName;
				Tag localTag;

				JSONObject jsonObject = jsonArray.getJSONObject(i);

				// Empty values here would make the insert or update below write nothing useful; a
				// missing TagId also throws at the getLong just after.
				ContentValues contentValues = populateTagFromJson(jsonObject);
				tagName = jsonObject.optString("Name", "");
				long cloudId = jsonObject.getLong("TagId");

				// get the cloud last edit
				Date dLastEdit;
				String stringLastEdit = jsonObject.optString("LastEdit", "");

				// Missing LastEdit becomes now, making the cloud tag look newer than any earlier
				// local edit.
				if(!stringLastEdit.isEmpty())
				{
					dLastEdit = DateConverter.fromJSONString(stringLastEdit);
				}
				else
				{
					dLastEdit = DateConverter.getCurrentUTCDate();
				}
				// Date.toString drops milliseconds and uses the default time zone, so the equality
				// test below treats edits within the same second as equal.
				dLastEditString = dLastEdit.toString();

				// Tag on the cloud
				localTag = TagDBAdapter.getTagByCloudID(getContentResolver(), cloudId);
				// Tag exists only in the cloud.
				if(localTag == null)
				{
					boolean tagDeleted = jsonObject.optString("Deleted", "false").equalsIgnoreCase("true");
					if(!tagDeleted)
					{
						mSyncObserver.setValue(String.format(getString(R.string.tag_does_not_exist), tagName));
					}

					//Insert tag locally
					cloudId = Long.valueOf(getContentResolver().insert(TagProvider.CONTENT_URI, contentValues).getLastPathSegment());

					// insert all the tag songs
					processTagSongs(cloudId, jsonObject);
				}
				else
				{
					// The local id is read but every call below uses localTag.getID() directly.
					long localTagId = localTag.getID();
					// Compared in toString form so equality has second resolution, matching the
					// song check in spirit; the direction is then decided on the Date values.
					String localTagLastEdit = localTag.getLastEdit().toString();

					//Check for both new tags and changed tags, if there arent any, do nothing
					if(dLastEditString.compareTo(localTagLastEdit) == 0)
					{
						// Deleted local tags are left out of the unchanged report.
						if(localTag.getDeleted() == 0)
						{
							unChangedTagNames.add(tagName);
						}
					}
					else
					{
						Date lastEdit = localTag.getLastEdit();
						// compareTo works on milliseconds, so after an inequality in the string
						// form the order is exact.
						if (dLastEdit.compareTo(lastEdit) < 0)
						{
							//cloud older, update cloud to the same lastedit as local
							mSyncObserver.setValue(String.format(getString(R.string.updating_cloud_tag), localTag.getName(), mFormatter.format(dLastEdit), mFormatter.format(lastEdit)));
							// The returned status is ignored; the links are pushed even if the tag
							// update was not accepted.
							updateCloudTag(mUsername, mToken, localTag);
							// Uploads the local tag's current song links so the cloud list matches
							// this device.
							postTagSongs(localTag);
						}
						else
						{
							//cloud newer, update local
							getContentResolver().update(TagProvider.CONTENT_URI, contentValues, "_id = ?",
									new String[]{Long.valueOf(localTag.getID()).toString()});
							// Replaces all local links for this tag with the cloud list, but only
							// when the JSON has a "songs" key.
							processTagSongs(localTag.getID(), jsonObject);
							mSyncObserver.setValue(String.format(getString(R.string.updating_local_tag), localTag.getName(), mFormatter.format(dLastEdit), mFormatter.format(lastEdit)));
						}
					}
				}
			}
			// One summary for all unchanged tags, posted before local-only tags are uploaded.
			setNoChangesString(unChangedTagNames, R.string.tags_no_changes);

			// check for tags that are in local that are not in cloud
			Cursor cursor = TagDBAdapter.getAllTagsNotInTheCloud(getContentResolver());
			if(cursor != null)
			{
				// Leaves the cursor at its end; the loop below rewinds it.
				postTagsNotInCloudMessage(cursor);
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					Tag tagItem = TagDBAdapter.getTagItemFromCursor(cursor);

					if(!TagDBAdapter.isExcludedFromSync(cursor))
					{
						// A failed post leaves the tag without a cloud id; the re-read below then
						// returns it unchanged.
						postTag(tagItem);
						// Re-read so the tag carries the cloud id that postTag just stored;
						// without it postTagSongs would send the old id.
						tagItem = TagDBAdapter.getTagByID(getContentResolver(), tagItem.getID());
						postTagSongs(tagItem);
					}

					cursor.moveToNext();
				}
				cursor.close();
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	/**
	 * Inserts one tag-song link per cloud song id that matches a local song; ids with no local
	 * song are skipped. An exception stops the loop and keeps links already inserted. The returned
	 * value is not updated by the loop.
	 */
	private long processTagSongsFromJSON(JSONArray songCloudIDs, long tagLocalId)
	{
		long songCloudId = -1;

		if(songCloudIDs == null)
		{
			return songCloudId;
		}

		try
		{
			// Null input returns before this loop, so no links are written for it.
			for(int i = 0; i < songCloudIDs.length(); i++)
			{
				long currCloudId = songCloudIDs.getLong(i);

				// Links need local ids, so each cloud id is resolved to the local song; the songs
				// stage must have run first for new cloud songs to be found.
				Song song = SongDBAdapter.getSongFromCloudID(getContentResolver(), currCloudId);
				if(song != null)
				{
					ContentValues contentValues = new ContentValues();

					contentValues.put("tag_id", tagLocalId);
					contentValues.put("song_id", song.getID());

					getContentResolver().insert(TagSongsProvider.CONTENT_URI, contentValues);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return songCloudId;
	}

	/**
	 * Replaces the local song links of one tag from the JSON "songs" value. When the key is absent
	 * the existing links are kept. Failures throw, aborting the tag stage.
	 */
	private void processTagSongs(Long tagLocalId, JSONObject jsonObject) throws Exception
	{
		try
		{
			// takes the songs from the tag and inserts them into the tagSongTable
			if(jsonObject.has("songs"))
			{
				// delete the previous tag songs
				Uri uri = Uri.parse(TagSongsProvider.CONTENT_URI + "/");
				// Deletion is keyed on the local tag id, so only this tag's links are cleared.
				String selectionClause = "tag_id=?";
				String[] selectionArgs = new String[]{tagLocalId.toString()};
				// Old links are removed first so the insert pass does not duplicate links already
				// present.
				getContentResolver().delete(uri, selectionClause, selectionArgs);

				// getString followed by a reparse accepts "songs" either as a real array or as a
				// string holding an array; either way it must be an array of numbers.
				JSONArray songs = new JSONArray(jsonObject.getString("songs"));
				processTagSongsFromJSON(songs, tagLocalId);
			}
		}
		catch(Exception e)
		{
			throw new Exception("Exception processing setlist songs.");
		}
	}

	/**
	 * Reconciles setlists the same way as tags, with ordered song lists: new or newer cloud
	 * setlists replace local setlist songs, older ones push the local setlist and its songs, and
	 * local setlists without a cloud id are then posted. Exceptions propagate and abort the sync.
	 */
	private void processAllSetlists(String token) throws Exception
	{
		// Get all the cloud setlists, download the local setlists and do a comparison between them
		try
		{
			// get a list of all the setlist on the cloud
			mSyncObserver.setValue(getString(R.string.start_setlists));

			String urlString = WebHelper.setlistUrl;
			String webUrl = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, urlString);

			String serviceString = WebHelper.readSetlistHelperService(webUrl, token);
			JSONArray jsonArray = new JSONArray(serviceString);

			List<String> unChangedSetlistNames = new ArrayList<>();
			for (int i = 0; i < jsonArray.length(); i++)
			{
				String deleted;
				String dLastEditString;
				String setlistName;
				Date dLastEdit;
				long localSetlistId;
				String stringLastEdit;

				JSONObject jsonObject = jsonArray.getJSONObject(i);

				// Built before the lookup so the same values serve both the insert and the update
				// branches.
				ContentValues contentValues = populateSetlistFromJson(jsonObject);
				setlistName = jsonObject.optString("Name", "");
				long cloudId = jsonObject.getLong("SetListId");

				stringLastEdit = jsonObject.optString("LastEdit", "");

				if(!stringLastEdit.isEmpty())
				{
					dLastEdit = DateConverter.fromJSONString(stringLastEdit);
				}
				else
				{
					dLastEdit = DateConverter.getCurrentUTCDate();
				}
				// Date.toString has second resolution, so edits in the same second compare as
				// unchanged.
				dLastEditString = dLastEdit.toString();

				// Matching is by cloud id only; a local setlist never uploaded is handled by the
				// post loop after this one.
				SetlistItem localSetlist = SetlistDBAdapter.getSetlistFromCloudID(getContentResolver(), cloudId);
				if(localSetlist == null)
				{
					// Deleted cloud setlists are still inserted locally, only without the "does
					// not exist" message, so the deleted flag carries over.
					boolean setlistDeleted = jsonObject.optString("Deleted", "false").equalsIgnoreCase("true");
					if(!setlistDeleted)
					{
						mSyncObserver.setValue(String.format(getString(R.string.setlist_does_not_exist), setlistName));
					}
					//Insert setlist locally
					cloudId = Long.valueOf(getContentResolver().insert(SetlistProvider.CONTENT_URI, contentValues).getLastPathSegment());
					// insert all the setlist songs
					processSetlistSongs(cloudId, jsonObject);
				}
				else
				{
					// Assigned for the unchanged case; the branches below read
					// localSetlist.getID() again.
					localSetlistId = localSetlist.getID();
					// toString form of the local last edit, the same resolution as the cloud
					// string above.
					String localLastEdit = localSetlist.getLastEdit().toString();

					//Check for both new setlists and changed setlists, if there arent any, do nothing
					if(dLastEditString.compareTo(localLastEdit) == 0)
					{
						// getDeleted is turned into text, so only a value whose text is exactly
						// "0" counts as not deleted.
						deleted = localSetlist.getDeleted().toString();
						if(deleted.equals("0"))
						{
							unChangedSetlistNames.add(setlistName);
						}
					}
					else
					{
						Date lastEdit = localSetlist.getLastEdit();
						// Equal strings were handled above; here the millisecond comparison picks
						// which side wins.
						if (dLastEdit.compareTo(lastEdit) < 0)
						{
							//cloud older, update cloud to the same lastedit as local
							mSyncObserver.setValue(String.format(getString(R.string.updating_cloud_setlist), localSetlist.getName(), mFormatter.format(dLastEdit), mFormatter.format(lastEdit)));
							// The returned status is ignored; the setlist songs are pushed next
							// either way.
							updateCloudSetlist(mUsername, mToken, localSetlist);
							postSetlistSongs(localSetlist);
						}
						else
						{
							//cloud newer, update local
							getContentResolver().update(SetlistProvider.CONTENT_URI, contentValues, "_id = ?",
									new String[]{Long.valueOf(localSetlist.getID()).toString()});
							// Rebuilds local setlist songs from the cloud order, but only when the
							// JSON has a "songs" key.
							processSetlistSongs(localSetlist.getID(), jsonObject);
							mSyncObserver.setValue(String.format(getString(R.string.updating_local_setlist), localSetlist.getName(), mFormatter.format(dLastEdit), mFormatter.format(lastEdit)));
						}
					}
				}
			}
			setNoChangesString(unChangedSetlistNames,R.string.setlists_no_changes);

			// check for setlists that are in local that are not in cloud
			Cursor cursor = SetlistDBAdapter.getAllSetlistsNotInTheCloud(getContentResolver());
			if(cursor != null)
			{
				// Rewound below because this summary leaves the cursor past the last row.
				postSetlistsNotInCloudMessage(cursor);
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					SetlistItem setlistItem = SetlistDBAdapter.getSetlistItemFromCursor(cursor);

					if(!SetlistDBAdapter.isExcludedFromSync(cursor))
					{
						// A bad reply here throws out of postSetlist and aborts the rest of the
						// sync.
						postSetlist(mUsername, mToken, setlistItem);
						// Re-read so the setlist carries its new cloud id before its songs are
						// posted.
						setlistItem = SetlistDBAdapter.getSetlistFromId(getContentResolver(), setlistItem.getID());
						postSetlistSongs(setlistItem);
					}
					cursor.moveToNext();
				}
				cursor.close();
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	/**
	 * Inserts setlist songs in array order. Every inserted row gets the next sequencenumber, but
	 * displaysequencenumber advances only after a type 0 song, so other types share the number of
	 * the next song. E.g. types [0,1,0] give sequence 1,2,3 and display 1,2,2.
	 */
	private long processSetlistSongsFromJSON(JSONArray songCloudIDs, long setlistLocalId)
	{
		long songCloudId = -1;

		if(songCloudIDs == null)
		{
			return songCloudId;
		}

		try
		{
			// Both counters start at 1 for each setlist because the old rows were deleted
			// beforehand.
			int sequencenumber = 1;
			// Counts only type 0 entries; see the example above.
			int displaysequencenumber = 1;
			for(int i = 0; i < songCloudIDs.length(); i++)
			{
				long currCloudId = songCloudIDs.getLong(i);

				Song song = SongDBAdapter.getSongFromCloudID(getContentResolver(), currCloudId);
				if(song != null)
				{
					// get the song type and don't increment the display sequence number if the song type is not a song
					long songType = song.getSongType();

					ContentValues contentValues = new ContentValues();
					// Post-increment: the row stores the current value and the counter moves on.
					contentValues.put("sequencenumber", sequencenumber++);
					contentValues.put("setlistid", setlistLocalId);
					contentValues.put("songid", song.getID());
					contentValues.put("displaysequencenumber", displaysequencenumber);

					getContentResolver().insert(SetlistSongProvider.CONTENT_URI, contentValues);

					// Incremented after the insert, so the next song gets the following number.
					if(songType == 0)
					{
						displaysequencenumber++;
					}
				}
			}

		}
		catch(Exception e)
		{

			e.printStackTrace();
		}

		return songCloudId;
	}

	/**
	 * Replaces the local songs of one setlist from the JSON "songs" array; without that key the
	 * existing songs stay. Failures throw and abort the setlist stage.
	 */
	private void processSetlistSongs(Long localSetlistId, JSONObject jsonObject) throws Exception
	{

		try
		{
			// takes the songs from the setlist and inserts them into the setlistsongtable
			if(jsonObject.has("songs"))
			{
				// delete the previous setlist songs
				Uri uri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/");
				// Only rows of this local setlist are deleted before the new list is inserted.
				String selectionClause = "setlistid=?";
				String[] selectionArgs = new String[]{localSetlistId.toString()};
				getContentResolver().delete(uri, selectionClause, selectionArgs);


				// Same string-then-parse approach as the tag links, accepting an array or a string
				// that contains one.
				JSONArray songs = new JSONArray(jsonObject.getString("songs"));
				processSetlistSongsFromJSON(songs, localSetlistId);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new Exception("Exception processing setlist songs.");
		}
	}

	/**
	 * Returns the local artist row id for a cloud artist, inserting a row with its name and cloud
	 * id if none exists. Returns -1 for null input or a failure such as a missing ArtistId.
	 */
	private long processArtistFromJSON(JSONObject jsonObject)
	{
		if(jsonObject == null)
		{
			return -1;
		}
		try
		{
			Artist artist;
			// The variable starts as the cloud id and is then reused for the local id returned
			// below.
			long cloudId = jsonObject.getLong("ArtistId");
			String artistName = jsonObject.optString("Name", "");

			artist = ArtistDBAdapter.getArtistByCloudID(getContentResolver(), cloudId);
			if (artist == null)
			{
				// The new row keeps the cloud id, so the next lookup by cloud id finds it.
				cloudId = ArtistDBAdapter.insertArtist(getContentResolver(), artistName, cloudId);
			}
			else
			{
				// An existing artist keeps its local name even if the cloud name changed.
				cloudId = artist.getID();
			}

			return cloudId;

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Same as the artist lookup but for genres: local row id for a cloud genre, inserting it when
	 * missing, -1 on null input or failure.
	 */
	private long processGenreFromJSON(JSONObject jsonObject)
	{
		if(jsonObject == null)
		{
			return -1;
		}
		try
		{
			Genre genre;
			long cloudId = jsonObject.getLong("GenreId");
			String genreName = jsonObject.optString("Name", "");

			genre = GenreDBAdapter.getGenreByCloudID(getContentResolver(), cloudId);
			if (genre == null)
			{
				cloudId = GenreDBAdapter.insertGenre(getContentResolver(), genreName, cloudId);
			}
			else
			{
				cloudId = genre.getID();
			}

			return cloudId;

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Reports a purchase to the server with a form-encoded POST of the order and product ids. True
	 * only on 201 with a readable body; callers ignore the result.
	 */
	private boolean postPurchase(String orderId, String productId) throws IOException, JSONException
	{
		String urlString = "api/v2.0/Purchase";

		String webUrl = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, urlString);
		try
		{
			HttpURLConnection conn = getHttpURLConnectionWithAuthHeader(webUrl,"POST");

			HashMap<String, String> postDataParams = new HashMap<String, String>(2);
			postDataParams.put("OrderId", orderId);
			postDataParams.put("ProductId", productId);

			setEndpointValues(conn, postDataParams);

			int statusCode = conn.getResponseCode();

			// The body is read only to confirm the reply is complete; its content is discarded.
			if(statusCode == HttpURLConnection.HTTP_CREATED)
			{
				try
				{
					//Read what was returned
					BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
					IOUtils.toString(bis, "UTF-8");
					return true;
				}
				catch(Exception ex)
				{
					return false;
				}
			}

			else
			{
				return false;
			}

		}
		catch (ClientProtocolException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
	}

	/**
	 * Syncs purchase state both ways: the server's flags value sets the local state, then the
	 * first local purchase row is reported back. Never throws despite its signature; a failed read
	 * skips the report and a failed report is only printed.
	 */
	private void postPurchaseDetails(String userName, String password) throws Exception
	{
		// Defaults used when no local purchase row can be read, for example when the table is
		// empty and the cursor reads fail.
		String productId = "free";
		String orderId = "free";
		try
		{
			String decryptedUrl = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, "api/v2.0/Purchase");
			String serviceString = WebHelper.readSetlistHelperService(decryptedUrl, mToken);

			JSONObject jsonObject = new JSONObject(serviceString);
			// getLong throws when flags is missing, which skips both the state update and the
			// report.
			long value = jsonObject.getLong("flags");

			// Only 1, 2 and 3 change local state; any other flags value leaves it as it is.
			if(value == 1)
			{
				PurchaseProvider.updatePurchasedState(getContentResolver(), Consts.PurchaseState.PURCHASED, "setlist");

			}
			else if(value == 2)
			{
				PurchaseProvider.updatePurchasedState(getContentResolver(), Consts.PurchaseState.OVERRIDE_PURCHASE, "override_full_subscription");
			}
			else if(value == 3)
			{
				PurchaseProvider.updatePurchasedState(getContentResolver(), Consts.PurchaseState.CANCELED, "none");
			}

			// Reads the purchase rows, possibly just updated above, to report whichever comes
			// first.
			Uri purchaseUri = Uri.parse(PurchaseProvider.CONTENT_URI + "/");
			Cursor cursor = getContentResolver().query(purchaseUri, PurchaseProvider.PURCHASED_COLUMNS, null, null, null);
			if (cursor != null)
			{
				try
				{
					cursor.moveToFirst();

					// The "_id" column is sent as the order id.
					int productIdIndex = cursor.getColumnIndexOrThrow("productId");
					int orderIdIndex = cursor.getColumnIndexOrThrow("_id");

					// On an empty cursor these reads throw, the catch ignores it, and the "free"
					// defaults are reported.
					productId = cursor.getString(productIdIndex);
					orderId = cursor.getString(orderIdIndex);
				}
				catch (Exception ignored)
				{
				}
				finally
				{
					cursor.close();
				}
			}
		}
		catch(Exception e)
		{
			// A failed read or parse skips the report entirely.
			e.printStackTrace();
			return;
		}

		try
		{
			// Runs only after a successful read; its boolean result is ignored.
			postPurchase(orderId, productId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Entry point for callers: exports songs to the documents folder first, then starts this
	 * service with the stored credentials and a Messenger wrapping the caller's handler, which
	 * receives the result code and message.
	 */
	public static void syncSetlist(Context context, boolean shouldCleanDBAfterSync, Handler notificationHandler)
	{
		try
		{
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			String token = sharedPreferences.getString("access_token", "");
			Long expirationDate = sharedPreferences.getLong("expriationDate", 0L);
			String username = sharedPreferences.getString("username", "");
			// Defaults to a SetlistHelper folder under the app's directory when no documents
			// folder was chosen.
			String documentsDirectory = sharedPreferences.getString("documents_directory", MyApplication.getSetlistHelperDirectory(context) + "/SetlistHelper/");
			Boolean useHttps = sharedPreferences.getBoolean("use_https", true);

			// The export runs on the caller's thread before the service starts, so a failing
			// export means the sync is not started.
			ImportExportService.exportSongs(context, documentsDirectory);

			// The extra keys must match those read in onHandleIntent; the expiry extra is not read
			// there, since the expiry is checked from preferences.
			Intent intent = new Intent(context.getApplicationContext(), SyncService.class);
			intent.putExtra("MESSENGER", new Messenger(notificationHandler));
			intent.putExtra("token", token);
			intent.putExtra("username", username);
			intent.putExtra("expriationDate", expirationDate);
			intent.putExtra("use_https", useHttps);
			intent.putExtra("cleanDBAfterSync", shouldCleanDBAfterSync);
			// Repeated calls queue further intents, which IntentService handles one after another.
			context.startService(intent);
		}
		catch(Exception e)
		{
			// Failures are only logged; the caller's handler gets no message because the service
			// never starts.
			Log.i("Sync Error", "Could not get login information. Please logout then login again on the home page of the app. Please contact us at support@company.example if you continue to have problems.");
		}
	}
}
