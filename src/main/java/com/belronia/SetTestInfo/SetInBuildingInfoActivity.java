/*
 * Keeps a list of buildings in a private SharedPreferences file and lets the user pick, add, edit
 * or delete them. The file holds a count, the picked index, and one string per building with eight
 * fields joined by '½'. setEvent loads those strings into mInBuildingInfo, which
 * BuildingNameAdapter shows. A tap picks a row and saves its index. A long press opens
 * InBuildingItemDialog, and its dismissal calls setBuildingInfo to edit or delete that row. Add
 * and edit run AddInBuildingInfoActivity, and onActivityResult applies what it returns. Every
 * change ends in saveBuildingInfo, which rewrites the whole file and refreshes the list.
 * mSelectedLongPosition links the long press, the dialog and the edit result, so it must still
 * point at the row when that result arrives.
 */
package com.belronia.SetTestInfo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belronia.module.Global;
import com.belronia.module.Global.InBuildingInfo;
import com.belronia.rma.R;

import java.util.ArrayList;

public class SetInBuildingInfoActivity extends Activity {

	/**
	 * Codes that the dialog's choice is compared with. setBuildingInfo treats BTN_MODIFY as edit
	 * and every other value, not only BTN_DELETE, as delete.
	 */
	public final static int BTN_MODIFY = 0;
	public final static int BTN_DELETE = 1;

	/**
	 * Add and edit share this request code; onActivityResult tells them apart by the TYPE extra,
	 * not by the code.
	 */
	private final int REQUEST_ADD = Global.REQUEST_ADD_INBUILDING_INFO;
	
	private final String TYPE = "TYPE";
	private final String ADD = "ADD";
	private final String MODIFY = "MODIFY";
	
	/**
	 * Extra keys for the eight building fields. They are used both when sending a row to
	 * AddInBuildingInfoActivity and when reading its result.
	 */
	private final String BUILDING_ADDRESS = "Address";
	private final String BUILDING_NAME = "Name";
	private final String BUILDING_TOTALFLOORTOP = "TotalFloorTop";
	private final String BUILDING_TOTALFLOORBOTTOM = "TotalFloorBottom";
	private final String BUILDING_FLOOR = "Floor";
	private final String BUILDING_POINT = "Point";
	private final String BUILDING_LATITUDE = "Latitude";
	private final String BUILDING_LONGITUDE = "Longitude";
	
