/*
 * Shows a two-row menu, modify and delete, with each row a name and a description drawn from
 * string resources, and reports which row was tapped. onCreate builds the rows, and a nested
 * ArrayAdapter draws each one from the row layout. A tap stores the row position and calls the
 * listener given to setOnDismissListener with this dialog. It then dismisses the dialog, so the
 * caller reads getSelectedItem inside that callback.
 */
package com.belronia.SetTestInfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belronia.module.ExLog;
import com.belronia.rma.R;

import java.util.ArrayList;

public final class InBuildingItemDialog extends Dialog implements OnDismissListener {

	Context										mContext;
	/**
	 * Holds the position of the last tapped row, 0 until a tap; the listener reads it through
	 * getSelectedItem.
	 */
	private int									selectItem;
	private OnDismissListener					mListener;
	private String								planName;
	private ArrayList<SubItemDialogList>		subItemDialog_ArrayList			= new ArrayList<SubItemDialogList>();
	private SubItemDialog_ArrayAdapter			subItemDialog_ArrayAdapter;

	public InBuildingItemDialog(Context context) {
		super(context);
		mContext = context;
	}

	public InBuildingItemDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.inbuilding_itemdialog);

		String Item = mContext.getResources().getString(R.string.popup_modify);
		String Item2 = mContext.getResources().getString(R.string.popup_delete);

		String Description = mContext.getResources().getString(R.string.building_info_modify);
		String Description2 = mContext.getResources().getString(R.string.building_info_delete);

		SubItemDialogList list1 = new SubItemDialogList(Item, Description);
		SubItemDialogList list2 = new SubItemDialogList(Item2, Description2);

		// Rows are added modify first and delete second, so their positions are 0 and 1; these
		// must line up with BTN_MODIFY and BTN_DELETE in the click switch.
		subItemDialog_ArrayList.add(list1);
		subItemDialog_ArrayList.add(list2);

		ListView listView = findViewById(R.id.lv_building_info_Item);

		subItemDialog_ArrayAdapter = new SubItemDialog_ArrayAdapter(mContext,
				R.layout.inbuilding_itemdialog_row, subItemDialog_ArrayList);

		listView.setOnItemClickListener(onItemClickListener);

		listView.setAdapter(subItemDialog_ArrayAdapter);
	}

	// Name and description shown in one row of the list
	class SubItemDialogList {
		private String	mItem;
		private String	mDescription;

		public SubItemDialogList(String mItem, String mDescription) {
			this.mItem = mItem;
			this.mDescription = mDescription;
		}

		public String getItem() {
			return mItem;
		}

		public String getDescription() {
			return mDescription;
		}

	}

	class SubItemDialog_ArrayAdapter extends ArrayAdapter<SubItemDialogList> {

		Context	context;

		SubItemDialog_ArrayAdapter(Context context, int textViewResourceID,
				ArrayList<SubItemDialogList> subItemDialog_ArrayList) {

			super(context, textViewResourceID, subItemDialog_ArrayList);
			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			if (v == null) {
				// The cast needs the dialog to be built with an Activity context; any other
				// Context type fails here.
				LayoutInflater vi = ((Activity) context).getLayoutInflater();
				v = vi.inflate(R.layout.inbuilding_itemdialog_row, null);
			}

			// Reads the dialog's own list rather than calling getItem, which gives the same row
			// because that list is the one passed to the adapter.
			SubItemDialogList m = subItemDialog_ArrayList.get(position);

			if (m != null) {
				TextView line1 = v.findViewById(R.id.tv_building_info_Item_name);
				TextView line2 = v.findViewById(R.id.tv_building_info_description);

				if (line1 != null) {
					line1.setText(m.getItem());
				}

				if (line2 != null) {
					line2.setText(m.getDescription());
				}
			}

			return v;
		}
	}

	private android.widget.AdapterView.OnItemClickListener	onItemClickListener	= new AdapterView.OnItemClickListener() {

																					@Override
																					public void onItemClick(
																							AdapterView<?> parent,
																							View view,
																							int position,
																							long id) {
																						// A position matching neither constant does nothing
																						// and leaves the dialog open.
																						switch (position) {
																						case SetInBuildingInfoActivity.BTN_MODIFY:
																							ExLog
																							.i("BTN_MODIFY");
																							// selectItem is set before the listener runs, so
																							// getSelectedItem already returns the tapped row
																							// inside the callback; the listener runs before
																							// dismiss, while the dialog is still showing.
																							selectItem = position;
																							if (mListener != null) {
																								mListener
																								.onDismiss(InBuildingItemDialog.this);
																							}
																							InBuildingItemDialog.this.dismiss();
																							break;
																						case SetInBuildingInfoActivity.BTN_DELETE:
																							ExLog
																							.i("BTN_DELETE");
																							selectItem = position;
																							if (mListener != null) {
																								mListener
																								.onDismiss(InBuildingItemDialog.this);
																							}
																							InBuildingItemDialog.this.dismiss();
																							break;
																						}



																					}

																				};

	/**
	 * Overrides the Dialog method and keeps the listener here without passing it on to Dialog, so
	 * it is called only from a row tap, not when the dialog is closed by Back or by a touch
	 * outside.
	 */
	public void setOnDismissListener(OnDismissListener $listener) {

		mListener = $listener;
	}

	public int getSelectedItem() {
		return selectItem;
	}

	public String getPlanName() {
		return planName;
	}

	public void onDismiss(DialogInterface dialog) {
	}
}
