/*
 * Shows a form for one building's address, name, floor range, floor, point and coordinates, and
 * returns what was entered to the activity that started it. onCreate reads the TYPE extra: MODIFY
 * fills the fields from the incoming extras, and any other value starts the form empty. One shared
 * click listener handles three buttons. OK checks the required fields and returns them as extras
 * with RESULT_OK, Cancel closes, and the GPS button copies the current position and address from
 * Global.GPS into the form.
 */
package com.belronia.SetTestInfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belronia.module.Global;
import com.belronia.rma.R;

public class AddInBuildingInfoActivity extends Activity {

	/**
	 * These keys name the extras exchanged with the launching activity, both in the incoming
	 * intent and in the result, so a change here must be matched on that side.
	 */
	private final String			TYPE							= "TYPE";
	private final String			ADD								= "ADD";
	private final String			MODIFY							= "MODIFY";

	private final String			BUILDING_ADDRESS				= "Address";
	private final String			BUILDING_NAME					= "Name";
	private final String			BUILDING_TOTALFLOORTOP			= "TotalFloorTop";
	private final String			BUILDING_TOTALFLOORBOTTOM		= "TotalFloorBottom";
	private final String			BUILDING_FLOOR					= "Floor";
	private final String			BUILDING_POINT					= "Point";
	private final String			BUILDING_LATITUDE				= "Latitude";
	private final String			BUILDING_LONGITUDE				= "Longitude";

	private EditText				mBuildingAddress				= null;
	private EditText				mBuildingName					= null;
	private EditText				mBuildingFloorMax				= null;
	private EditText				mBuildingFloorMin				= null;
	private EditText				mBuildingFloor					= null;
	private EditText				mBuildingPoint					= null;

	private Button					mBuildingGetGPS					= null;
	private EditText				mBuildingLatitude				= null;
	private EditText				mBuildingLongitude				= null;

	private Button					mOK								= null;
	private Button					mCancel							= null;

	/**
	 * Set from the incoming TYPE and echoed back as TYPE on OK, so the caller can tell a new
	 * building from an edited one.
	 */
	private boolean					isAdd							= true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.building_info_dialog);

		// Marks the result cancelled up front, so leaving by Cancel, Back or any finish other than
		// a valid OK returns RESULT_CANCELED with no data.
		setResult(RESULT_CANCELED);

		mBuildingAddress = findViewById(R.id.building_base_info_building_address);
		mBuildingName = findViewById(R.id.building_base_info_building_name);

		mBuildingFloorMin = findViewById(R.id.building_base_info_building_floor_min);
		mBuildingFloorMax = findViewById(R.id.building_base_info_building_floor_max);
		mBuildingFloor = findViewById(R.id.building_base_info_building_floor);
		mBuildingPoint = findViewById(R.id.building_base_info_building_point);

		mBuildingGetGPS = findViewById(R.id.building_base_info_get_gps);
		mBuildingLatitude = findViewById(R.id.building_base_info_gps_latitude);
		mBuildingLongitude = findViewById(R.id.building_base_info_gps_longitude);

		mOK = findViewById(R.id.building_base_info_ok);
		mCancel = findViewById(R.id.building_base_info_cancel);

		Intent intent = getIntent();

		String type = intent.getStringExtra(TYPE);

		// The intent must carry TYPE, since equals is called on it directly; any value other than
		// MODIFY, ADD included, opens an empty form in add mode.
		if (type.equals(MODIFY)) {
			mBuildingAddress.setText(intent.getStringExtra(BUILDING_ADDRESS));
			mBuildingName.setText(intent.getStringExtra(BUILDING_NAME));
			mBuildingFloorMax.setText(intent.getStringExtra(BUILDING_TOTALFLOORTOP));
			mBuildingFloorMin.setText(intent.getStringExtra(BUILDING_TOTALFLOORBOTTOM));
			mBuildingFloor.setText(intent.getStringExtra(BUILDING_FLOOR));
			mBuildingPoint.setText(intent.getStringExtra(BUILDING_POINT));
			mBuildingLatitude.setText(intent.getStringExtra(BUILDING_LATITUDE));
			mBuildingLongitude.setText(intent.getStringExtra(BUILDING_LONGITUDE));

			isAdd = false;
		} else {
			isAdd = true;
		}

		mOK.setOnClickListener(onClickListener);
		mCancel.setOnClickListener(onClickListener);
		mBuildingGetGPS.setOnClickListener(onClickListener);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			String address;
			String name;
			String floorMax;
			String floorMin;
			String floor;
			String point;
			String latitude;
			String longitude;

			switch (v.getId()) {

			case R.id.building_base_info_ok:

				address = mBuildingAddress.getText().toString();
				name = mBuildingName.getText().toString();
				floorMax = mBuildingFloorMax.getText().toString();
				floorMin = mBuildingFloorMin.getText().toString();
				floor = mBuildingFloor.getText().toString();
				point = mBuildingPoint.getText().toString();
				latitude = mBuildingLatitude.getText().toString();
				longitude = mBuildingLongitude.getText().toString();

				// Address, name, both floor bounds, floor and point are required; the floor values
				// stay strings and are not checked as numbers here, so a value such as "B2"
				// passes.
				if (address.equals("") || name.equals("") || floorMax.equals("")
						|| floorMin.equals("") || floor.equals("") || point.equals("")) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.building_info_input), Toast.LENGTH_SHORT)
							.show();

				} else {
					Intent intent = new Intent();
					if (isAdd) {
						intent.putExtra(TYPE, ADD);
					} else {
						intent.putExtra(TYPE, MODIFY);
					}
					// Coordinates are sent as a pair: if either is blank both become "0.0", so
					// latitude "37.5" with an empty longitude is sent as 0.0 and 0.0.
					if (latitude.equals("") || longitude.equals("")) {
						latitude = "0.0";
						longitude = "0.0";
					}
					// 전달할 정보가 있다면 입력한다.
					intent.putExtra(BUILDING_ADDRESS, address);
					intent.putExtra(BUILDING_NAME, name);
					intent.putExtra(BUILDING_TOTALFLOORTOP, floorMax);
					intent.putExtra(BUILDING_TOTALFLOORBOTTOM, floorMin);
					intent.putExtra(BUILDING_FLOOR, floor);
					intent.putExtra(BUILDING_POINT, point);
					intent.putExtra(BUILDING_LATITUDE, latitude);
					intent.putExtra(BUILDING_LONGITUDE, longitude);

					// Only this branch replaces the cancelled result, and finish follows so the
					// caller receives the intent straight away.
					setResult(RESULT_OK, intent);
					finish();
				}
				break;

			case R.id.building_base_info_cancel:
				finish();
				break;

			case R.id.building_base_info_get_gps:
				// Fill in the current GPS position and address
				mBuildingLatitude.setText(String.valueOf(Global.GPS.Latitude));
				// The values are whatever Global.GPS holds at the moment of the tap, written as
				// text, and the user can still edit them before pressing OK.
				mBuildingLongitude.setText(String.valueOf(Global.GPS.Longitude));
				mBuildingAddress.setText(Global.GPS.Address);

			default:
				break;
			}
		}
	};
}