	private Context mContext;
	private Button mInBuildingAddBtn;
	private ListView mListview;
	private BuildingNameAdapter mBuildingNameAdapter;
	private TextView mSelectBuildingTv;
	/**
	 * The same ArrayList is handed to BuildingNameAdapter, so changes made here appear once
	 * notifyDataSetChanged runs.
	 */
	private ArrayList<InBuildingInfo> mInBuildingInfo = new ArrayList<InBuildingInfo>();
	/**
	 * Index of the tapped row, saved as the selected index; -1 means none.
	 */
	private int mSelectedPosition = 0;
	/**
	 * Row last long-pressed, which is the target of edit and delete. It is read again when the
	 * edit result comes back.
	 */
	private int mSelectedLongPosition = 0;
	private SharedPreferences mSharedPreferences = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.inbuilding_dialog);

		mContext = this;
		
		setEvent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void setEvent() {
		mInBuildingAddBtn = findViewById(R.id.btn_inbuilding_add);
		mListview = findViewById(R.id.lv_inbuilding_list);
		mSelectBuildingTv = findViewById(R.id.tv_select_building);
		
		mSharedPreferences = getSharedPreferences("SharedPreferencesInbuildingInfo", Context.MODE_PRIVATE);

		// setEvent rebuilds the list from storage, so any earlier entries are dropped first.
		mInBuildingInfo.clear();
	
		int maxBuildingCount = mSharedPreferences.getInt("InbuildingInfo_BuildingCount", 0);
		
		// Each building is stored as one string with its eight fields separated by '½'
        for(int i = 0; i < maxBuildingCount; i++)
        {
        	// The entry is added before its string is checked. A stored string that does not split
        	// into exactly eight parts still gives a row with default fields, which keeps list
        	// indexes matched to the stored keys.
        	InBuildingInfo data = new InBuildingInfo();
        	mInBuildingInfo.add(data);
        	
        	// The limit of -1 keeps trailing empty fields. "A½B½1½0½1½2½½" splits into 8 parts
        	// with the last two empty; the default split would drop them, leaving 6 parts, and the
        	// row would keep its defaults.
        	String[] inbuilding_data = mSharedPreferences.getString("InbuildingInfo_BuildingList"+String.valueOf(i),"").split("½", -1);
        	if(inbuilding_data.length==8)
        	{
	        	mInBuildingInfo.get(i).Address = inbuilding_data[0];
	        	mInBuildingInfo.get(i).Name = inbuilding_data[1];
	        	mInBuildingInfo.get(i).TotalFloorTop = inbuilding_data[2];
	    		mInBuildingInfo.get(i).TotalFloorBottom = inbuilding_data[3];
	    		mInBuildingInfo.get(i).Floor = inbuilding_data[4];
	    		mInBuildingInfo.get(i).Point = inbuilding_data[5];
	    		mInBuildingInfo.get(i).Latitude = inbuilding_data[6];
	    		mInBuildingInfo.get(i).Longitude = inbuilding_data[7];
        	}
        }

        int nSelectedIndex = mSharedPreferences.getInt("InbuildingInfo_BuildingSelectedIndex", -1);
        // The index is kept even when it is out of range; only the label is guarded.
        mSelectedPosition = nSelectedIndex;
        if(nSelectedIndex >= 0 && nSelectedIndex < mInBuildingInfo.size())
        {
        	 mSelectBuildingTv.setText(mInBuildingInfo.get(nSelectedIndex).Name);
        }
        
		mBuildingNameAdapter = new BuildingNameAdapter(this,R.layout.inbuilding_dialog_row, mInBuildingInfo);
		mListview.setAdapter(mBuildingNameAdapter);

		mInBuildingAddBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), AddInBuildingInfoActivity.class);
				intent.putExtra(TYPE, ADD);
				startActivityForResult(intent, REQUEST_ADD);			
			}
		});

		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				mSelectedPosition = position;
				// The label shows the name taken from the row at tap time; it is not tied to the
				// row later.
				mSelectBuildingTv.setText(mInBuildingInfo.get(mSelectedPosition).Name);

				SharedPreferences.Editor spEditor = mSharedPreferences.edit();
				spEditor.putInt("InbuildingInfo_BuildingSelectedIndex", mSelectedPosition);
				spEditor.commit();				
			}
		});

		mListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				mSelectedLongPosition = position;
				InBuildingItemDialog inBuildingItemDialog = new InBuildingItemDialog(mContext);
				inBuildingItemDialog.setOnDismissListener(onInBuildingItemDialogDismissListener);
				inBuildingItemDialog.show();
				// false means the long press is reported as not consumed.
				return false;
			}
		});
	}

	/**
	 * Acts on every dismissal of the dialog and passes its selection straight to setBuildingInfo.
	 */
	DialogInterface.OnDismissListener onInBuildingItemDialogDismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog){			
			int selectedItem = ((InBuildingItemDialog) dialog).getSelectedItem();
			setBuildingInfo(selectedItem);			
		}
	};
	
	

	/**
	 * Wraps the same list as mInBuildingInfo, so position N here is building N.
	 */
	private class BuildingNameAdapter extends ArrayAdapter<InBuildingInfo>{

		private int resourceId;
		private ArrayList<InBuildingInfo> items;

		public BuildingNameAdapter(Context context, int resourceId, ArrayList<InBuildingInfo> items) {
			super(context, resourceId, items);
			this.resourceId = resourceId;
			this.items = items;
		}

		public void add(InBuildingInfo object) {
			super.add(object);
			items.add(object);
		}

		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		/**
		 * Reuses convertView when the list offers one and inflates the row layout only when it is
		 * null. The index shown is 1-based: position 0 shows "1".
		 */
		public View getView(int position, View convertView, ViewGroup parent){
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(resourceId, null);
			}

			InBuildingInfo item = items.get(position);			
			if(item != null){
				TextView index = v.findViewById(R.id.tv_index);
				TextView buildingName = v.findViewById(R.id.tv_building_name);
				TextView buildingAddress = v.findViewById(R.id.tv_building_address);
				
				index.setText(String.valueOf(position+1));
				buildingName.setText(item.Name);
				buildingAddress.setText(item.Address);
			}			
			return v;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result changes nothing and saves nothing. An OK result must carry a TYPE
		// extra.
		if(resultCode == RESULT_OK){
			// MODIFY overwrites the long-pressed row in place; any other TYPE appends a new
			// building at the end.
			if(data.getStringExtra(TYPE).equals(MODIFY))
			{
				mInBuildingInfo.get(mSelectedLongPosition).Address = data.getStringExtra(BUILDING_ADDRESS);
				mInBuildingInfo.get(mSelectedLongPosition).Name = data.getStringExtra(BUILDING_NAME);
				mInBuildingInfo.get(mSelectedLongPosition).TotalFloorTop = data.getStringExtra(BUILDING_TOTALFLOORTOP);
				mInBuildingInfo.get(mSelectedLongPosition).TotalFloorBottom = data.getStringExtra(BUILDING_TOTALFLOORBOTTOM);
				mInBuildingInfo.get(mSelectedLongPosition).Floor = data.getStringExtra(BUILDING_FLOOR);
				mInBuildingInfo.get(mSelectedLongPosition).Point = data.getStringExtra(BUILDING_POINT);
				mInBuildingInfo.get(mSelectedLongPosition).Latitude = data.getStringExtra(BUILDING_LATITUDE);						
				mInBuildingInfo.get(mSelectedLongPosition).Longitude = data.getStringExtra(BUILDING_LONGITUDE);						
			}
			else
			{
				InBuildingInfo item = new InBuildingInfo();
				mInBuildingInfo.add(item);
				
				// The item just appended is the last one.
				int Index = mInBuildingInfo.size()-1;
				mInBuildingInfo.get(Index).Address = data.getStringExtra(BUILDING_ADDRESS);
				mInBuildingInfo.get(Index).Name = data.getStringExtra(BUILDING_NAME);
				mInBuildingInfo.get(Index).TotalFloorTop = data.getStringExtra(BUILDING_TOTALFLOORTOP);
				mInBuildingInfo.get(Index).TotalFloorBottom = data.getStringExtra(BUILDING_TOTALFLOORBOTTOM);
				mInBuildingInfo.get(Index).Floor = data.getStringExtra(BUILDING_FLOOR);
				mInBuildingInfo.get(Index).Point = data.getStringExtra(BUILDING_POINT);
				mInBuildingInfo.get(Index).Latitude = data.getStringExtra(BUILDING_LATITUDE);						
				mInBuildingInfo.get(Index).Longitude = data.getStringExtra(BUILDING_LONGITUDE);						
			}
			
			saveBuildingInfo();
		}		
	}

	/**
	 * Edit passes the row's eight fields to AddInBuildingInfoActivity and waits for
	 * onActivityResult. Delete removes the row at once and saves.
	 */
	private void setBuildingInfo(int nKind){
		if(nKind == BTN_MODIFY)
		{			
			Intent intent = new Intent(getApplicationContext(), AddInBuildingInfoActivity.class);
			intent.putExtra(TYPE, MODIFY);			
			intent.putExtra(BUILDING_ADDRESS, mInBuildingInfo.get(mSelectedLongPosition).Address);
			intent.putExtra(BUILDING_NAME, mInBuildingInfo.get(mSelectedLongPosition).Name);
			intent.putExtra(BUILDING_TOTALFLOORTOP, mInBuildingInfo.get(mSelectedLongPosition).TotalFloorTop);
			intent.putExtra(BUILDING_TOTALFLOORBOTTOM, mInBuildingInfo.get(mSelectedLongPosition).TotalFloorBottom);
			intent.putExtra(BUILDING_FLOOR, mInBuildingInfo.get(mSelectedLongPosition).Floor);
			intent.putExtra(BUILDING_POINT, mInBuildingInfo.get(mSelectedLongPosition).Point);
			intent.putExtra(BUILDING_LATITUDE, mInBuildingInfo.get(mSelectedLongPosition).Latitude);
			intent.putExtra(BUILDING_LONGITUDE, mInBuildingInfo.get(mSelectedLongPosition).Longitude);
			startActivityForResult(intent, REQUEST_ADD);	
		}else
		{
			// Removing a row shifts every later row up by one, so the selected index must be
			// adjusted below.
			mInBuildingInfo.remove(mSelectedLongPosition);
			
			// Deleting the selected row clears the selection, which is saved as -1. Deleting a
			// row above it moves the selection up one.
			if(mSelectedPosition == mSelectedLongPosition)
			{
				mSelectedPosition = -1;
			}
			else if(mSelectedPosition > mSelectedLongPosition)
			{
				mSelectedPosition--;
			}
			
			saveBuildingInfo();
		}			
	}
	
	private void saveBuildingInfo(){
		SharedPreferences.Editor spEditor = mSharedPreferences.edit();
		
		// Clearing first drops keys beyond the new count. After going from 4 buildings to 3, no
		// stale BuildingList3 entry remains to be read later.
		spEditor.clear();
		spEditor.putInt("InbuildingInfo_BuildingCount", mInBuildingInfo.size());
		spEditor.putInt("InbuildingInfo_BuildingSelectedIndex", mSelectedPosition);

		String inbuilding_data = "";
		for(int i = 0; i < mInBuildingInfo.size(); i++)
	    { 	    	
    		// The field order here must match the indexes read in setEvent. A field containing '½'
    		// splits into more than eight parts on load, so that row comes back with default
    		// fields.
    		inbuilding_data = mInBuildingInfo.get(i).Address + "½"; 
    		inbuilding_data += mInBuildingInfo.get(i).Name + "½";
    		inbuilding_data += mInBuildingInfo.get(i).TotalFloorTop + "½";
    		inbuilding_data += mInBuildingInfo.get(i).TotalFloorBottom + "½";
    		inbuilding_data += mInBuildingInfo.get(i).Floor + "½";
    		inbuilding_data += mInBuildingInfo.get(i).Point + "½";
    		inbuilding_data += mInBuildingInfo.get(i).Latitude + "½";
    		inbuilding_data += mInBuildingInfo.get(i).Longitude;
    		
    		spEditor.putString("InbuildingInfo_BuildingList"+String.valueOf(i), inbuilding_data);     	     	    		        	
	    }
		
		// commit writes synchronously before the label check and the refresh.
		spEditor.commit();
	
		// The label is matched by name, not index. If the picked building is renamed, no row has
		// the old name and the label is blanked rather than showing the new one. If another
		// building shares the old name, the label stays.
		boolean bCheckName = false;
		
		for(int i = 0; i < mInBuildingInfo.size(); i++)
	    { 			      	
		      if(mInBuildingInfo.get(i).Name.equals(mSelectBuildingTv.getText().toString()))
		      {
		    	  bCheckName = true;				    	  
		      }
	    }
		
		if(bCheckName == false)
		{
			mSelectBuildingTv.setText("");
		}
		
		// Callers here already run on the UI thread, where runOnUiThread runs the Runnable
		// immediately.
		runOnUiThread(updateListView);
	}
	
	private Runnable updateListView = new Runnable(){
		public void run() {
			mBuildingNameAdapter.notifyDataSetChanged();
		}
	};
	
}
