/*
 * Shows the iperf3 test settings held in Global.Iperf3Info and lets the user edit them. onCreate
 * first marks the result as cancelled, then setEvent finds the views and attaches listeners, and
 * then initUI fills the views from Global. Because the checkbox listener is attached before initUI
 * runs, checking a box from the saved settings also enables its edit field. Save checks the three
 * required fields, fills defaults into empty option fields, writes everything back to Global and
 * returns RESULT_OK. Cancel finishes with RESULT_CANCELED and leaves Global unchanged.
 */
package com.belronia.SetTestInfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.belronia.module.Global;
import com.belronia.rma.R;

public class SetIperf3InfoActivity extends Activity {
	
	private EditText m_edtServerIP, m_edtServerPort, m_edtTestTime, m_edtMultiSession, m_edtSlowStart, m_edtWindowSize, 
					m_edtMSS, m_edtBufLen, m_edtBandwidth;
	private RadioGroup  m_rbgProtocol;
	private RadioButton m_rbTCP, m_rbUDP;
	private Spinner  m_spinDirection;
	private CheckBox m_chkMultiSession, m_chkSlowStart, m_chkWindowSize, m_chkMSS, m_chkBufLen, m_chkBandwidth, m_chkTcpNoDelay;
	private Button m_btnSave, m_btnCancel;
	
