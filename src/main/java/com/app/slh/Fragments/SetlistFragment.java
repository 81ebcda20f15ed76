/*
 * Shows the user's setlists in a list fed by a CursorLoader over SetlistProvider, and opens a
 * setlist's songs when a row is tapped. The sort order lives in the default shared preferences
 * under "setlist_sortby". It is passed to the loader in a Bundle under "sort", and the sort dialog
 * updates it. The fragment field mShowDeactivated controls whether onCreateLoader filters out
 * deprecated rows. The options menu swaps the show/hide item and restarts the loader to match.
 * Each finished load swaps the adapter cursor, refreshes the footer count and moves the view from
 * the progress area to the list or the empty text.
 */
package com.app.slh.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.app.slh.Adapter.SetlistItemAdapter;
import com.app.slh.Consts;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.SetlistEdit;
import com.app.slh.SetlistSongsActivity;
import com.app.slh.contentprovider.SetlistProvider;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.model.SetlistItem;
import com.app.slh.utility.SystemUtil;
import com.app.slh.utility.UserInterfaceUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class SetlistFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, INavDrawerFragment {

	// This is the Adapter being used to display the list's data.
	SetlistItemAdapter mSetlistAdapter;

	/**
	 * Request code for the SetlistEdit screen; onActivityResult reloads for any request code, so
	 * the value is not checked there.
	 */
	public final static int ADD_NEW_SETLIST = 1;
	/**
	 * Used only as the item id of the context menu's remove entry.
	 */
	public final static int REMOVE_SETLIST = 2;
	public final static int UPDATE_SETLIST = 3;
	private View mLoader;
	private ListView mListView;
	private TextView mLine1;
	TextView mEmptyText;

	/**
	 * Id passed to initLoader and to every restartLoader call, so a restart replaces the same
	 * loader rather than adding a second one.
	 */
	static final int SETLIST_LOADER = 1;
	public static final String LOG_LINE_SEPARATOR = System
			.getProperty("line.separator");
	/**
	 * Set on each list click from the row's cursor; stays null until the first click and keeps the
	 * last tapped setlist afterwards.
	 */
	private SetlistItem mSelectedSetlist = null;
	/**
	 * Starts false, so the first load hides deprecated rows; setRetainInstance(true) keeps this
	 * value through configuration changes.
	 */
	boolean mShowDeactivated = false;
	LinearLayout mFooter;
	MyApplication mApp;

	/**
	 * Maps a dialog index to an SQL ORDER BY clause, saves it with commit() so it is written
	 * before returning, and returns it for the loader bundle.
	 */
	public static String ProcessSortDialogResult(Context activity, int result) {
		CharSequence[] values = getSortDialogValues(activity);
		String sortOrder = null;

		String setListName = StringUtils.remove(
				activity.getString(R.string.setlistname), ":");
		String gigDate = StringUtils.remove(
				activity.getString(R.string.gigdate), ":");
		String gigLocation = StringUtils.remove(
				activity.getString(R.string.giglocation), ":");

		// Matches on the label text, not on the index, so the order in getSortDialogValues can
		// change freely. The colons are stripped here the same way as there. With labels in their
		// current order, 0 maps to "gig_date desc", 1 to "gig_location asc" and 2 to "name asc". A
		// result outside 0..2 throws.
		if (values[result].toString().equals(setListName))
			sortOrder = "name asc";
		else if (values[result].toString().equals(gigDate))
			sortOrder = "gig_date desc";
		else if (values[result].toString().equals(gigLocation))
			sortOrder = "gig_location asc";

		// Default to Gig Date when nothing is set.
		if (sortOrder == null)
			sortOrder = "gig_date desc";

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor settingsEditor = prefs.edit();
		settingsEditor.putString("setlist_sortby", sortOrder);
		settingsEditor.commit();

		return sortOrder;
	}

	/**
	 * Finds which dialog index matches the stored sort, falling back to 0 when none does. Each
	 * probe goes through ProcessSortDialogResult, which also stores that probe's value. After a
	 * match, the stored preference equals the matched one. With no match, the last probe's value
	 * ("name asc") is left stored.
	 */
	public static int getSelectedSortValue(Activity activity) {
		int ret = 0;

		CharSequence[] values = getSortDialogValues(activity);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		String currentPreference = prefs.getString("setlist_sortby",
				"gig_date desc");

		for (int i = 0; i < values.length; i++) {
			String sortValue = ProcessSortDialogResult(activity, i);
			if (currentPreference.equals(sortValue)) {
				ret = i;
				break;
			}
		}

		return ret;
	}

	/**
	 * Order here fixes the dialog indices: 0 is gig date, 1 location, 2 name. The colons are
	 * stripped so the labels compare equal to the ones in ProcessSortDialogResult.
	 */
	public static CharSequence[] getSortDialogValues(Context activity) {
		return new CharSequence[] {
				StringUtils.remove(activity.getString(R.string.gigdate), ":"),
				StringUtils
						.remove(activity.getString(R.string.giglocation), ":"),
				StringUtils
						.remove(activity.getString(R.string.setlistname), ":") };
	}

	public static String getSortPreferenceValue(Activity activity) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		String currentPreference = prefs.getString("setlist_sortby",
				"gig_date desc");
		return currentPreference;
	}

	/**
	 * Counts through a separate SetlistDBAdapter query, not the loaded cursor, using the same
	 * mShowDeactivated flag. For example, a count of 3 shows "3 " plus the plural string, and 1
	 * uses the singular one. Does nothing when setlist features are off, since the footer is
	 * hidden then.
	 */
	private void updateFooterItems() {
		if (mApp.getIsSetlistFeaturesEnabled()) {
			if (getActivity() != null) {
				int count = SetlistDBAdapter.getSetlistCount(getActivity()
						.getContentResolver(), mShowDeactivated);
				mLine1.setText(String.valueOf(count)
						+ " "
						+ (count == 1 ? getActivity().getString(
								R.string.setlist) : getActivity()
								.getString(R.string.setlists)));
			}
		}
	}

	@Override
	public void createOptionsMenu(Menu menu, MenuInflater inflater,
			Boolean useInverseIcons) {

		MenuItem item = menu.add(0, R.id.addsetlist, 0, R.string.add);
		item.setIcon(useInverseIcons ? R.drawable.ic_add_inverse
				: R.drawable.ic_add_dark);
		
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		SubMenu overflow = menu.addSubMenu("Overflow");
		overflow.add(0, R.id.menu_sort, 0, getString(R.string.sort))
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		// Group 1, order 2 places the toggle after Sort. The label follows mShowDeactivated, and
		// invalidateOptionsMenu in the handlers rebuilds it.
		if (!mShowDeactivated) {
			overflow.add(1, R.id.show_deactivated, 2,
					R.string.show_deactivated);
		} else {
			overflow.add(1, R.id.hide_deactivated, 2,
					R.string.hide_deactivated);
		}

		MenuItem overflowItem = overflow.getItem();
		overflowItem.setIcon(useInverseIcons ? R.drawable.ic_overflow
				: R.drawable.ic_overflow_dark);
		overflowItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Keeps this instance, and with it mShowDeactivated and the adapter, across activity
		// recreation.
		setRetainInstance(true);

		mListView = (ListView) getView().findViewById(android.R.id.list);
		mLoader = getView().findViewById(R.id.progress_area);
		mLine1 = ((TextView) getView().findViewById(R.id.line1));
		mEmptyText = (TextView) getView().findViewById(android.R.id.empty);
		mFooter = (LinearLayout) getView().findViewById(R.id.footer);

		mApp = (MyApplication) getActivity().getApplication();

		if (!mApp.getIsSetlistFeaturesEnabled())
			mFooter.setVisibility(View.GONE);

		if (!mApp.getIsSetlistFeaturesEnabled())
			mEmptyText.setText(getString(R.string.empty_setlist));
		else
			mEmptyText.setText(getString(R.string.empty_setlist));

		setHasOptionsMenu(true);

		registerForContextMenu(mListView);
		// Initialize the Cursor Loader
		Bundle bundle = new Bundle();
		bundle.putString("sort", getSortPreferenceValue(getActivity()));
		getLoaderManager().initLoader(SETLIST_LOADER, bundle, this);
		mSetlistAdapter = new SetlistItemAdapter(getActivity(),
				SystemUtil.isTablet(getActivity()),
				mApp.getTheTheme() == Consts.THEME_LIGHT,
				mApp.getTheListSize());
		setListAdapter(mSetlistAdapter);

		// Shows the progress area and hides the list until onLoadFinished runs.
		setListShown(false, true);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		mApp.updatePurchaseInfo();
		// Signals a change on the provider URI so loaders observing it requery after the edit
		// screen returns, whatever its result code.
		getActivity().getContentResolver().notifyChange(
				SetlistProvider.CONTENT_URI, null);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle("Selected To Do Item");
		menu.add(0, REMOVE_SETLIST, 0, R.string.remove);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A missing "sort" falls back to gig date descending, the same default the preference
		// reads use.
		String sort = args.getString("sort") != null ? args.getString("sort")
				: "gig_date desc";
		String selection = "";

		// The IS NULL part keeps rows whose flag was never set, because a comparison with NULL is
		// not true in SQL. With the flag false the final selection is "(deprecated != 1 or
		// deprecated IS NULL) and (deleted != 1 or deleted IS NULL)". With it true, only the
		// deleted clause remains.
		if (!mShowDeactivated)
			selection = "(deprecated != 1 or deprecated IS NULL)";

		if (selection.isEmpty())
			selection += "(deleted != 1 or deleted IS NULL)";
		else
			selection += " and " + "(deleted != 1 or deleted IS NULL)";

		return new CursorLoader(getActivity(), SetlistProvider.CONTENT_URI,
				SetlistDBAdapter.allColumnsProjection, selection, null, sort);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.listview_with_footer, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The cast assumes the adapter returns its Cursor positioned at the tapped row; the
		// selected setlist's ID goes to the songs screen as "_id".
		mSelectedSetlist = SetlistDBAdapter.getSetlistItemFromCursor((Cursor) l
				.getItemAtPosition(position));

		if (mSelectedSetlist != null) {
			Intent intent = new Intent(getActivity(),
					SetlistSongsActivity.class);
			intent.putExtra("_id", mSelectedSetlist.getID());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(intent);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		try {
			mSetlistAdapter.swapCursor(data);
			updateFooterItems();

			// the list should now be shown.
			boolean isEmptyData = data.getCount() == 0;
			setListShown(true, isEmptyData);
		} catch (Exception ex) {
			// The view may already be destroyed when this is called.
			Log.e(this.getClass().getName(),
					"Crash while loading setlist fragment.");
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		mSetlistAdapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.addsetlist:
			Intent addSetlist = new Intent(this.getActivity(),
					SetlistEdit.class);
			// Started for a result so onActivityResult can refresh purchase info and trigger a
			// reload on return.
			startActivityForResult(addSetlist, ADD_NEW_SETLIST);
			return true;
		case R.id.menu_sort:
			if (mApp.getIsSetlistFeaturesEnabled()) {
				showSortDialog();
			} else {
				String purchaseBtn = getActivity().getString(R.string.purchase);
				String sort = getActivity().getString(R.string.sort);
				String message = String.format(
						getActivity().getString(R.string.purchase_alert_message), sort);
				UserInterfaceUtil.createPurchaseAlert(getActivity(),
						purchaseBtn, message);
			}
			break;
		case R.id.menu_send_logs:
			onSendDiagnostics();
			break;
		case R.id.show_deactivated:
			// The restart makes onCreateLoader rebuild its selection with the new flag, and the
			// menu invalidation swaps the item to its hide label.
			mShowDeactivated = true;
			Bundle bundle = new Bundle();
			bundle.putString("sort", getSortPreferenceValue(getActivity()));
			getLoaderManager().restartLoader(SETLIST_LOADER, bundle, this);
			getActivity().invalidateOptionsMenu();
			break;
		case R.id.hide_deactivated:
			mShowDeactivated = false;
			getActivity().invalidateOptionsMenu();
			bundle = new Bundle();
			bundle.putString("sort", getSortPreferenceValue(getActivity()));
			getLoaderManager().restartLoader(SETLIST_LOADER, bundle, this);
			break;
		default:
			break;
		}
		// Only the add action reports the item as consumed; the other handled items still return
		// false.
		return false;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	protected void onSendDiagnostics() {

		try {
			Log.e(this.getClass().toString(), "onSendDiagnostics");
			ArrayList<String> commandLine = new ArrayList<String>();
			// "-d" makes logcat dump the current buffer and exit, so the read loop below ends once
			// the process's output closes.
			commandLine.add("logcat");
			commandLine.add("-d");
			commandLine.add("com.app.slh");
			Process process = Runtime.getRuntime().exec(
					commandLine.toArray(new String[0]));
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			StringBuilder log = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line);
				log.append(LOG_LINE_SEPARATOR);
			}
			bufferedReader.close();
			process.destroy();

			String logResult = "";
			// Keeps only the last 10000 characters. For example, a 25000-character log sends
			// characters 15000 to 24999, the newest lines.
			if (log.length() > 10000)
				logResult = logResult.concat(log.substring(log.length() - 10000));
			else
				logResult = logResult.concat(log.toString());

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Setlist Helper Logs");
			sendIntent.putExtra(Intent.EXTRA_TEXT, logResult);
			// The second argument is the chooser's title. The log text travels in EXTRA_TEXT to
			// whichever app the user picks.
			startActivity(Intent.createChooser(sendIntent, "support@mail.example"));

		} catch (Exception e) {
			// Any failure running logcat or starting the chooser is only printed, and nothing is
			// sent.
			e.printStackTrace();
		}
	}

	/**
	 * Traced cases: (false, any) shows the progress area, hides the list and empty text, and
	 * clears the footer count. (true, true) shows the empty text only. (true, false) shows the
	 * list only.
	 */
	public void setListShown(boolean isShown, boolean isEmpty) {
		mListView.setVisibility(isShown ? View.VISIBLE : View.GONE);
		mEmptyText.setVisibility(isShown ? View.VISIBLE : View.GONE);
		mLoader.setVisibility(isShown ? View.GONE : View.VISIBLE);

		if (!isShown)
			mLine1.setText("");
		else {
			mListView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
			mEmptyText.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The checked row comes from getSelectedSortValue. A tap saves the new sort, shows the
	 * progress area and restarts the loader with that sort before closing the dialog.
	 */
	void showSortDialog() {
		// Setup the dialog
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

		b.setIcon(R.drawable.icon);
		b.setTitle(getActivity().getString(R.string.sort_title));
		b.setSingleChoiceItems(getSortDialogValues(getActivity()),
				getSelectedSortValue(getActivity()),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Bundle bundle = new Bundle();
						bundle.putString("sort", ProcessSortDialogResult(
								getActivity(), which));

						setListShown(false, true);
						getLoaderManager().restartLoader(SETLIST_LOADER,
								bundle, SetlistFragment.this);

						dialog.dismiss();
					}
				});

		b.create().show();
	}
}
