/*
 * Shows setlists from a cursor and offers per-row actions. newView inflates one of five row
 * layouts chosen by the list-size setting and binds it. bindView reads a SetlistItem from the
 * current cursor row, shows its name and gig date, and tags the open icon with the setlist id.
 * Tapping that icon copies the id into the shared field mSetlistID and opens a dialog whose four
 * choices edit, open, clone or remove that setlist. bindView also rebuilds a QuickAction menu
 * offering the same four actions, and its listener reads the same shared field.
 */
package com.app.slh.Adapter;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.app.slh.Consts;
import com.app.slh.R;
import com.app.slh.SetlistEdit;
import com.app.slh.SetlistSongsActivity;
import com.app.slh.contentprovider.SetlistProvider;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.model.SetlistItem;
import com.app.slh.quickaction.ActionItem;
import com.app.slh.quickaction.QuickAction;

import java.text.DateFormat;
import java.util.Date;

public class SetlistItemAdapter extends CursorAdapter {
	private QuickAction mQuickActionListItem = null;
	private boolean mIsTablet = false;

	/**
	 * Id of the setlist last chosen through a row icon, or -1 before any choice; one field serves
	 * every row, so the dialog and the quick-action listener act on whichever row was tapped most
	 * recently.
	 */
	private long mSetlistID;
	private boolean _themeIsLight = true;
	/**
	 * Picks the row layout in newView; any value other than the four named sizes falls through to
	 * the small layout.
	 */
	private int _listSize = Consts.LIST_SIZE_SMALL;

	/**
	 * A new holder is built on every bind and stored as the view's tag; its views are looked up
	 * again each time.
	 */
	static class ViewHolder {
		RelativeLayout line;
		TextView text2View;
		TextView nameView;
		ImageView icon1View;
		ImageView icon2View;
		View icon3View;
		long setlistID;
	}

	public SetlistItemAdapter(Context context, boolean isTablet, boolean isLightTheme, int listSize) {
		// Starts with no cursor and flags 0, so CursorAdapter neither requeries automatically nor
		// registers a content observer; rows appear only once a cursor is supplied.
		super(context, null, 0);
		mIsTablet = isTablet;  
		mSetlistID = -1;
		_themeIsLight = isLightTheme;
		_listSize=listSize;
	}

