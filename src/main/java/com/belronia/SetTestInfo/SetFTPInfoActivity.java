/*
 * Lets the user edit the FTP test settings held in Global.FTPInfo, plus the global data-toggle and
 * encoding flags, and reports the outcome through the activity result. onCreate sets
 * RESULT_CANCELED first, then setEvent fills every view from the globals and attaches the Save and
 * Cancel listeners. Save requires the listed fields to be non-empty and parses the numeric ones.
 * It writes everything back before finishing with RESULT_OK, and a parse failure keeps the screen
 * open.
 */
package com.belronia.SetTestInfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.belronia.module.Global;
import com.belronia.rma.R;

import java.util.Locale;

public class SetFTPInfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_ftp_info);
		// This is set before anything else, so leaving by Back, or by any exit other than a
		// successful Save, reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		setEvent();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	/**
	 * Reads the globals into the views once, at creation; the Save listener looks the same views
	 * up again by id rather than using these locals.
	 */
	private void setEvent() {
		EditText etIP				= findViewById(R.id.ftp_ip_info);
		EditText etPort				= findViewById(R.id.ftp_port_info);
		EditText etID				= findViewById(R.id.ftp_id_info);
		EditText etPW				= findViewById(R.id.ftp_pw_info);
		
		EditText etDnFile			= findViewById(R.id.ftp_remotefile_info);
		EditText etUpPath			= findViewById(R.id.ftp_uploadpath_info);
		EditText etUpSize			= findViewById(R.id.ftp_uploadsize_info);
		
		EditText etSession			= findViewById(R.id.ftp_session_info);
		EditText etTimeout			= findViewById(R.id.ftp_command_timeout);
		EditText etSndbufsize		= findViewById(R.id.ftp_sendbufsize_info);
		EditText etRcvbufsize		= findViewById(R.id.ftp_rcvbufsize_info);
		EditText etPendingTime	= findViewById(R.id.ftp_pendingtime_info);
		EditText etPendingSize	= findViewById(R.id.ftp_pendingsize_info);
		
		CheckBox check10Sec				= findViewById(R.id.ftp_check_10_sec);
		CheckBox checkIsFTPs			= findViewById(R.id.ftp_use_ftps);
		CheckBox checkIsUpDel			= findViewById(R.id.ftp_upload_delete);
		CheckBox cbIsDataToggle		= findViewById(R.id.ftp_data_toggle);
		CheckBox cbFTPPassiveMode		= findViewById(R.id.ftp_passive_mode);
		CheckBox cbReceiveGpsData		= findViewById(R.id.ftp_receive_gps_data);
		CheckBox cbUseCwdCmd		= findViewById(R.id.ftp_use_cwd_command);
		CheckBox cbUseSizeCmd	= findViewById(R.id.ftp_use_size_command);
		CheckBox cbUseScreenOn				= findViewById(R.id.ftp_use_screen_on);
		
		RadioButton rbKorean = findViewById(R.id.rb_ftp_encoding_korean);
		RadioButton rbChinese = findViewById(R.id.rb_ftp_encoding_chinese);
		
		etIP.setText(Global.FTPInfo.ip);
		etPort.setText(String.valueOf(Global.FTPInfo.port));
		etID.setText(Global.FTPInfo.id);
		etPW.setText(Global.FTPInfo.pw);
		
		etDnFile.setText(Global.FTPInfo.dnfn);
		etUpPath.setText(Global.FTPInfo.upfn);
		// Shows the byte count in decimal megabytes (1e6) with one decimal place, so 2,500,000
		// becomes "2.5". Locale.ROOT keeps the decimal separator a '.', which Float.parseFloat
		// accepts on Save.
		etUpSize.setText(String.format(Locale.ROOT, "%.1f", Global.FTPInfo.up / (float)1e6));
		
		etSession.setText(String.valueOf(Global.FTPInfo.session));
		etTimeout.setText(String.valueOf(Global.FTPInfo.timeout));
		etSndbufsize.setText(String.valueOf(Global.FTPInfo.sndbufsize));
		etRcvbufsize.setText(String.valueOf(Global.FTPInfo.rcvbufsize));
		etPendingTime.setText(String.valueOf(Global.FTPInfo.pendingTime));
		etPendingSize.setText(String.valueOf(Global.FTPInfo.pendingSize));
		
		check10Sec.setChecked(Global.FTPInfo.test10Sec);
		checkIsFTPs.setChecked(Global.FTPInfo.isFtps);
		checkIsUpDel.setChecked(Global.FTPInfo.isUpDel);
		cbIsDataToggle.setChecked(Global.IsDataToggle);
		cbFTPPassiveMode.setChecked(Global.FTPInfo.passiveMode);
		cbReceiveGpsData.setChecked(Global.FTPInfo.receiveGps);
		cbUseCwdCmd.setChecked(Global.FTPInfo.useCwdCmd);
		cbUseSizeCmd.setChecked(Global.FTPInfo.useSizeCmd);
		cbUseScreenOn.setChecked(Global.FTPInfo.screenOn);
		// Global.CHINA selects which encoding radio button starts checked, and exactly one of the
		// two is set.
		if(Global.CHINA) {
			rbKorean.setChecked(false);
			rbChinese.setChecked(true);
		} else {
			rbKorean.setChecked(true);
			rbChinese.setChecked(false);
		}
				
		Button btnSave = findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText etIP				= findViewById(R.id.ftp_ip_info);
				EditText etPort				= findViewById(R.id.ftp_port_info);
				EditText etID				= findViewById(R.id.ftp_id_info);
				EditText etPW				= findViewById(R.id.ftp_pw_info);
				
				EditText etDnFile			= findViewById(R.id.ftp_remotefile_info);
				EditText etUpPath			= findViewById(R.id.ftp_uploadpath_info);
				EditText etUpSize			= findViewById(R.id.ftp_uploadsize_info);
				
				EditText etSession			= findViewById(R.id.ftp_session_info);
				EditText etTimeout			= findViewById(R.id.ftp_command_timeout);
				EditText etSndbufsize		= findViewById(R.id.ftp_sendbufsize_info);
				EditText etRcvbufsize		= findViewById(R.id.ftp_rcvbufsize_info);
				EditText etPendingTime	= findViewById(R.id.ftp_pendingtime_info);
				EditText etPendingSize	= findViewById(R.id.ftp_pendingsize_info);
				
				CheckBox check10Sec				= findViewById(R.id.ftp_check_10_sec);
				CheckBox checkIsFTPs			= findViewById(R.id.ftp_use_ftps);
				CheckBox checkIsUpDel			= findViewById(R.id.ftp_upload_delete);
				CheckBox cbIsDataToggle		= findViewById(R.id.ftp_data_toggle);
				CheckBox cbFTPPassiveMode 		= findViewById(R.id.ftp_passive_mode);
				CheckBox cbReceiveGpsData 			= findViewById(R.id.ftp_receive_gps_data);
				CheckBox cbUseCwdCmd = findViewById(R.id.ftp_use_cwd_command);
				CheckBox cbUseSizeCmd = findViewById(R.id.ftp_use_size_command);
				CheckBox cbUseScreenOn 					= findViewById(R.id.ftp_use_screen_on);
				
				RadioButton rbChinese = findViewById(R.id.rb_ftp_encoding_chinese);
				
				// The upload path is the only text field allowed to be empty; an empty one is
				// filled from the size below.
				if(etIP.getText().toString().equals("") || 
					etPort.getText().toString().equals("") ||
					etID.getText().toString().equals("") || 
					etPW.getText().toString().equals("") ||
					etDnFile.getText().toString().equals("") || 
					etUpSize.getText().toString().equals("") || 
					etSession.getText().toString().equals("") ||
					etPendingTime.getText().toString().equals("") ||
					etPendingSize.getText().toString().equals("") ||
					etTimeout.getText().toString().equals("") ||
					etSndbufsize.getText().toString().equals("") ||
					etRcvbufsize.getText().toString().equals("")) {
					
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.ftp_info_input), Toast.LENGTH_SHORT).show();	    		   		
					return;
				}
				// Assignments run in order, so if a later parse throws, the fields before it are
				// already written to the globals. For example, a non-numeric port leaves the new
				// ip stored while the screen stays open.
				try {
					Global.FTPInfo.ip				= etIP.getText().toString();
					Global.FTPInfo.port				= Integer.parseInt(etPort.getText().toString());
					Global.FTPInfo.id				= etID.getText().toString();
					Global.FTPInfo.pw				= etPW.getText().toString();
					
					Global.FTPInfo.dnfn				= etDnFile.getText().toString();
					
					// With no path given, the upload name becomes the size text plus "M", so "2.5"
					// gives "2.5M".
					if (etUpPath.getText().toString().equals("")) Global.FTPInfo.upfn = etUpSize.getText().toString() + "M";
					else Global.FTPInfo.upfn			= etUpPath.getText().toString();
					// Converts megabytes back to bytes and truncates to int, so "2.5" gives
					// 2,500,000.
					Global.FTPInfo.up				= (int)(Float.parseFloat(etUpSize.getText().toString()) * 1000 * 1000);
					
					Global.FTPInfo.session			= Integer.parseInt(etSession.getText().toString());
					Global.FTPInfo.timeout			= Integer.parseInt(etTimeout.getText().toString());
					Global.FTPInfo.sndbufsize		= Integer.parseInt(etSndbufsize.getText().toString());
					Global.FTPInfo.rcvbufsize		= Integer.parseInt(etRcvbufsize.getText().toString());
					Global.FTPInfo.pendingTime		= Integer.parseInt(etPendingTime.getText().toString());
					// Pending size is the only value parsed as a long; the other numeric fields
					// must fit an int, or NumberFormatException is thrown.
					Global.FTPInfo.pendingSize		= Long.parseLong(etPendingSize.getText().toString());
					
					Global.FTPInfo.test10Sec		= check10Sec.isChecked();			
					Global.FTPInfo.isFtps			= checkIsFTPs.isChecked();			
					Global.FTPInfo.isUpDel			= checkIsUpDel.isChecked();			
					Global.IsDataToggle		= cbIsDataToggle.isChecked();
					Global.FTPInfo.passiveMode		= cbFTPPassiveMode.isChecked();
					Global.FTPInfo.receiveGps		= cbReceiveGpsData.isChecked();
					Global.FTPInfo.useCwdCmd		= cbUseCwdCmd.isChecked();
					Global.FTPInfo.useSizeCmd		= cbUseSizeCmd.isChecked();
					Global.FTPInfo.screenOn			= cbUseScreenOn.isChecked();
					// Only the Chinese button is read; when it is unchecked, false is stored,
					// which checks the Korean button the next time the screen opens.
					Global.CHINA = rbChinese.isChecked();
					
					setResult(RESULT_OK);
					finish();
				} catch (NumberFormatException nfe) {
					Toast.makeText(getApplicationContext(), "Exception", Toast.LENGTH_SHORT).show();
					return;
				}
				
			}
		});
		
		Button btnCancel = findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes the screen without touching any global setting.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
