/*
 * Lets the user edit the SMTP, POP3 and message settings held in Global.EmailInfo, and reports the
 * outcome to the calling activity through its result code. onCreate binds the views, fills them
 * from the global settings through InitValue, and routes both buttons to one click listener. Save
 * runs GetValue's checks first. It copies the fields back into Global.EmailInfo only when they all
 * pass, then finishes with RESULT_OK. Cancel and Back finish with RESULT_CANCELED and leave the
 * globals unchanged.
 */
package com.belronia.SetTestInfo;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belronia.module.Global;
import com.belronia.rma.R;

public final class SetEmailInfoActivity extends Activity
{
	private EditText m_etSmtpHost, m_etSmtpId, m_etSmtpPw, m_etSmtpPort;
	private CheckBox m_cbSmtpSsl;
	
	private EditText m_etPop3Host, m_etPop3Id, m_etPop3Pw, m_etPop3Port;
	private CheckBox m_cbPop3Ssl;
	
	/**
	 * The attachment field holds the stored attachSize as decimal text, and GetValue accepts it
	 * only as one to nine digits.
	 */
	private EditText m_etEmailFrom, m_etEmailTo, m_etEmailAttach;
	private EditText m_etEmailSubject, m_etEmailMsgBody;
	
	private Button m_btnSave, m_btnCancel;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects a window feature request
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_email_info);
        
        m_etSmtpHost 		= findViewById(R.id.setting_smtp_host_edittext);
        m_etSmtpId 			= findViewById(R.id.setting_smtp_id_edittext);
        m_etSmtpPw 			= findViewById(R.id.setting_smtp_pw_edittext);
        m_etSmtpPort 		= findViewById(R.id.setting_smtp_port_edittext);
        m_cbSmtpSsl 		= findViewById(R.id.setting_smtp_ssl_checkbox);
        
        m_etPop3Host 		= findViewById(R.id.setting_pop_host_edittext);
        m_etPop3Id 			= findViewById(R.id.setting_pop_id_edittext);
        m_etPop3Pw 			= findViewById(R.id.setting_pop_pw_edittext);
        m_etPop3Port 		= findViewById(R.id.setting_pop_port_edittext);
        m_cbPop3Ssl 		= findViewById(R.id.setting_pop_ssl_checkbox);
        
        m_etEmailFrom 		= findViewById(R.id.setting_email_mailfrom_edittext);
        m_etEmailTo 		= findViewById(R.id.setting_email_mailto_edittext);
        m_etEmailAttach 	= findViewById(R.id.setting_email_attachfile_edittext);
        
        m_etEmailSubject 	= findViewById(R.id.setting_email_subject_edittext);
        m_etEmailMsgBody 	= findViewById(R.id.setting_email_messagebody_edittext);
        
        m_btnSave   		= findViewById(R.id.setting_email_save_button);
        m_btnCancel 		= findViewById(R.id.setting_email_cancel_button);
        
        // One listener serves both buttons and tells them apart by view id in its switch.
        m_btnSave.setOnClickListener	(onClickListener);
        m_btnCancel.setOnClickListener	(onClickListener);
        
        // This runs after every view is bound, since it writes into each field.
        InitValue();
        TextView textView = findViewById(R.id.setting_email_view);
        DisplayMetrics metrics = new DisplayMetrics();
        // Stretches the heading view to the full display width in pixels, whatever width the
        // layout gives it; for example it becomes 1080 on a 1080-pixel-wide screen.
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        textView.setWidth(metrics.widthPixels);
    }
	
	@Override
    public void onBackPressed()
	{
		// Back reports the same result as the Cancel button.
		setResult(RESULT_CANCELED);
		finish();
		super.onBackPressed();
	}
    
    /**
     * Copies each Global.EmailInfo value into its view: the SSL flags drive the checkboxes, and
     * the integer attachSize is shown as decimal text, so 512 becomes "512".
     */
    private void InitValue() 
    {
		m_etSmtpHost.setText(Global.EmailInfo.smtpHost);
		m_etSmtpId.setText(Global.EmailInfo.smtpId);
		m_etSmtpPw.setText(Global.EmailInfo.smtpPw);
		m_etSmtpPort.setText(Global.EmailInfo.smtpPort);
		m_cbSmtpSsl.setChecked(Global.EmailInfo.smtpSSL);
		
		m_etPop3Host.setText(Global.EmailInfo.pop3Host);
		m_etPop3Id.setText(Global.EmailInfo.pop3Id);
		m_etPop3Pw.setText(Global.EmailInfo.pop3Pw);
		m_etPop3Port.setText(Global.EmailInfo.pop3Port);
		m_cbPop3Ssl.setChecked(Global.EmailInfo.pop3SSL);
		
		m_etEmailFrom.setText(Global.EmailInfo.mailFrom);
		m_etEmailTo.setText(Global.EmailInfo.mailTo);
		m_etEmailAttach.setText(String.valueOf(Global.EmailInfo.attachSize));
		
		m_etEmailSubject.setText(Global.EmailInfo.subject);
		// An empty stored message leaves the body field with whatever text the layout gives it
		// instead of clearing it.
		if (!Global.EmailInfo.message.equals("")) m_etEmailMsgBody.setText(Global.EmailInfo.message);
	}
    
    /**
     * Checks the fields in screen order and stops at the first failure, showing the same toast for
     * every rule and returning "Error". On success it joins the values with commas: SMTP host, id,
     * password, port and SSL flag, then the POP3 set, then from, to, attachment, subject and body.
     * Each SSL flag is written as "1" or "0". A successful result always contains commas, so it
     * can never equal "Error".
     */
    private String GetValue() 
    {
		String str = "";
		
		//smtp
		if (m_etSmtpHost.getText().toString().equals("")) 
		{
	    	Toast.makeText(this, R.string.email_info_input, Toast.LENGTH_SHORT).show();	    		   		
			return "Error";
		}
		
		if (m_etSmtpId.getText().toString().equals("")) 
		{
	    	Toast.makeText(this, R.string.email_info_input, Toast.LENGTH_SHORT).show();	    		   		
			return "Error";
		}
		
		if (m_etSmtpPw.getText().toString().equals("")) 
		{
	    	Toast.makeText(this, R.string.email_info_input, Toast.LENGTH_SHORT).show();	    		   		
			return "Error";
		}
		
		if (m_etSmtpPort.getText().toString().equals("")) 
		{
	    	Toast.makeText(this, R.string.email_info_input, Toast.LENGTH_SHORT).show();	    		   		
			return "Error";
		}
		
		str += m_etSmtpHost.getText().toString() 		+ ",";
		str += m_etSmtpId.getText().toString() 			+ ",";
		str += m_etSmtpPw.getText().toString() 			+ ",";
		str += m_etSmtpPort.getText().toString() 		+ ",";
		
		if (m_cbSmtpSsl.isChecked()) str += "1" + ",";
		else str += "0" + ",";

		//pop3
		if (m_etPop3Host.getText().toString().equals("")) 
		{
	    	Toast.makeText(this, R.string.email_info_input, Toast.LENGTH_SHORT).show();	    		   		
			return "Error";
		}
		
		if (m_etPop3Id.getText().toString().equals("")) 
		{
	    	Toast.makeText(this, R.string.email_info_input, Toast.LENGTH_SHORT).show();	    		   		
			return "Error";
		}
		
		if (m_etPop3Pw.getText().toString().equals("")) 
		{
	    	Toast.makeText(this, R.string.email_info_input, Toast.LENGTH_SHORT).show();	    		   		
			return "Error";
		}
		
		if (m_etPop3Port.getText().toString().equals("")) 
		{
	    	Toast.makeText(this, R.string.email_info_input, Toast.LENGTH_SHORT).show();	    		   		
			return "Error";
		}
		
		str += m_etPop3Host.getText().toString() 		+ ",";
		str += m_etPop3Id.getText().toString() 			+ ",";
		str += m_etPop3Pw.getText().toString() 			+ ",";
		str += m_etPop3Port.getText().toString() 		+ ",";
		
		if (m_cbPop3Ssl.isChecked())	str += "1" + ",";
		else							str += "0" + ",";

		//email
		if (m_etEmailFrom.getText().toString().equals("")) 
		{
	    	Toast.makeText(this, R.string.email_info_input, Toast.LENGTH_SHORT).show();	    		   		
			return "Error";
		}
		
		if (m_etEmailTo.getText().toString().equals("")) 
		{
	    	Toast.makeText(this, R.string.email_info_input, Toast.LENGTH_SHORT).show();	    		   		
			return "Error";
		}
		
		// One to nine digits keeps the value at most 999,999,999, below the int limit, so the
		// later Integer.parseInt cannot overflow; a sign, spaces or a decimal point fail here.
		if (m_etEmailAttach.getText().toString().matches("[0-9]{1,9}") == false) 
		{
	    	Toast.makeText(this, R.string.email_info_input, Toast.LENGTH_SHORT).show();	    		   		
			return "Error";
		}
		
		// Subject and body are the last two comma-separated fields, so a comma inside either is
		// rejected, before the check for emptiness.
		if (m_etEmailSubject.getText().toString().contains(",")) 
		{
	    	Toast.makeText(this, R.string.email_info_input, Toast.LENGTH_SHORT).show();	    		   		
			return "Error";
		}
		
		if (m_etEmailSubject.getText().toString().equals("")) 
		{
	    	Toast.makeText(this, R.string.email_info_input, Toast.LENGTH_SHORT).show();	    		   		
			return "Error";
		}
		
		if (m_etEmailMsgBody.getText().toString().contains(",")) 
		{
	    	Toast.makeText(this, R.string.email_info_input, Toast.LENGTH_SHORT).show();	    		   		
			return "Error";
		}
		
		if (m_etEmailMsgBody.getText().toString().equals("")) 
		{
	    	Toast.makeText(this, R.string.email_info_input, Toast.LENGTH_SHORT).show();	    		   		
			return "Error";
		}	
		
		str += m_etEmailFrom.getText().toString() 		+ ",";
		str += m_etEmailTo.getText().toString() 		+ ",";
		
		str += m_etEmailAttach.getText().toString() 	+ ",";
		
		str += m_etEmailSubject.getText().toString() 	+ ",";
		// The body is the last field and gets no trailing comma.
		str += m_etEmailMsgBody.getText().toString();
		
		return str;
	}

    View.OnClickListener onClickListener = new View.OnClickListener() 
	{
    	public void onClick(View v) 
		{
    		switch (v.getId()) 
    		{
			case R.id.setting_email_cancel_button:
				{
					setResult(RESULT_CANCELED);
					finish();
				}
				break;
				
			case R.id.setting_email_save_button:
				{
					// A failed check has already shown its toast, so the screen just stays open
					// with the user's input intact.
					if (GetValue().equals("Error"))
					{
						return;
					}
					// Global.EmailInfo is written only after every check passes, so a rejected
					// Save never leaves the settings half updated.
					Global.EmailInfo.smtpHost 		= m_etSmtpHost.getText().toString();
					Global.EmailInfo.smtpId 		= m_etSmtpId.getText().toString(); 
					Global.EmailInfo.smtpPw 		= m_etSmtpPw.getText().toString();
					Global.EmailInfo.smtpPort 		= m_etSmtpPort.getText().toString(); 
					Global.EmailInfo.smtpSSL 		= m_cbSmtpSsl.isChecked();
					
					Global.EmailInfo.pop3Host 		= m_etPop3Host.getText().toString();
					Global.EmailInfo.pop3Id 		= m_etPop3Id.getText().toString(); 
					Global.EmailInfo.pop3Pw 		= m_etPop3Pw.getText().toString();
					Global.EmailInfo.pop3Port 		= m_etPop3Port.getText().toString(); 
					Global.EmailInfo.pop3SSL 		= m_cbPop3Ssl.isChecked();
					
					Global.EmailInfo.mailFrom 		= m_etEmailFrom.getText().toString();
					Global.EmailInfo.mailTo 		= m_etEmailTo.getText().toString();
					// GetValue checks that this field holds one to nine digits, so it parses as
					// an int.
					Global.EmailInfo.attachSize 	= Integer.parseInt(m_etEmailAttach.getText().toString());
					Global.EmailInfo.subject 		= m_etEmailSubject.getText().toString();
					Global.EmailInfo.message 		= m_etEmailMsgBody.getText().toString();
					
					setResult(RESULT_OK);
					finish();
				}
				break;
    			
    		default:
				break;
    		}
    	}
	};
}
