/*
 * Edits the shared UDP test settings and the data toggle flag in Global through a form. setEvent
 * is called from onCreate; it binds the views, fills them from Global.UDPInfo and
 * Global.IsDataToggle, and attaches the button handlers. Save requires all five text fields to be
 * non-empty and the three numeric ones to parse as ints. It then stores the values and finishes
 * with RESULT_OK, while Cancel finishes with RESULT_CANCELED.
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

public class SetUDPInfoActivity extends Activity {

    EditText serverIP = null;
    EditText serverPort = null;
    EditText opponentIP = null;
    EditText packetSize = null;
    EditText interval = null;
    Button saveBtn = null;
    Button cancelBtn = null;
    CheckBox datatoggle = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_udp_info);
        
        // With the result cancelled by default, leaving by back or by any path other than a
        // successful save reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        setEvent();        
    }
    
    private void setEvent() {
    	serverIP = findViewById(R.id.ip_info);
    	serverPort = findViewById(R.id.port_info);
    	opponentIP = findViewById(R.id.ip_info_oppo);
    	packetSize = findViewById(R.id.bufsize_info);
    	interval = findViewById(R.id.interval_info);
    	datatoggle = findViewById(R.id.data_toggle);
    	
        serverIP.setText(Global.UDPInfo.serverIP);
        serverPort.setText(String.valueOf(Global.UDPInfo.serverPort));
        opponentIP.setText(Global.UDPInfo.opponentIP);
        packetSize.setText(String.valueOf(Global.UDPInfo.totalPacketSize));
        interval.setText(String.valueOf(Global.UDPInfo.interval));
        
        datatoggle.setChecked(Global.IsDataToggle);
        
        saveBtn = findViewById(R.id.btn_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only exactly empty strings fail here; text such as "abc" or "9999999999" passes
				// and is caught by the parse below.
				if(serverIP.getText().toString().equals("") ||
						serverPort.getText().toString().equals("") ||
						opponentIP.getText().toString().equals("") ||
						packetSize.getText().toString().equals("") ||
						interval.getText().toString().equals("") )
				{
					// The activity stays open with nothing stored, so the user can fill in the
					// missing field.
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.udp_info_input), Toast.LENGTH_SHORT).show();
				} else {					
					// The numbers are parsed before any field is stored, so a failed parse leaves
					// Global as it was.
					try {
						int port = Integer.parseInt(serverPort.getText().toString());
						int size = Integer.parseInt(packetSize.getText().toString());
						int itv = Integer.parseInt(interval.getText().toString());
						Global.UDPInfo.serverIP = serverIP.getText().toString();
						Global.UDPInfo.serverPort = port;
						Global.UDPInfo.opponentIP = opponentIP.getText().toString();
						Global.UDPInfo.totalPacketSize = size;
						Global.UDPInfo.interval = itv;
						Global.IsDataToggle = datatoggle.isChecked();
						
						
						setResult(Activity.RESULT_OK);
						finish();
					} catch (NumberFormatException nfe) {
						// The activity stays open so the user can correct the field.
						Toast.makeText(getApplicationContext(), "Exception", Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
		});     
        
        cancelBtn = findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// This repeats the cancelled result already set in onCreate, so the caller
					// sees the same outcome as pressing back.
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
