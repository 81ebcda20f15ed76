/*
 * Feeds a navigation drawer list from a list of items that are either section headers or ordinary
 * entries. getView looks up the item at the position and asks isSection() which kind it is. It
 * casts the item to NavDrawerSection or NavDrawerItem and inflates a new row from the matching
 * layout on every call. It then fills in the title and, for entries, the icon and counter. Count,
 * item and id all come straight from the list passed to the constructor.
 */
package com.app.slh.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.slh.Adapter.Items.Item;
import com.app.slh.Adapter.Items.NavDrawerItem;
import com.app.slh.Adapter.Items.NavDrawerSection;
import com.app.slh.R;

import java.util.ArrayList;

public class NavDrawerListAdapter extends BaseAdapter {
    
    private Context context;
    private ArrayList<Item> navDrawerItems;
    private LayoutInflater mInflater;
    
    public NavDrawerListAdapter(Context context, ArrayList<Item> navDrawerItems){
        this.context = context;
        // Also override getItemViewType of baseAdaptor, if different.
        this.navDrawerItems = navDrawerItems;
        mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    @Override
    public int getCount() {
        return navDrawerItems.size();
    }
 
    @Override
    public Object getItem(int position) {       
        return navDrawerItems.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and change if items are
        // inserted or moved.
        return position;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	Item item = navDrawerItems.get(position);
        // A null entry skips both branches, and the view passed in is returned unchanged, which
        // may itself be null.
        if (item != null) {
            if (item.isSection()) {
        		NavDrawerSection itemSection = (NavDrawerSection)item;
        		
        		// need a view
        		convertView = mInflater.inflate(R.layout.drawer_list_item_section, parent, false);
				// Header rows lose click and long-click handling so they don't act like selectable
				// entries.
				convertView.setOnClickListener(null);
				convertView.setOnLongClickListener(null);
				convertView.setLongClickable(false);
				TextView txtTitle = (TextView) convertView.findViewById(R.id.list_item_section_text);
  
            	// displaying the title
            	String theTitle = itemSection.getTitle();
                txtTitle.setText(theTitle); 
                txtTitle.setTextColor(Color.WHITE);
            } else {
            	NavDrawerItem drawerItem = (NavDrawerItem)item;
            	
            	// Inflate the item view
            	convertView = mInflater.inflate(R.layout.drawer_list_item, parent, false);
          
            	ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
                TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
                TextView txtCount = (TextView) convertView.findViewById(R.id.counter);
                
                // displaying the icon
                imgIcon.setImageResource(drawerItem.getIcon()); 
                
                // displaying the title
                String theTitle = drawerItem.getTitle();
                txtTitle.setText(theTitle);
                
                // show count if it is visible
                if(drawerItem.getCounterVisibility()) {
                	// The counter is only hidden in the else branch; no reset to visible is needed
                	// because each row is freshly inflated.
                	txtCount.setText(drawerItem.getCount());
                } else {
                	// hide count
                	txtCount.setVisibility(View.GONE);
                }
            }
            
        }
            
        return convertView; 
    }
    
}
