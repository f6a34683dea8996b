/*
 * Edits the buffer size and session count for HTTP download and upload, held in
 * Global.HTTPDownInfo and Global.HTTPUpInfo. setEvent fills the four fields from those values and
 * wires Save and Cancel. Save checks that the buffer fields are not empty, then parses each field
 * and stores it only when it is above zero. It finishes with RESULT_OK only if all four parse.
 */
package com.belronia.SetTestInfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belronia.module.Global;
import com.belronia.rma.R;

public class SetHttpDlUlInfoActivity extends Activity {

	private EditText vcl_buffersize_dl = null;
	private EditText vcl_buffersize_ul = null;
	private EditText vcl_sessioncnt_dl = null;
	private EditText vcl_sessioncnt_ul = null;
	
	private Button vcl_btnSave = null;
	private Button vcl_btnCancel = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_http_dlul_info);							
		
		// This is the result the caller gets if the screen is left with Back rather than a button.
		setResult(RESULT_CANCELED);
		setTitle("HTTP Transfer Config");			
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
		
		vcl_buffersize_dl = findViewById(R.id.vcl_buffersize_dl);
		vcl_buffersize_ul = findViewById(R.id.vcl_buffersize_ul);
		
		vcl_sessioncnt_dl = findViewById(R.id.vcl_sessioncnt_dl);
		vcl_sessioncnt_ul = findViewById(R.id.vcl_sessioncnt_ul);
		
		vcl_btnSave = findViewById(R.id.btn_save);
		vcl_btnCancel = findViewById(R.id.btn_cancel);
		
		vcl_buffersize_dl.setText(String.valueOf(Global.HTTPDownInfo.nBufferSize));
		vcl_buffersize_ul.setText(String.valueOf(Global.HTTPUpInfo.nBufferSize));
		
		vcl_sessioncnt_dl.setText(String.valueOf(Global.HTTPDownInfo.nSessionCount));
		vcl_sessioncnt_ul.setText(String.valueOf(Global.HTTPUpInfo.nSessionCount));
		
		vcl_btnSave.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				
				// The session-count fields are not part of this test. An empty one reaches
				// parseInt and ends in the catch below.
				if (vcl_buffersize_dl.getText().toString().equals("") || vcl_buffersize_ul.getText().toString().equals("") )
				{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.http_down_info_input), Toast.LENGTH_SHORT).show();										
				}
				else
				{
					try 
					{
						// Each field is parsed twice: once to test it and once to store it. "0" or
						// "-4" fails the test, so the old Global value is kept without any
						// message.
						if (Integer.parseInt(vcl_buffersize_dl.getText().toString()) > 0)
						{
							Global.HTTPDownInfo.nBufferSize = Integer.parseInt(vcl_buffersize_dl.getText().toString());
						}
						
						if (Integer.parseInt(vcl_buffersize_ul.getText().toString()) > 0)
						{							
							Global.HTTPUpInfo.nBufferSize = Integer.parseInt(vcl_buffersize_ul.getText().toString());
						}
						
						if (Integer.parseInt(vcl_sessioncnt_dl.getText().toString()) > 0)
						{
							Global.HTTPDownInfo.nSessionCount = Integer.parseInt(vcl_sessioncnt_dl.getText().toString());
						}
						
						if (Integer.parseInt(vcl_sessioncnt_ul.getText().toString()) > 0)
						{
							Global.HTTPUpInfo.nSessionCount = Integer.parseInt(vcl_sessioncnt_ul.getText().toString());
						}
											
						
					}
					catch (Exception e)
					{
						// Values stored before the failing field stay stored. For example, with
						// valid buffers and an empty upload session count, both buffer sizes and
						// the download count are already written when this returns and keeps the
						// screen open.
						Toast.makeText(getApplicationContext(), "Exception" , Toast.LENGTH_SHORT ).show();							
						return;
					}		
					
					// Reached only when all four fields parsed, even if some were skipped for not
					// being above zero.
					setResult(RESULT_OK);
					finish();					
				}
			}
		});
		
		vcl_btnCancel.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});		
	}

}
