/*
 * Shows the ping settings in Global.PingInfo and saves edits back to them. setEvent fills the six
 * fields and the TCP checkbox from Global, then wires Save and Cancel. Save needs every field
 * filled and parses five of them as integers before returning RESULT_OK. A parse failure shows a
 * toast and keeps the activity open.
 */
package com.belronia.SetTestInfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.belronia.module.Global;
import com.belronia.rma.R;

public class SetPingInfoActivity extends Activity {
	private EditText mEtHostIP 		= null;
	private EditText mEtPingCount  	= null;
	private EditText mEtDataSize  	= null;
	private EditText mEtTimeout		= null;
	private EditText mEtTTL			= null;
	private EditText mEtInterval	= null;
	private CheckBox mCbTcpTest		= null;
	private Button	 saveBtn		= null;
	private Button	 cancelBtn		= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_ping_info);
		// This is the default result, so the back key reports a cancel.
		setResult(Activity.RESULT_CANCELED);				
		setEvent();
	}
	
	private void setEvent() {
		mEtHostIP = findViewById(R.id.ping_host_info);
		mEtPingCount = findViewById(R.id.ping_count_info);
		mEtDataSize = findViewById(R.id.ping_data_size_info);
		mEtTimeout = findViewById(R.id.ping_timeout_info);
		mEtTTL = findViewById(R.id.ping_ttl_info);
		mEtInterval = findViewById(R.id.ping_interval_info);
		mCbTcpTest = findViewById(R.id.ping_tcp_test);

		mEtHostIP.setText(Global.PingInfo.Url);
		mEtPingCount.setText(String.valueOf(Global.PingInfo.Count));
		mEtDataSize.setText(String.valueOf(Global.PingInfo.DataSize));
		mEtTimeout.setText(String.valueOf(Global.PingInfo.Timeout));
		mEtTTL.setText(String.valueOf(Global.PingInfo.TTL));
		mEtInterval.setText(String.valueOf(Global.PingInfo.Interval));
		// The box is checked only for type 1; any other stored type shows unchecked, and a later
		// Save writes 0.
		mCbTcpTest.setChecked(Global.PingInfo.type == 1);
		
		saveBtn = findViewById(R.id.btn_save);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each of the six fields must be non-empty; otherwise the input hint toast is
				// shown and nothing in Global changes.
				if( mEtHostIP.getText().toString().equals("") == false &&
						mEtPingCount.getText().toString().equals("") == false &&
						mEtDataSize.getText().toString().equals("") == false && 
						mEtTimeout.getText().toString().equals("") == false &&
						mEtTTL.getText().toString().equals("") == false &&
						mEtInterval.getText().toString().equals("") == false) {
					// Assignments run in order. If a later parse throws, the values already
					// assigned, such as Url and Count, stay changed in Global, while the result
					// stays cancelled.
					try {
						Global.PingInfo.Url = mEtHostIP.getText().toString();
						Global.PingInfo.Count = Integer.parseInt(mEtPingCount.getText().toString());
						Global.PingInfo.DataSize = Integer.parseInt(mEtDataSize.getText().toString());
						Global.PingInfo.Timeout = Integer.parseInt(mEtTimeout.getText().toString());
						Global.PingInfo.TTL = Integer.parseInt(mEtTTL.getText().toString());
						Global.PingInfo.Interval = Integer.parseInt(mEtInterval.getText().toString());
						// A successful Save sets type 1 (TCP) when the TCP box is checked, else 0.
						Global.PingInfo.type = mCbTcpTest.isChecked() ? 1 : 0;
						
						setResult(Activity.RESULT_OK);
						finish();
					} catch(java.lang.NumberFormatException e) {
						Toast.makeText(getApplicationContext(), "Exception", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.udp_info_input), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		cancelBtn = findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves Global untouched, so the caller keeps the earlier settings.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