	/**
	 * Builds the menu in the order edit, open, clone, remove and attaches a listener that reads
	 * mSetlistID when an action is clicked, not when the menu is built.
	 */
	private void initQuickActionItems(Context ctx, long qaSetlistID) {
		final Context context = ctx;
		ActionItem actionEdit = new ActionItem(R.id.quick_action_edit, ctx.getString(R.string.edit), ctx.getResources().getDrawable(R.drawable.ic_menu_edit));
		ActionItem actionRemove = new ActionItem(R.id.quick_action_remove, ctx.getString(R.string.removeaction), ctx.getResources().getDrawable(R.drawable.ic_menu_delete));
		ActionItem actionOpen = new ActionItem(R.id.quick_action_open, ctx.getString(R.string.open), ctx.getResources().getDrawable(R.drawable.ic_menu_list));

		mQuickActionListItem = new QuickAction(ctx);

		mQuickActionListItem.addActionItem(actionEdit);
		mQuickActionListItem.addActionItem(actionOpen);

		ActionItem actionClone = new ActionItem(R.id.quick_action_clone, ctx.getString(R.string.clone), ctx.getResources().getDrawable(R.drawable.ic_menu_copy));
		mQuickActionListItem.addActionItem(actionClone);
		mQuickActionListItem.addActionItem(actionRemove);

		// setup the action item click listener
		mQuickActionListItem.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(final QuickAction source, final int pos, final int actionId) {
				// Clicks are ignored until a row icon has set a setlist id.
				if(mSetlistID == -1) return;
				Long setlistIDLong = Long.valueOf(mSetlistID);
				// Edit the setlist
				if (actionId == R.id.quick_action_edit) {
					Intent i = new Intent(context, SetlistEdit.class);
					i.putExtra("_id", setlistIDLong);
					// The item URI is the provider's content URI plus "/" and the id, so id 42
					// gives CONTENT_URI/42; SetlistEdit receives both the id and this URI.
					Uri itemUri = Uri.parse(SetlistProvider.CONTENT_URI + "/" + setlistIDLong);
					i.putExtra("vnd.android.cursor.item/setlist", itemUri);
					context.startActivity(i);
				}
				else if (actionId == R.id.quick_action_remove) {
					ContentResolver resolver = context.getContentResolver();
					SetlistDBAdapter.removeItem(resolver, setlistIDLong); 
				}
				else if (actionId == R.id.quick_action_clone) {
					// clone item
					ContentResolver resolver = context.getContentResolver();
					SetlistDBAdapter.cloneSetlist(resolver, setlistIDLong);
				} else if (actionId == R.id.quick_action_open) {
					// open item - view setlists
					Intent i = new Intent(context, SetlistSongsActivity.class);
					i.putExtra("_id", setlistIDLong);
					context.startActivity(i);
				}
			}
		});
	}



	@Override
	public void bindView(View view, Context context, Cursor cur) {
		// Reads the row the cursor currently points at; CursorAdapter positions the cursor before
		// calling bindView.
		SetlistItem item = SetlistDBAdapter.getSetlistItemFromCursor(cur);
		String name = item.getName();
		long setlistID = item.getID();
		Date gigDate = item.getGigDate();

		ViewHolder holder = new ViewHolder();
		holder.setlistID = setlistID;
		holder.line = (RelativeLayout) view.findViewById(R.id.line);
		holder.nameView = (TextView) view.findViewById(R.id.text1);
		holder.text2View = (TextView) view.findViewById(R.id.text2);
		holder.icon1View = (ImageView) view.findViewById(R.id.text2_icon1);
		holder.icon2View = (ImageView) view.findViewById(R.id.text2_icon2);
		holder.icon3View = view.findViewById(R.id.icon_open);
		// The id is stored as a Long so the click handler can cast the tag straight back.
		holder.icon3View.setTag(Long.valueOf(item.getID()));

		// SHORT style for both date and time, in the default locale.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		String dateTime = df.format(gigDate);

		holder.text2View.setText(dateTime);
		holder.text2View.setVisibility(View.VISIBLE);
		holder.nameView.setText(name);
		view.setTag(holder);

		// init and load quick actions menu items for this item
		initQuickActionItems(context, setlistID);

		holder.icon3View.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The id is taken from the tapped icon's tag, not from the bound row, and kept in
				// the shared field that the dialog handler reads when a choice is made.
				mSetlistID = (Long)view.getTag();

				final Context context = view.getContext();
				// The order here fixes the dialog indexes handled below: 0 edit, 1 open, 2 clone,
				// 3 remove; the icons array must follow the same order.
				String items[] = {context.getString(R.string.edit), context.getString(R.string.open), context.getString(R.string.clone), context.getString(R.string.removeaction)};
				// Each icon has a light and a dark variant chosen by the theme flag passed to the
				// constructor.
				Integer icons[] = {_themeIsLight?R.drawable.ic_edit:R.drawable.ic_edit_dark,
						_themeIsLight?R.drawable.ic_open:R.drawable.ic_open_dark,
						_themeIsLight?R.drawable.ic_copy:R.drawable.ic_copy_dark,
						_themeIsLight?R.drawable.ic_delete:R.drawable.ic_delete_dark};

				ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(context, items, icons);
				final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
				builder.setTitle("Options");

				builder.setAdapter(adapter,  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0) {
							Intent i = new Intent(context, SetlistEdit.class);
							i.putExtra("_id", mSetlistID);
							Uri itemUri = Uri.parse(SetlistProvider.CONTENT_URI + "/" + mSetlistID);
							i.putExtra("vnd.android.cursor.item/setlist", itemUri);
							context.startActivity(i);
						} else if(which == 1) {
							Intent i = new Intent(context, SetlistSongsActivity.class);
							i.putExtra("_id", mSetlistID);
							context.startActivity(i);
						} else if(which == 2) {
							SetlistDBAdapter.cloneSetlist(context.getContentResolver(), mSetlistID);
						} else if(which == 3)  {
							SetlistDBAdapter.removeItem(context.getContentResolver(), mSetlistID);
						}
					}
				});

				final AlertDialog dialog = builder.create();
				dialog.show();

			}
		});
	}

	@Override
	public View newView(Context context, Cursor cur, ViewGroup parent) {
		View view;

		LayoutInflater li = LayoutInflater.from(context);

		// All five layouts are bound by the same bindView, so each must contain the ids it looks
		// up: line, text1, text2, text2_icon1, text2_icon2 and icon_open.
		if(_listSize == Consts.LIST_SIZE_EXTRA_LARGE) {
			view = li.inflate(R.layout.setlist_item_extra_large, parent, false);
		} else if(_listSize == Consts.LIST_SIZE_LARGE) {
			view = li.inflate(R.layout.setlist_item_large, parent, false);
		} else if(_listSize == Consts.LIST_SIZE_MEDIUM) {
			view = li.inflate(R.layout.setlist_item_med, parent, false);
		} else if(_listSize == Consts.LIST_SIZE_EXTRA_SMALL) {
			view = li.inflate(R.layout.setlist_item_extra_small, parent, false);
		} else  {
			// SMALL 
			view = li.inflate(R.layout.setlist_item, parent, false);
		}
		if (view != null) {
			bindView(view,context, cur);
		}
		bindView(view,context, cur);
		return view;
	}
}
