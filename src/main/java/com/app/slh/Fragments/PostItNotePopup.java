/*
 * Shows a PopupDetails note's text in a PopupWindow anchored to a parent view, opened from the
 * constructor. Touch-dragging moves the window and writes its coordinates back into the shared
 * PopupDetails, so later show() calls anchor at those offsets.
 */
package com.app.slh.Fragments;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.widget.PopupWindowCompat;

import com.app.slh.PopupDetails;
import com.app.slh.R;

public class PostItNotePopup {
	PopupWindow mPopupWindow;
	Activity mMainActivity;
	PopupDetails mPopupDetails;
	View mParentView;

	public PostItNotePopup(Activity activity, View parentView, PopupDetails popupDetails) {
		mMainActivity = activity;
		mParentView = parentView;

		LayoutInflater layoutInflater = (LayoutInflater) mMainActivity.getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.popup, null);
		mPopupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mPopupDetails = popupDetails;
		TextView textView = (TextView) popupView.findViewById(R.id.popuptext);
		textView.setText(mPopupDetails.notes);

		// make it draggable within entire activity screen
		popupView.setOnTouchListener(new View.OnTouchListener() {
			// orgX/orgY hold where the finger went down inside the popup, so the window moves
			// without jumping to the finger.
			int orgX, orgY;
			int offsetX, offsetY;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					orgX = (int) event.getX();
					orgY = (int) event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					offsetX = (int) event.getRawX() - orgX;
					offsetY = (int) event.getRawY() - orgY;
					// Example: pressed at (20,10) inside the popup, then moved to raw screen
					// (300,500), gives (280,490). The -1 sizes keep the current width and height.
					mPopupWindow.update(offsetX, offsetY, -1, -1, true);
					mPopupDetails.offsetX = offsetX;
					mPopupDetails.offsetY = offsetY;
					break;
				}
				// Consuming every event, ACTION_DOWN included, keeps the later move events coming
				// to this listener.
				return true;
			}
		});
		this.show();
	}
	
	public void dismiss() {
		mPopupWindow.dismiss();
	}
	
	public void dismissAndSaveVisibility() {
		mPopupWindow.dismiss();
	}
	
	public void show() {
		// Offsets come from PopupDetails, including any left by an earlier drag; TOP|START sets
		// the alignment against the anchor.
		PopupWindowCompat.showAsDropDown(mPopupWindow, mParentView, mPopupDetails.offsetX, mPopupDetails.offsetY, Gravity.TOP | Gravity.START);
	}
	
}