	/**
	 * Spinner index for direction: 0 is DL, 1 is UL and 2 is Bidirectional. It is copied to
	 * Global.Iperf3Info.dir only on Save, so a direction change is dropped on Cancel.
	 */
	private int mIperfDirSetValue = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_iperf3_info);
		// This is the default result, so leaving with the back key reports a cancel to the caller.
		setResult(Activity.RESULT_CANCELED);
		// setEvent must run before initUI because initUI uses the view fields that setEvent finds.
		setEvent();
		initUI();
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
		//Edittext
		m_edtServerIP = findViewById(R.id.edtIperf3_ServerIP);
		m_edtServerPort = findViewById(R.id.edtIperf3_ServerPort);
		m_edtTestTime = findViewById(R.id.edtIperf3_TestTime);
		m_edtMultiSession = findViewById(R.id.edtIperf3_MultiSession);
		m_edtSlowStart = findViewById(R.id.edtIperf3_SlowStart);
		m_edtWindowSize = findViewById(R.id.edtIperf3_WindowSize);
		m_edtMSS = findViewById(R.id.edtIperf3_MSS);
		m_edtBufLen = findViewById(R.id.edtIperf3_BufLen);
		m_edtBandwidth = findViewById(R.id.edtIperf3_Bandwidth);
		
		//RadioButton
		m_rbgProtocol = findViewById(R.id.rbgIperf3_Protocol);
		m_rbTCP = findViewById(R.id.rbIperf3_TCP);
		m_rbUDP = findViewById(R.id.rbIperf3_UDP);
		
		//Spinner
		m_spinDirection = findViewById(R.id.spinerIperf3_Direction);
		
		//CheckBox
		m_chkMultiSession = findViewById(R.id.chkIperf3_MultiSession);
		m_chkSlowStart = findViewById(R.id.chkIperf3_SlowStart);
		m_chkWindowSize = findViewById(R.id.chkIperf3_WindowSize);
		m_chkMSS = findViewById(R.id.chkIperf3_MSS);
		m_chkBufLen = findViewById(R.id.chkIperf3_BufLen);
		m_chkBandwidth = findViewById(R.id.chkIperf3_Bandwidth);
		m_chkTcpNoDelay = findViewById(R.id.chkIperf3_TcpNoDelay);
		
		m_btnSave = findViewById(R.id.btn_save);
		m_btnCancel = findViewById(R.id.btn_cancel);
		
		// TCP no-delay gets no listener because it has no paired edit field.
		m_chkMultiSession.setOnCheckedChangeListener(onCheckButtonStateChanged);
		m_chkSlowStart.setOnCheckedChangeListener(onCheckButtonStateChanged);
		m_chkWindowSize.setOnCheckedChangeListener(onCheckButtonStateChanged);
		m_chkMSS.setOnCheckedChangeListener(onCheckButtonStateChanged);
		m_chkBufLen.setOnCheckedChangeListener(onCheckButtonStateChanged);
		m_chkBandwidth.setOnCheckedChangeListener(onCheckButtonStateChanged);
		
		mIperfDirSetValue = Global.Iperf3Info.dir;
		// The position in this array is the value stored as dir, so reordering it changes what
		// saved dir values mean.
		String[] selectItemText = {"DL", "UL", "Bidirectional"};
    	ArrayAdapter <String> selectAdapter = new ArrayAdapter<String>(getApplicationContext(),
    	android.R.layout.simple_spinner_item, selectItemText);
    	selectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	m_spinDirection.setAdapter(selectAdapter);
    	// The saved dir is used as the spinner position, so it has to be 0, 1 or 2.
    	m_spinDirection.setSelection(mIperfDirSetValue, true);
    	m_spinDirection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,  int position, long id) {
				// Only this field changes here; Global is updated on Save.
				mIperfDirSetValue = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
    	
		m_btnSave.setOnClickListener(onOkButtonClickListener);
		m_btnCancel.setOnClickListener(new Button.OnClickListener() {			
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}
	
	private void initUI() {
		m_edtServerIP.setText(Global.Iperf3Info.serverIP);
		m_edtServerPort.setText(String.valueOf(Global.Iperf3Info.port));
		m_edtTestTime.setText(String.valueOf(Global.Iperf3Info.testTime));
		
		m_edtMultiSession.setText(String.valueOf(Global.Iperf3Info.multiSession));
		m_edtSlowStart.setText(String.valueOf(Global.Iperf3Info.slowStartSec));
		m_edtWindowSize.setText(String.valueOf(Global.Iperf3Info.windowSize));
		m_edtMSS.setText(String.valueOf(Global.Iperf3Info.mss));
		m_edtBufLen.setText(String.valueOf(Global.Iperf3Info.bufLen));
		
		// One field stands for both bandwidths. It shows the UL value when dir is 1 and the DL
		// value for 0 or 2. On Save the same number is written to both.
		m_edtBandwidth.setText(String.valueOf((Global.Iperf3Info.dir == 1)? Global.Iperf3Info.bandwidth_ul : Global.Iperf3Info.bandwidth_dl));
		
		m_chkMultiSession.setChecked(Global.Iperf3Info.isUseMultiSession);
		m_chkSlowStart.setChecked(Global.Iperf3Info.isUseSlowStart);
		m_chkWindowSize.setChecked(Global.Iperf3Info.isUseWindowSize);
		m_chkMSS.setChecked(Global.Iperf3Info.isUseMSS);
		m_chkBufLen.setChecked(Global.Iperf3Info.isUseBufLen);
		m_chkBandwidth.setChecked(Global.Iperf3Info.isUseBandwidth);
		
		m_chkTcpNoDelay.setChecked(Global.Iperf3Info.isUseTcpNoDelay);
		
		//Protocol
		if(Global.Iperf3Info.isUseUdp){
			m_rbUDP.setChecked(true);
		} else {
			m_rbTCP.setChecked(true);
		}
	}
	
	/**
	 * Enables or disables an option's edit field to match its checkbox. A CompoundButton calls
	 * this only when its checked state actually changes.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckButtonStateChanged = new CompoundButton.OnCheckedChangeListener() {		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if( m_chkMultiSession == buttonView ) {
				m_edtMultiSession.setEnabled(isChecked);
			} else if( m_chkSlowStart == buttonView ) {
				m_edtSlowStart.setEnabled(isChecked);
			} else if( m_chkWindowSize == buttonView ) {
				m_edtWindowSize.setEnabled(isChecked);
			} else if( m_chkMSS == buttonView ) {
				m_edtMSS.setEnabled(isChecked);
			} else if( m_chkBufLen == buttonView ) {
				m_edtBufLen.setEnabled(isChecked);
			} else if( m_chkBandwidth == buttonView ) {
				m_edtBandwidth.setEnabled(isChecked);
			}
		}
	};

	private View.OnClickListener onOkButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only server IP, port and test time are required; empty option fields are handled
			// below.
			if( m_edtServerIP.getText().toString().isEmpty() == false
				&& m_edtServerPort.getText().toString().isEmpty()  == false
				&& m_edtTestTime.getText().toString().isEmpty()  == false) {
				
				Global.Iperf3Info.serverIP = m_edtServerIP.getText().toString();
				Global.Iperf3Info.port = Integer.parseInt(m_edtServerPort.getText().toString());
				Global.Iperf3Info.testTime = Integer.parseInt(m_edtTestTime.getText().toString());
				
				//protocol
				Global.Iperf3Info.isUseUdp = m_rbUDP.isChecked();
				
				//Direction
				Global.Iperf3Info.dir = mIperfDirSetValue;
				
				// An option with an empty field, checked or not, gets a default (here 1) and is
				// unchecked. It is then saved as unused but still has a parseable number.
				// Unchecking it also disables the field through the listener.
				if(m_edtMultiSession.getText().toString().isEmpty()){
					m_edtMultiSession.setText(String.valueOf(1));
					m_chkMultiSession.setChecked(false);
				}
				
				if(m_edtSlowStart.getText().toString().isEmpty()){
					m_edtSlowStart.setText(String.valueOf(3));
					m_chkSlowStart.setChecked(false);
				}
				
				if(m_edtWindowSize.getText().toString().isEmpty()){
					m_edtWindowSize.setText(String.valueOf(64));
					m_chkWindowSize.setChecked(false);
				}
				
				if(m_edtMSS.getText().toString().isEmpty()){
					m_edtMSS.setText(String.valueOf(1460));
					m_chkMSS.setChecked(false);
				}
				
				if(m_edtBufLen.getText().toString().isEmpty()){
					m_edtBufLen.setText(String.valueOf(1400));
					m_chkBufLen.setChecked(false);
				}
				
				if(m_edtBandwidth.getText().toString().isEmpty()){
					m_edtBandwidth.setText(String.valueOf(70));
					m_chkBandwidth.setChecked(false);
				}
				
				// The flags are read after the default step, so an option whose field was empty is
				// saved as unused.
				Global.Iperf3Info.isUseMultiSession = m_chkMultiSession.isChecked();
				Global.Iperf3Info.isUseSlowStart = m_chkSlowStart.isChecked();
				Global.Iperf3Info.isUseWindowSize = m_chkWindowSize.isChecked();
				Global.Iperf3Info.isUseMSS = m_chkMSS.isChecked();
				Global.Iperf3Info.isUseBufLen = m_chkBufLen.isChecked();
				Global.Iperf3Info.isUseBandwidth = m_chkBandwidth.isChecked();
				Global.Iperf3Info.isUseTcpNoDelay = m_chkTcpNoDelay.isChecked();
				
				// Every option field is non-empty at this point, either as typed or from a
				// default.
				Global.Iperf3Info.multiSession = Integer.parseInt(m_edtMultiSession.getText().toString());
				Global.Iperf3Info.slowStartSec = Integer.parseInt(m_edtSlowStart.getText().toString());
				Global.Iperf3Info.windowSize = Integer.parseInt(m_edtWindowSize.getText().toString());
				Global.Iperf3Info.mss = Integer.parseInt(m_edtMSS.getText().toString());
				Global.Iperf3Info.bufLen = Integer.parseInt(m_edtBufLen.getText().toString());
				Global.Iperf3Info.bandwidth_dl = Integer.parseInt(m_edtBandwidth.getText().toString());
				// Example: with bandwidth 70 saved, reopening with dir 1 shows 70 from
				// bandwidth_ul, and with dir 0 shows 70 from bandwidth_dl.
				Global.Iperf3Info.bandwidth_ul = Integer.parseInt(m_edtBandwidth.getText().toString());
				
				// The caller gets RESULT_OK only on this path, after Global has been updated.
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				// Shown when any of the three required fields is empty; the activity stays open
				// with its edits.
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.iperf_info_input), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
}
