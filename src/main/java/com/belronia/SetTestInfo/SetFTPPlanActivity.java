/*
 * Edits the FTP test plan kept in Global.PlanInfo. On open, setEvent copies the stored flags, the
 * four numbers and the direction index into the views. The spinner only updates mPlanTestType, so
 * Global changes only on Save. Save stores the two check-box states at once; with plan use on, it
 * requires four non-empty numeric fields before writing the numbers and the type and finishing
 * with RESULT_OK. Cancel finishes with RESULT_CANCELED.
 */
package com.belronia.SetTestInfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.belronia.module.Global;
import com.belronia.rma.R;

public class SetFTPPlanActivity extends Activity {

	/**
	 * Index into the four-entry direction list built in setEvent. It is read from Global on load
	 * and written back only by a Save that passes every check.
	 */
	private int mPlanTestType = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_ftp_plan);
		
		// RESULT_CANCELED is what the caller gets if the screen is left with Back instead of a
		// button.
		setResult(RESULT_CANCELED);
		setEvent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setEvent() {		
		CheckBox vcl_use_plan = findViewById(R.id.use_plan);
		EditText vcl_call_count = findViewById(R.id.call_count);
		EditText vcl_setup_time = findViewById(R.id.setup_time);
		EditText vcl_traffic_time = findViewById(R.id.traffic_time);
		EditText vcl_idle_time = findViewById(R.id.idle_time);
		Spinner vcl_plan_test_type = findViewById(R.id.plan_test_type);
		CheckBox vcl_inbuilding = findViewById(R.id.inbuilding_test);
		
		vcl_use_plan.setChecked(Global.PlanInfo.useFTPPlan);
		vcl_call_count.setText(String.valueOf(Global.PlanInfo.FTP_CallCount));
		vcl_setup_time.setText(String.valueOf(Global.PlanInfo.FTP_SetupTime));
		vcl_traffic_time.setText(String.valueOf(Global.PlanInfo.FTP_TrafficTime));
		vcl_idle_time.setText(String.valueOf(Global.PlanInfo.FTP_IdleTime));
		mPlanTestType = Global.PlanInfo.FTP_TestType;
		vcl_inbuilding.setChecked(Global.PlanInfo.isInbuilding);
		
		// The array order fixes the number that is stored: picking "UP-DOWN" is position 2, so
		// FTP_TestType becomes 2.
		String[] value = { "UP", "DOWN", "UP-DOWN", "DOWN-UP"};				
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, value);   
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vcl_plan_test_type.setAdapter(spinnerArrayAdapter);
        // Preselects the stored type, so a Save that never touches the spinner writes the same
        // value back.
        vcl_plan_test_type.setSelection(mPlanTestType, true);
        vcl_plan_test_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Only remembers the choice; Global.PlanInfo is left alone until Save.
				mPlanTestType = position;
			}

			public void onNothingSelected(AdapterView<?> adapterView) {}        	
        });
		
		Button vcl_btnSave = findViewById(R.id.btn_save);
		vcl_btnSave.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				CheckBox vcl_use_plan = findViewById(R.id.use_plan);
				EditText vcl_call_count = findViewById(R.id.call_count);
				EditText vcl_setup_time = findViewById(R.id.setup_time);
				EditText vcl_traffic_time = findViewById(R.id.traffic_time);
				EditText vcl_idle_time = findViewById(R.id.idle_time);
				CheckBox vcl_inbuilding = findViewById(R.id.inbuilding_test);
				
				// Both flags are stored before the fields are checked, so they stay changed in
				// Global even when the check below keeps the screen open.
				Global.PlanInfo.useFTPPlan = vcl_use_plan.isChecked();
				Global.PlanInfo.isInbuilding = vcl_inbuilding.isChecked();
				
				if(vcl_use_plan.isChecked() == true)
				{
					// Only empty text is caught here. Text such as "-", or a number outside int
					// range, passes this test and fails in Integer.valueOf instead.
					if(vcl_call_count.getText().toString().equals("") ||
					   vcl_setup_time.getText().toString().equals("") ||
					   vcl_traffic_time.getText().toString().equals("") ||
					   vcl_idle_time.getText().toString().equals(""))
					{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.plan_info_input), Toast.LENGTH_SHORT ).show();						
					}
					else
					{
						// The fields are assigned one at a time. With call count "5" and setup
						// time "x", FTP_CallCount is already 5 when the exception reaches the
						// catch, and the screen stays open.
						try
						{
							Global.PlanInfo.FTP_CallCount = Integer.valueOf(vcl_call_count.getText().toString());
							Global.PlanInfo.FTP_SetupTime = Integer.valueOf(vcl_setup_time.getText().toString());
							Global.PlanInfo.FTP_TrafficTime = Integer.valueOf(vcl_traffic_time.getText().toString());
							Global.PlanInfo.FTP_IdleTime = Integer.valueOf(vcl_idle_time.getText().toString());
							Global.PlanInfo.FTP_TestType = mPlanTestType;
							
							setResult(RESULT_OK);
							finish();
						}
						catch (NumberFormatException e)
						{
							Toast.makeText(getApplicationContext(), "Exception" , Toast.LENGTH_SHORT ).show();							
						}
					}
				}
				else
				{
					// With plan use off, the four numbers are neither read nor checked; only the
					// two flags from above are kept.
					setResult(RESULT_OK);
					finish();					
				}
			}
		});
		
		Button vcl_btnCancel = findViewById(R.id.btn_cancel);
		vcl_btnCancel.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
