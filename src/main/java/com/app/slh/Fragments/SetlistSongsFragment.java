/*
 * Shows the songs of one setlist in a drag-sortable list and lets the user add, remove, reorder
 * and share them. A CursorLoader reads the setlist-song content URI for mSetlistID into
 * SetlistSongItemAdapter, and every database change ends with notifyChange on the provider URI so
 * the loader reloads. New songs come back through onActivityResult from the song editor or the
 * catalog picker; they are spliced in after mSelectedSong by insertSongs, or appended at the end
 * when nothing is selected. mSelectedSong is set by a list click or setSelectedSong and cleared
 * whenever the loader delivers or resets. Drag drops call moveSetlistSongUp or
 * moveSetlistSongDown, which rewrite the sequence and display sequence numbers of every row.
 */
package com.app.slh.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.app.slh.Adapter.SetlistSongItemAdapter;
import com.app.slh.Consts;
import com.app.slh.LyricActivity;
import com.app.slh.MainActivity;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.SetlistSongsActivity;
import com.app.slh.SongCatalogSelectorActivity;
import com.app.slh.SongEdit;
import com.app.slh.contentprovider.SetlistSongProvider;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.GenreDBAdapter;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.model.Artist;
import com.app.slh.model.Genre;
import com.app.slh.model.SetlistItem;
import com.app.slh.model.SetlistSong;
import com.app.slh.model.Song;
import com.app.slh.utility.DropboxUtil;
import com.app.slh.utility.SystemUtil;
import com.app.slh.viewmodel.SetlistSongViewModel;
import com.mobeta.android.dslv.DragSortListView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SetlistSongsFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, ISetlistSong {

	/**
	 * Bundle key for the selected list position written in onSaveInstanceState; nothing in this
	 * class reads it back.
	 */
	private static final String SELECTED_INDEX_KEY = "SELECTED_INDEX_KEY";
	MyApplication mApp;
   	SetlistDBAdapter mSetlistDBAdapter;
   	SongDBAdapter mSongDBAdapter;
   	LinearLayout mFooter;
    /**
     * Menu item ids; ADD_TO_SETLIST reuses the catalog selector's result code so onActivityResult
     * can recognise that request.
     */
    private static final int ID_ADD_CATALOG = Menu.FIRST + 1;
	private static final int ID_ADD_NEW = Menu.FIRST + 2;
	private static final int ID_ADD_BREAK = Menu.FIRST + 4;
	private static final int ID_REORDER = Menu.FIRST + 5;
	private static final int ID_SEARCH = Menu.FIRST + 6;
	private static final int ID_SHARE = Menu.FIRST + 8;
	private static final int ADD_TO_SETLIST = SongCatalogSelectorActivity.ADD_SONG_TO_SETLIST_RESULT;
	/**
	 * One loader id shared by onActivityCreated and the reorder action mode, so initLoader there
	 * reuses the running loader instead of creating a second one.
	 */
	static final int SETLIST_LOADER = 4;
    private SetlistSongItemAdapter mSetlistSongAdapter;
    private SetlistSongViewModel mSelectedSong = null;
    /**
     * -1 means no setlist id was passed; onActivityResult checks it before inserting a new song.
     */
    private Long mSetlistID = -1L;
    private TextView mSongLength;
    private TextView mTotalSongs;
    private ListView mListView;
    private ProgressBar mLoader;
    TextView mEmptyText;
    View mfooter = null;
    
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    public static final int ADD_NEW_SONG = 1;
	public static final int UPDATE_SONG = 3;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	// The id comes from the arguments bundle that newInstance fills.
    	final Bundle bundle = getArguments();
	    if (bundle != null) {
	    	mSetlistID = bundle.getLong("setlistid");
	    }

        super.onActivityCreated(savedInstanceState);
        // A retained fragment keeps mSetlistID and mSelectedSong across configuration changes
        // instead of being rebuilt.
        setRetainInstance(true);
        
        ((DragSortListView) getListView()).setDropListener(onDrop);
		// These views are looked up in the activity's hierarchy, so the activity layout must
		// contain these ids.
		mSongLength = (TextView) this.getActivity().findViewById(R.id.line1);
		mTotalSongs = (TextView) this.getActivity().findViewById(R.id.line2);
		mListView = (ListView) this.getActivity().findViewById(android.R.id.list);
		mLoader = (ProgressBar) this.getActivity().findViewById(R.id.progressbar_loading);	
		mEmptyText = (TextView) getActivity().findViewById(android.R.id.empty);	
		mFooter = (LinearLayout) this.getActivity().findViewById(R.id.footer);

		mApp = (MyApplication)getActivity().getApplication();
		mApp.updatePurchaseInfo();
		
		// Without setlist features the footer is hidden, and updateFooterItems then skips filling
		// it.
		if (!mApp.getIsSetlistFeaturesEnabled()) {
			mFooter.setVisibility(View.GONE);
		}
		

		if (!mApp.getIsSetlistFeaturesEnabled() &&  
			!mApp.getIsSetlistFeaturesEnabled()) {
			
		}
		
		mEmptyText.setText(getString(R.string.nosetlistsongs));
				
        setHasOptionsMenu(true);
        
		// The false argument selects normal (non-reorder) mode; ActionModeReorder swaps in an
		// adapter built with true.
		mSetlistSongAdapter =
                new SetlistSongItemAdapter(getActivity(), this, this, false ,mApp.getIsSetlistFeaturesEnabled(), 
                		mApp.getTheTheme(), SystemUtil.isTablet(getActivity()),
                		mApp.getTheListSize());
        
		setListAdapter(mSetlistSongAdapter);

        if (mApp.getIsLyricsFeaturesEnabled()) {
			
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			 
			// The screen is kept on only when lyrics features are enabled and the preference is
			// on, which it is by default.
			if (prefs.getBoolean("setlist_songs_display", true)){
				//while on screen, disable screen sleep
				getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			
		}
        
        // The progress bar shows until the first cursor reaches onLoadFinished.
        setListShown(false, true);
		getLoaderManager().initLoader(SETLIST_LOADER, null, this);
		    
        }
    
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
    	
    	String[] projection = { "_id", "name", "creation_date", 
    			"last_edit", "make_public", "created_by_user",
    			"gig_location", "gig_date"};
	    
    	// For setlist id 7 the URI becomes the provider's CONTENT_URI followed by "/SETLIST/7".
    	Uri setlistURI = Uri.parse(SetlistSongProvider.CONTENT_URI + "/SETLIST/" + mSetlistID);
    	
    	return new CursorLoader(getActivity(), setlistURI,
    			projection, null, null, null);
    }

    
    /**
	 * This is a callback method the OS will invoke when it has finished 
	 * creating the activity's options menu. This is  where you will
	 * programmatically construct the menu buttons that will appear in 
	 * the options menu when the user presses the MENU button on their device.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {	  
		int theIcon;
		
		boolean light_theme = false;
		// The light theme uses the inverse icon set; every other theme value uses the dark set.
		if (mApp.getTheTheme() == Consts.THEME_LIGHT) {
			light_theme = true;
		}
		
		theIcon = light_theme ? R.drawable.ic_add_inverse : R.drawable.ic_add_dark;
		
	    // The three add actions are grouped under one action-bar item.
	    SubMenu sub = menu.addSubMenu(getString(R.string.add));
	    
	    sub.add(0, ID_ADD_NEW, 0, R.string.add_new);
		sub.add(0, ID_ADD_CATALOG, 0, R.string.add_catalog);
		sub.add(0, ID_ADD_BREAK, 0, R.string.add_break);
		MenuItem subMenu = sub.getItem();
		subMenu.setIcon(theIcon);
        subMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		theIcon = light_theme ? R.drawable.ic_reorder : R.drawable.ic_reorder_dark;
		// The order values put reorder before share.
		MenuItem item = menu.add(0, ID_REORDER, 1, R.string.reorder);
		item.setIcon(theIcon);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		theIcon = light_theme ? R.drawable.ic_share : R.drawable.ic_share_dark;
		item = menu.add(0, ID_SHARE, 2, R.string.share);
		item.setIcon(theIcon);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.setlist_song_list, container, false);
    }

   
    @Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
    public void onListItemClick(ListView l,  View v, int position, long id) {    
    	
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	 
    	// Document display defaults to on and the external PDF viewer defaults to off.
    	boolean display_document = prefs.getBoolean("document_display", true);
		boolean useExternalViewer = prefs.getBoolean("use_external_pdf_viewer", false);
			
    	// The adapter item is the cursor already moved to the clicked row.
    	Cursor c = (Cursor) l.getItemAtPosition(position);
		mSelectedSong = SetlistSongDBAdapter.getSetlistSongViewModelFromCursor(c);
			
		ContentResolver cr = getActivity().getContentResolver();
		
		// The stored document path is resolved against all storage locations, then passed through
		// DropboxUtil.
		String docLocation = SongDBAdapter.getDocumentLocation(cr, mSelectedSong.getID(), mApp.getAllStorageLocations());
		docLocation = DropboxUtil.getDropboxPath(getActivity(), docLocation);
		
		String songLyrics = mSelectedSong.getLyrics();
		// Extensions are matched on the lowercased path, so "Song.PDF" counts as a PDF.
		boolean isImage = StringUtils.endsWith(docLocation.toLowerCase(),  "jpg")
						|| StringUtils.endsWith(docLocation.toLowerCase(),  "jpeg")
						|| StringUtils.endsWith(docLocation.toLowerCase(),  "png");
		boolean isPdf = StringUtils.endsWith(docLocation.toLowerCase(),  "pdf");
		
		
		// The document opens directly only when there is a path, the lyrics are empty, document
		// display is on, and a PDF or image is allowed only with the external viewer; for example,
		// a PDF with no lyrics and the external viewer off goes to LyricActivity.
		if (!docLocation.isEmpty() && songLyrics.isEmpty() && display_document
			&& (!isPdf || useExternalViewer) && (!isImage || useExternalViewer)) {
			LyricFragment.openDocument(getActivity(), docLocation);
		} else {
			Intent intent = new Intent(getActivity(), LyricActivity.class);
			intent.putExtra("songid",mSelectedSong.getID());
			intent.putExtra("setlistsongid",mSelectedSong.getSetlistSongID());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(intent);
		}
		
    }
    
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    	try {
    		// The new cursor replaces the old one, and the selection is cleared because row
    		// positions may have changed.
    		mSetlistSongAdapter.swapCursor(data);
    		mSelectedSong = null;
    		updateFooterItems();
    		// The second argument is true when the cursor has no rows, which shows the empty text
    		// instead of the list.
    		setListShown(true, data.getCount() == 0);

    	} catch (Exception ex) {
    		// If the failure happens before setListShown, the progress bar stays visible.
    		Log.e(getClass().getName(), String.format("Error loading cursor: %s", ex.getMessage()));
    	}
    	
    }


    public void onLoaderReset(Loader<Cursor> loader) {
    	// Drops the adapter's reference to the cursor the loader is releasing.
    	mSetlistSongAdapter.swapCursor(null);
    	mSelectedSong = null;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case ID_ADD_NEW:
			// Song type 0 adds a normal song and type 1 adds a break; display numbering counts
			// only type 0.
			openAddNewSongActivity(SetlistSongsFragment.this, 0L, mSetlistID);
			return true;
		case ID_ADD_BREAK:
			openAddNewSongActivity(SetlistSongsFragment.this, 1L, mSetlistID);
			return true;
		case ID_ADD_CATALOG:
			// The ids already in the setlist go to the catalog selector as CSV, and its result
			// comes back under ADD_TO_SETLIST.
			String csvSongsInSetlist = SongDBAdapter.getSongIdsInSetlist(getListView().getAdapter());
			SongCatalogSelectorActivity.openAddSongFromCatalogActivity(this, csvSongsInSetlist, false, ADD_TO_SETLIST);
			return true; 
		case ID_SHARE:
			createShareIntent();
			return true; 
		// Home starts MainActivity and closes this activity.
		case android.R.id.home:
			Intent intent = new Intent(getActivity(), MainActivity.class);
	        startActivity(intent);
			getActivity().finish();
			return true;
		case ID_REORDER:
			((SetlistSongsActivity) getActivity()).startSupportActionMode(new ActionModeReorder());
			final SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
			if (preferences.getString("reorderhelp", "no") == "no") {

		        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        
		        builder.setMessage(getString(R.string.reorderhelper))
		        		   .setTitle(getString(R.string.help))
		        	       .setCancelable(false)
		        	       .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		        	           public void onClick(DialogInterface dialog, int id) {
		        	        	   SharedPreferences.Editor editor = preferences.edit();
		       					   editor.putString("reorderhelp", "yes");
		       					   editor.commit();
		        	        }
		        	       });
		        
		        // Create the AlertDialog object and show it
		        AlertDialog alertDialog = builder.create();
		        alertDialog.show();

				
			}
			return true;          
		default:
			break;
		}

		// Unhandled items also return true, so the event is consumed here.
		return true;
	}

    
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The position and setlist id are saved, but this class does not restore them.
        savedInstanceState.putInt(SELECTED_INDEX_KEY,getListView().getSelectedItemPosition());
        savedInstanceState.putSerializable("_id", mSetlistID);
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
	public void onPause() {
		super.onPause();
	}

    /**
	 * Helper method to insert the given songs after
	 * the song with the given id.
	 * @param songIds
	 * @param afterSongId
	 * @param cr
	 */
	private void insertSongs(ArrayList<String> songIds, Long afterSongId, ContentResolver cr) { 
		// Renumbers every row in list order and splices the new songs in after each row whose song
		// id equals afterSongId. For rows A, B, C with X added after B: A=1, B=2, X=3, C=4. With
		// afterSongId -1 nothing is written. If no row matches, no song is inserted, but the
		// existing rows are still renumbered 1..n.
		ListAdapter listAdapter;
		int i = 0;
		int sequence_num = 1; 
		Long songId;
		// Display numbers advance only for type 0 songs, so breaks share the number of the next
		// song.
		int display_sequence = 1;

		List<SetlistSong> setlistSongs = new ArrayList<SetlistSong>();
		
		if (afterSongId != -1) {
		
			listAdapter = getListView().getAdapter();
			
			//add the primary song
			for (i = 0; i < listAdapter.getCount(); i++){
				
				SetlistSongViewModel ss = 
						SetlistSongDBAdapter.getSetlistSongViewModelFromCursor((Cursor) listAdapter.getItem(i));
				// next_seq_num is the next free slot after the current row, so inserted songs take
				// the following numbers and later rows shift down.
				int next_seq_num = sequence_num + 1;
				setlistSongs.add(new SetlistSong(ss.getSetlistSongID(), mSetlistID, ss.getID(),
						sequence_num, display_sequence));
				
				if (ss.getSongType() == 0L) {
					display_sequence++;
				}
				
				// The match is by song id, so if the same song appears twice, the new songs are
				// inserted after each occurrence.
				if (afterSongId.equals(ss.getID())){
					for (int j = 0; j < songIds.size(); j++) {
							// Ids come from comma-separated text, so they are trimmed; a
							// non-numeric id throws NumberFormatException.
							songId = Long.valueOf(songIds.get(j).trim());
							// Each new row is inserted at once so it has an id, and it is added to
							// setlistSongs so the final pass writes it again.
							Long id = SetlistSongDBAdapter.insertSetlistSong(cr,
									new SetlistSong(mSetlistID, songId, next_seq_num, display_sequence));
							
							setlistSongs.add(new SetlistSong(id, mSetlistID, songId,
									next_seq_num, display_sequence));
							next_seq_num++;
							
							Long songType = SongDBAdapter.getSongType(cr, songId);
							
							if (songType == 0L) {
								display_sequence++;
							}					
					}
				}
				
				sequence_num = next_seq_num;
		  
			}
									
			// Second pass writes the new numbers of all rows, the existing ones and the inserted
			// ones alike.
			for (SetlistSong ss:setlistSongs) {
						
				SetlistSongDBAdapter.updateSong(cr, ss.getID(), ss.getSetlistID(), ss.getSongID(), 
						ss.getSequenceNum(), ss.getDisplaySequenceNum());
			
			}
		
			
		}
	}

	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		public void remove(int which) {
			//Do nothing

		}
	};
	
	
	
	private DragSortListView.DropListener onDrop = 
			new DragSortListView.DropListener() {	

		@Override
		public void drop(int from, int to) {
					
			// Same position: the adapter is refreshed so the dragged row redraws in place and
			// nothing is written.
			if (from == to) {
				//Revert changes
				mSetlistSongAdapter.notifyDataSetChanged();
				return;
			}

			
			DragSortListView list = (DragSortListView) getListView();
		    // Both rows are read before any update, so the positions refer to the order before the
		    // drop.
		    SetlistSongViewModel fromSong = SetlistSongDBAdapter.getSetlistSongViewModelFromCursor(
		    		(Cursor) list.getItemAtPosition(from));
		    SetlistSongViewModel toSong = SetlistSongDBAdapter.getSetlistSongViewModelFromCursor(
		    		(Cursor) list.getItemAtPosition(to));
		    ContentResolver cr = getActivity().getContentResolver();
		    
			// Direction is decided by list index, while the target is passed as the destination
			// row's stored sequence number.
			if (from > to) {
				moveSetlistSongUp(fromSong.getSetlistSongID(), toSong.getSequenceNumber());
					
			} else {
				moveSetlistSongDown(fromSong.getSetlistSongID(), toSong.getSequenceNumber());
					
			}
				
			// notifyChange makes the loader requery and show the new order, then the setlist's
			// last-updated value is refreshed.
			cr.notifyChange(SetlistSongProvider.CONTENT_URI, null);
			SetlistDBAdapter.updateSetlistLastUpdated(cr, mSetlistID);
		}
			
	};


	/**
	 * Helper method to move the given setlist song
	 * up in the setlist.
	 * @param setlistSongID
	 * @param targetSequenceNum
	 */
	private void moveSetlistSongUp(long setlistSongID, long targetSequenceNum) {

		ListAdapter listAdapter = getListView().getAdapter();
		
		int idx = 0;
		int newDisplaySequenceNum = 0;
		long sequenceNum = 1;
		long displaySequenceNum = 1;
		
		// Rewrites the sequence of every row by walking the list in its pre-drop order. The moved
		// row is given targetSequenceNum itself and every other row gets a running counter, so the
		// result is consistent only when stored sequence numbers run 1..n in list order. For
		// example, moving row 5 to targetSequenceNum 2 over rows 1..5 gives row1=1, row2=3,
		// row3=4, row4=5, moved=2.
		ContentResolver cr = getActivity().getContentResolver();
		
		for (idx = 0; idx < listAdapter.getCount(); idx++){
			
			SetlistSongViewModel ss = 
					SetlistSongDBAdapter.getSetlistSongViewModelFromCursor((Cursor)listAdapter.getItem(idx));
			
			// When the target row is reached, the moved song takes its display number and the
			// counter advances only if the moved song is type 0.
			if (ss.getSequenceNumber() == targetSequenceNum){
				
				//the moved song takes over this position
				newDisplaySequenceNum = (int) displaySequenceNum;
				sequenceNum++;
				
				// The moved song's type must come from the database because ss here is the target
				// row.
				Long songId = SetlistSongDBAdapter.getSetlistSong(cr, setlistSongID).getSongID();
				Long songType = SongDBAdapter.getSongType(cr,songId);
				
				displaySequenceNum = (songType == 0L) ? 
						displaySequenceNum + 1 : displaySequenceNum;
			}
			
			SetlistSong setlistSong = SetlistSongDBAdapter.getSetlistSong(cr, ss.getSetlistSongID());
			// Rows missing from the database are skipped without using a sequence number.
			if (setlistSong != null) {
				if (ss.getSetlistSongID() != setlistSongID) {
					
					SetlistSongDBAdapter.updateSong(cr, setlistSong.getID(), setlistSong.getSetlistID(),
							setlistSong.getSongID(), sequenceNum++, 
							displaySequenceNum);
					
					displaySequenceNum = (ss.getSongType() == 0L) ? 
							displaySequenceNum + 1 : displaySequenceNum;
				
				} else {
					// The moved row reuses newDisplaySequenceNum from the target step, which comes
					// earlier in the list when moving up.
					SetlistSongDBAdapter.updateSong(cr, setlistSong.getID(), setlistSong.getSetlistID(),
							setlistSong.getSongID(), targetSequenceNum,
							newDisplaySequenceNum);
				}
			}
		}
	   
	}

	
	
	/**
	 * Helper method to move the given setlist song
	 * down in the setlist.
	 * @param setlistSongID
	 * @param targetSequenceNum
	 */
	private void moveSetlistSongDown(long setlistSongID, long targetSequenceNum) {
		
		// The moved row is skipped at its old place and written straight after the row whose
		// sequence equals targetSequenceNum, and everything is renumbered from 1. For example,
		// moving row 2 to targetSequenceNum 4 over rows 1..5 gives row1=1, row3=2, row4=3,
		// moved=4, row5=5.
		ListAdapter listAdapter = getListView().getAdapter();
		ContentResolver cr = getActivity().getContentResolver();
		
		int idx = 0;
		long newSequenceNum = 1;
		long newDisplaySequenceNum = 1;
		
		
		for (idx = 0; idx < listAdapter.getCount(); idx++){
			
			SetlistSongViewModel ss = 
					SetlistSongDBAdapter.getSetlistSongViewModelFromCursor((Cursor)listAdapter.getItem(idx));
			
			SetlistSong setlistSong = SetlistSongDBAdapter.getSetlistSong(cr, ss.getSetlistSongID());
		
			// The moved row is skipped at its old position and written only after the target row.
			if (setlistSong != null && ss.getSetlistSongID() != setlistSongID) {
					
				SetlistSongDBAdapter.updateSong(cr, setlistSong.getID(), setlistSong.getSetlistID(),
						setlistSong.getSongID(), newSequenceNum++, newDisplaySequenceNum);
				
				newDisplaySequenceNum = (ss.getSongType() == 0L) ? 
						newDisplaySequenceNum + 1 : newDisplaySequenceNum;
				
				// The moved song is written right after the target row, taking the next sequence
				// and display numbers.
				if (ss.getSequenceNumber() == targetSequenceNum){
										
					SetlistSong s = SetlistSongDBAdapter.getSetlistSong(cr, setlistSongID);
					// The moved song's type comes from its Song record and decides whether the
					// display counter advances.
					Song song = SongDBAdapter.getSongFromID(cr, s.getSongID());
													
					SetlistSongDBAdapter.updateSong(cr, s.getID(), s.getSetlistID(),
							s.getSongID(), newSequenceNum++, newDisplaySequenceNum);
					
					newDisplaySequenceNum = (song.getSongType() == 0L) ? 
							newDisplaySequenceNum + 1 : newDisplaySequenceNum;
				}
				
			}
		}
		
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return true;
	}

	/**
	 * Stores the id in the arguments that onActivityCreated reads as "setlistid".
	 */
	public static SetlistSongsFragment newInstance(long setlistId) {
		SetlistSongsFragment myFragment = new SetlistSongsFragment();

	    Bundle args = new Bundle();
	    args.putLong("setlistid", setlistId);
	    myFragment.setArguments(args);

	    return myFragment;
	  }
	
	/**
	 * The editor receives the song type and setlist id, and its result returns to this fragment's
	 * onActivityResult as ADD_NEW_SONG.
	 */
	public static void openAddNewSongActivity(SetlistSongsFragment fragment, long songType, long setlistId) {
		final Intent intent = new Intent(fragment.getActivity(), SongEdit.class);
		intent.putExtra("song_type", songType);
		intent.putExtra("setlistid", setlistId);
		
		fragment.startActivityForResult(intent, ADD_NEW_SONG);

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		
		super.onActivityResult(requestCode, resultCode, intent);
	
		final ContentResolver cr = getActivity().getContentResolver();

		switch(requestCode) { 
    		case (ADD_NEW_SONG) : { 
    			if (resultCode == Activity.RESULT_OK) { 
    				// A missing "songid" extra yields -1 and skips the insert.
    				Long songid = intent.getExtras().getLong("songid", -1);
    				if ((mSetlistID != -1) && (songid != -1)) {   
    					// With a selected row the new song goes after it; otherwise it is appended
    					// at the end.
    					if (mSelectedSong != null) {
    						ArrayList<String> l = new ArrayList<String>();
        					l.add(songid.toString());
    						insertSongs(l, mSelectedSong.getID(), cr);
    							
    					} else {
    						SetlistSongDBAdapter.insertSetlistSongAtEndOfSetlist(cr, mSetlistID, songid);

    					}
    				}
    				
    				// The progress bar covers the list until the reload triggered by notifyChange
    				// at the end of this method.
    				setListShown(false, true);
    				SetlistDBAdapter.updateSetlistLastUpdated(cr, mSetlistID);
    			
    			}
    			break; 
    			
    		} case (ADD_TO_SETLIST) : { 
    			if (resultCode == Activity.RESULT_OK) { 
    				Bundle bundle = intent.getExtras();
    				String songIds = bundle.getString("songids");
    				// The picker returns ids as a comma-separated string; when it is empty nothing
    				// is inserted.
    				if (songIds.length() != 0) {
    					
    					ArrayList<String> l = new ArrayList<String>();
            			l.addAll(Arrays.asList(songIds.split(",")));

            			if (mSelectedSong != null) {
    						insertSongs(l, mSelectedSong.getID(), cr);
    					} else {
    						// Appends after the current maxima; for max sequence 5 and max display
    						// 4, three songs get sequences 6, 7, 8 and display numbers 5, 6, 7,
    						// whatever their type.
    						Long sequenceNumber = SetlistSongDBAdapter.getMaxSequenceNumber(cr, mSetlistID);
    						Long displaySequenceNumber = SetlistSongDBAdapter.getMaxDisplaySequenceNumber(cr, mSetlistID);
           							
       						for (int i = 0; i < l.size(); i++) {
       							Long id = Long.valueOf(l.get(i).trim());
        	            			
        	            		SetlistSongDBAdapter.insertSetlistSong(cr, 
        	            				new SetlistSong(mSetlistID, id, 
        	            						sequenceNumber + (i + 1), displaySequenceNumber + (i + 1)));
        	            								
       						}
   						
    					}
    					
    					//Refresh list
    					setListShown(false, true);
    					SetlistDBAdapter.updateSetlistLastUpdated(cr, mSetlistID);
    				}
    			
    			}
    			break; 
    			
    		} case (UPDATE_SONG) : { 
    			if (resultCode == Activity.RESULT_OK) {    				
    				setListShown(false, true);

    			}
    			
    			break;
    		
    		}
		}

		// The provider is notified for every request code and result, so the loader reloads even
		// after a cancelled result.
		cr.notifyChange(SetlistSongProvider.CONTENT_URI, null);
	}
    
   @Override
   public boolean removeSetlistSong(SetlistSongViewModel ss) {

        ContentResolver cr = getActivity().getContentResolver();
    	
    	// Type 1 entries are deleted from the song table as well as from the setlist.
    	Long songType = SongDBAdapter.getSongType(cr, ss.getID());
    	if (songType == 1L){
    		SongDBAdapter.removeSong(cr, ss.getID());

    	}
    	
        // After a successful removal, the list shows loading, the provider is notified and the
        // setlist is renumbered to close the gap.
        if (SetlistSongDBAdapter.removeSetlistSong(cr, ss.getSetlistSongID())) {
           setListShown(false, true);
           cr.notifyChange(SetlistSongProvider.CONTENT_URI, null);
           
           SetlistSongDBAdapter.renumberSetlist(cr, mSetlistID);
                              
        }
               
        return false;

   }

    /**
     * Zero or negative totals give "0"; 3725 seconds gives "1:02:05" and 125 seconds gives
     * "02:05", with hours shown only when non-zero.
     */
    private String setTotalSetlistTimeString(long totalSeconds) {
    	String totalTime = "0";
    	
    	if (totalSeconds > 0) {
        	int[] time = splitToComponentTimes(new BigDecimal(totalSeconds));
        	//formate time string
        	if (time[0] > 0) {
	        	totalTime = String.valueOf(time[0]) + ":" + String.format("%02d", time[1]) + 
	        			":" + String.format("%02d", time[2]);
        	} else {
        		totalTime = String.format("%02d", time[1]) + 
	        			":" + String.format("%02d", time[2]);
        	}

    	}
    	
		return totalTime;
	}
    
	/**
	 * Splits seconds by integer division; 3725 gives hours 1, remainder 125, minutes 2 and seconds
	 * 5, so the result is {1, 2, 5}.
	 */
	public static int[] splitToComponentTimes(BigDecimal totalSeconds)
	{
	    long longVal = totalSeconds.longValue();
	    int hours = (int) longVal / 3600;
	    int remainder = (int) longVal - hours * 3600;
	    int mins = remainder / 60;
	    remainder = remainder - mins * 60;
	    int secs = remainder;

	    int[] ints = {hours , mins , secs};
	    return ints;
	}
	
	/**
	 * The footer is filled only with setlist features enabled; the count and total time are read
	 * from the database, not from the adapter.
	 */
	private void updateFooterItems() {
		
		if (mApp.getIsSetlistFeaturesEnabled()) {
			
			String songcount = SetlistDBAdapter.getTotalNumberOfSongs(getActivity(), mSetlistID);
			mTotalSongs.setText(songcount);
			Long totalTime = SetlistDBAdapter.getTotalSetlistTimeInSeconds(getActivity(), mSetlistID);
			mSongLength.setText(getString(R.string.totaltime) + " " + setTotalSetlistTimeString(totalTime.longValue()));
		
			
		}
		
	}


	public SetlistSongViewModel getSelectedSong() {
		return mSelectedSong;
	}
	
	public void setSelectedSong(SetlistSongViewModel selectedSetlistSong) {
		this.mSelectedSong = selectedSetlistSong;
	}


	/**
	 * Not shown: the list and empty text are hidden, the progress bar appears and the song count
	 * is cleared. Shown: the progress bar is hidden and either the list or the empty text appears,
	 * depending on list_empty.
	 */
	public void setListShown(boolean shown, boolean list_empty) {
		
		int visibility = shown ? View.VISIBLE : View.GONE;
		mListView.setVisibility(visibility);
		mEmptyText.setVisibility(visibility);
		visibility = shown ? View.GONE : View.VISIBLE;
		mLoader.setVisibility(visibility);
			
		if (!shown) {
			mTotalSongs.setText("");
				
		} else {
			visibility = list_empty ? View.GONE : View.VISIBLE;
			mListView.setVisibility(visibility);
		
			visibility = list_empty ? View.VISIBLE : View.GONE;
			mEmptyText.setVisibility(visibility);
		
		}
	}


	/**
	 * Action mode callback for reordering the setlist songs.
	 *
	 */
	private final class ActionModeReorder implements ActionMode.Callback {
		   
	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	    	// The reorder adapter is built with true; initLoader on the existing id delivers the
	    	// current cursor to onLoadFinished again, which swaps it into this new adapter.
	    	mSetlistSongAdapter =
	                new SetlistSongItemAdapter(getActivity(), 
	                		SetlistSongsFragment.this, SetlistSongsFragment.this, true, 
	                		mApp.getIsSetlistFeaturesEnabled(), mApp.getTheTheme(), 
	                		SystemUtil.isTablet(getActivity()),
	                		mApp.getTheListSize());
	        
	        setListAdapter(mSetlistSongAdapter);
	        getLoaderManager().initLoader(SETLIST_LOADER, null, SetlistSongsFragment.this);
	        
	    	mode.setTitle(R.string.reorder);
	        return true;
	    }

	    
	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        // Returning false tells the action mode that the menu was not changed.
	        return false; 
	    }

	    @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	    	
	    	// No action items are added, so clicks have nothing to handle.
	    	return true;
	    }

	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
	    	
	    	// Ending the mode restores a normal-mode adapter and refills it with the current
	    	// cursor in the same way.
	    	mSetlistSongAdapter =
	                new SetlistSongItemAdapter(getActivity(), 
	                		SetlistSongsFragment.this, SetlistSongsFragment.this, false, 
	                		mApp.getIsSetlistFeaturesEnabled(), mApp.getTheTheme(),
	                		SystemUtil.isTablet(getActivity()),
	                		mApp.getTheListSize());
	        
	        setListAdapter(mSetlistSongAdapter);
	        getLoaderManager().initLoader(SETLIST_LOADER, null, SetlistSongsFragment.this);

	    }

	}
	
	private void createShareIntent(){
		ContentResolver cr = getActivity().getContentResolver();

		Intent share = new Intent(android.content.Intent.ACTION_SEND);
    	share.setType("text/plain");
    			
    	SetlistItem item = SetlistDBAdapter.getSetlistFromId(cr, mSetlistID);
    	// The gig date is formatted with a full date style and a short time style in the default
    	// locale.
    	java.text.DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
    	    	
    	// The subject is the setlist name, gig location and formatted gig date, separated by
    	// spaces.
    	share.putExtra(Intent.EXTRA_SUBJECT, 
    			String.format("%s %s %s", 
    			item.getName(), item.getGigLocation(),
    			df.format(item.getGigDate())));
    			
    	Cursor c = SetlistSongDBAdapter.getSetlistSongItemsCursor(cr, mSetlistID);
    			
    	StringBuilder songlist = new StringBuilder();
    	// A null cursor leaves the shared text empty.
    	if (c != null) {
			if (c.moveToFirst()){
					
				do {
					SetlistSong ss = SetlistSongDBAdapter.getSetlistSongItemFromCursor(c);
					if (ss != null) {
	
						Song s = SongDBAdapter.getSongFromID(cr, ss.getSongID());
						if (s != null) {
							String song =""; 
							
							// Type 0 songs get their display number, name and any artist, genre
							// and key; for example "3: Song  - Artist - Rock - G". Other types
							// show only their name.
							if (s.getSongType() == 0L) {
								Artist artist = ArtistDBAdapter.getArtistByID(cr, s.getArtistID());
			                	String artistname = (artist != null) ? " - " + artist.getName() : ""; 
			                	
			                	Genre genre = GenreDBAdapter.getGenreByID(cr, s.getGenreID());
			                	String genrename = (genre != null) ? " - " + genre.getName() : ""; 
			                	String key = (s.getSongKey() != null) ? " - " + s.getSongKey() : ""; 
			                	song = String.format("%d: %s %s%s%s\r\n",  ss.getDisplaySequenceNum(), s.getName(), artistname, genrename, key);
			                	
			                	
							} else {
								song = String.format("%s\r\n", s.getName());
								
							}
							
							songlist.append(song);
							
						}
						
					}
					
		        } while (c.moveToNext());
	            
	         }	 
			
			// The cursor is closed here after the rows are read.
			c.close();
			
		}
		   
		share.putExtra(Intent.EXTRA_TEXT, songlist.toString());
		// The chooser lets the user pick the app that receives the plain-text setlist.
		startActivity(Intent.createChooser(share, "Insert share chooser title here"));
    	
	}

}
