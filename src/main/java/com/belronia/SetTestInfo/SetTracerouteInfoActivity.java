/*
 * Edits the shared traceroute settings held in Global.TracerouteInfo through a form. onCreate
 * binds the views and hooks up the buttons and the bypass-routing checkbox. InitValue then copies
 * the current settings into the form. Save runs GetValue, which rejects an empty IP and fills
 * defaults into malformed numeric fields. The handler then writes every field back into
 * Global.TracerouteInfo and finishes with RESULT_OK. Cancel and back finish with RESULT_CANCELED
 * and leave the shared settings untouched.
 */
package com.belronia.SetTestInfo;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belronia.module.Global;
import com.belronia.rma.R;

public final class SetTracerouteInfoActivity extends Activity {

    private EditText		m_etIp, m_etPort, m_etDFB, m_etMaxTTL, m_etNqueries, m_etSqueries, m_etWaitTime, m_etGateway;
    private RadioButton		m_rbPlanTypeUdp, m_rbPlanTypeTcp, m_rbPlanTypeIcmp;
    private CheckBox		m_cbIPv6, m_cbBypassRouting;
    private Button			m_btnSave, m_btnCancel;
    /**
     * These rows hold the max TTL, nqueries and squeries fields, and the bypass-routing checkbox
     * shows or hides them as a group.
     */
    private LinearLayout	m_llMaxTTL, m_llNqueries, m_llSqueries;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.set_traceroute_info );

        m_etIp		= findViewById( R.id.setting_traceroute_ip_edittext );
        m_rbPlanTypeUdp		= findViewById( R.id.setting_traceroute_plan_type_udp_radiobutton );
        m_rbPlanTypeTcp		= findViewById( R.id.setting_traceroute_plan_type_tcp_radiobutton );
        m_rbPlanTypeIcmp	= findViewById( R.id.setting_traceroute_plan_type_icmp_radiobutton );
        m_etPort	= findViewById( R.id.setting_traceroute_port_edittext );
        m_cbIPv6	= findViewById( R.id.setting_traceroute_ipv6_checkbox );
        m_etDFB		= findViewById( R.id.setting_traceroute_dfb_edittext );
        m_llMaxTTL		= findViewById( R.id.setting_traceroute_max_ttl_linearlayout );
        m_llNqueries	= findViewById( R.id.setting_traceroute_nqueries_linearlayout );
        m_llSqueries	= findViewById( R.id.setting_traceroute_squeries_linearlayout );
        m_etMaxTTL	= findViewById( R.id.setting_traceroute_max_ttl_edittext );
        m_etNqueries	= findViewById( R.id.setting_traceroute_nqueries_edittext );
        m_etSqueries	= findViewById( R.id.setting_traceroute_squeries_edittext );
        m_etWaitTime	= findViewById( R.id.setting_traceroute_waittime_edittext );
        m_etGateway		= findViewById( R.id.setting_traceroute_gateway_edittext );
        m_cbBypassRouting	= findViewById( R.id.setting_traceroute_bypass_routing_checkbox );
        m_btnSave	= findViewById( R.id.setting_traceroute_save_button );
        m_btnCancel	= findViewById( R.id.setting_traceroute_cancel_button );

        m_btnSave.setOnClickListener( onClickListener );
        m_btnCancel.setOnClickListener( onClickListener );
        // The listener is registered before InitValue, so restoring a checked bypass setting fires
        // it and hides the three rows at start. Hiding only changes visibility; the hidden fields
        // are still validated and saved.
        m_cbBypassRouting.setOnCheckedChangeListener( new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if( isChecked == true ) {
					m_llMaxTTL.setVisibility(View.GONE);
					m_llNqueries.setVisibility(View.GONE);
					m_llSqueries.setVisibility(View.GONE);
				} else {
					m_llMaxTTL.setVisibility(View.VISIBLE);
					m_llNqueries.setVisibility(View.VISIBLE);
					m_llSqueries.setVisibility(View.VISIBLE);
				}
			}
		});

        InitValue();

        TextView tvView	= findViewById( R.id.setting_traceroute_view );
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Sets the header text to the full display width in pixels, for example 1080 on a screen
        // 1080 pixels wide.
        tvView.setWidth( dm.widthPixels );
    }

    @Override
    public void onBackPressed() {
        // The result is set before finish so the caller sees a cancel, the same as with the Cancel
        // button.
        setResult( RESULT_CANCELED );
        finish();
        super.onBackPressed();
    }

    /**
     * Copies Global.TracerouteInfo into the form; only the first entry of the ip array is shown.
     */
    private void InitValue() {
        m_etIp.setText( Global.TracerouteInfo.ip[0] );
        // TYPE 0 selects UDP and 1 selects TCP; any other value, not only 2, falls through to
        // ICMP.
        if( Global.TracerouteInfo.TYPE == 0 ) {
        	m_rbPlanTypeUdp.setChecked( true );
        } else if( Global.TracerouteInfo.TYPE == 1 ) {
        	m_rbPlanTypeTcp.setChecked( true );
        } else {
        	m_rbPlanTypeIcmp.setChecked( true );
        }
        m_etPort.setText( String.valueOf( Global.TracerouteInfo.port ) );
        // Any nonzero ipv6 value shows as checked, and saving writes it back as exactly 1.
        if( Global.TracerouteInfo.ipv6 == 0 ) {
        	m_cbIPv6.setChecked( false );
        } else {
        	m_cbIPv6.setChecked( true );
        }
        m_etDFB.setText( String.valueOf( Global.TracerouteInfo.setDFB ) );
        m_etMaxTTL.setText( String.valueOf( Global.TracerouteInfo.max_ttl ) );
        m_etNqueries.setText( String.valueOf( Global.TracerouteInfo.nqueries ) );
        m_etSqueries.setText( String.valueOf( Global.TracerouteInfo.squeries ) );
        m_etWaitTime.setText( String.valueOf( Global.TracerouteInfo.waittime ) );
        m_etGateway.setText( String.valueOf( Global.TracerouteInfo.gateway ) );
        // As with ipv6, any nonzero value shows as checked, and setting the box fires the
        // visibility listener.
        if( Global.TracerouteInfo.bypass_routing == 0 ) {
        	m_cbBypassRouting.setChecked( false );
        } else {
        	m_cbBypassRouting.setChecked( true );
        }
    }

    /**
     * Only an empty IP blocks saving. Numeric fields that are not one to nine digits (blank,
     * spaces, other text, too long) get defaults written back into the views, so the save handler
     * always parses a number: port 0, DFB 0, max TTL 30, nqueries 3, squeries 16, wait time 5,
     * gateway 8.
     */
    private boolean GetValue() {
    	// Only the exact empty string is rejected; an IP made only of spaces passes.
    	if( m_etIp.getText().toString().equals( "" ) == true ) {
    		Toast.makeText( SetTracerouteInfoActivity.this, R.string.traceroute_ip_info_input, Toast.LENGTH_SHORT ).show();
    		return false;
    	}

    	// The nine-digit cap keeps every value at most 999,999,999, below the int maximum of
    	// 2,147,483,647, so parseInt in the save handler cannot overflow.
    	if( m_etPort.getText().toString().matches( "[0-9]{1,9}" ) == false ) {
    		m_etPort.setText( "0" );
    	}
    	if( m_etDFB.getText().toString().matches( "[0-9]{1,9}" ) == false ) {
    		m_etDFB.setText( "0" );
    	}
    	if( m_etMaxTTL.getText().toString().matches( "[0-9]{1,9}" ) == false ) {
    		m_etMaxTTL.setText( "30" );
    	}
    	if( m_etNqueries.getText().toString().matches( "[0-9]{1,9}" ) == false ) {
    		m_etNqueries.setText( "3" );
    	}
    	if( m_etSqueries.getText().toString().matches( "[0-9]{1,9}" ) == false ) {
    		m_etSqueries.setText( "16" );
    	}
    	if( m_etWaitTime.getText().toString().matches( "[0-9]{1,9}" ) == false ) {
    		m_etWaitTime.setText( "5" );
    	}
    	if( m_etGateway.getText().toString().matches( "[0-9]{1,9}" ) == false ) {
    		m_etGateway.setText( "8" );
    	}

    	return true;
    }

    /**
     * One listener serves both buttons and dispatches on the id of the clicked view.
     */
    OnClickListener onClickListener = new OnClickListener() {
        public void onClick( View v ) {
        	switch( v.getId() ) {
        	case R.id.setting_traceroute_save_button:
        		if( GetValue() == true ) {
        			// The form edits a single target, so the count is reset to 1 and only ip[0] is
        			// written; later array entries are left as they were.
        			Global.TracerouteInfo.ip_cnt	= 1;
        			Global.TracerouteInfo.ip[0]		= m_etIp.getText().toString();
        			if( m_rbPlanTypeUdp.isChecked() == true ) {
        				Global.TracerouteInfo.TYPE = 0;
        			} else if( m_rbPlanTypeTcp.isChecked() == true ) {
        				Global.TracerouteInfo.TYPE = 1;
        			} else {
        				// With neither UDP nor TCP checked, ICMP is stored as 2.
        				Global.TracerouteInfo.TYPE = 2;
        			}
        			// Each field has already passed the digit check or been replaced by its
        			// default, so each parse gets one to nine digits.
        			Global.TracerouteInfo.port		= Integer.parseInt( m_etPort.getText().toString() );
        			if( m_cbIPv6.isChecked() == true ) {
        				Global.TracerouteInfo.ipv6 = 1;
        			} else {
        				Global.TracerouteInfo.ipv6 = 0;
        			}
        			Global.TracerouteInfo.setDFB	= Integer.parseInt( m_etDFB.getText().toString() );
        			Global.TracerouteInfo.max_ttl	= Integer.parseInt( m_etMaxTTL.getText().toString() );
        			Global.TracerouteInfo.nqueries	= Integer.parseInt( m_etNqueries.getText().toString() );
        			Global.TracerouteInfo.squeries	= Integer.parseInt( m_etSqueries.getText().toString() );
        			Global.TracerouteInfo.waittime	= Integer.parseInt( m_etWaitTime.getText().toString() );
        			Global.TracerouteInfo.gateway	= Integer.parseInt( m_etGateway.getText().toString() );
        			if( m_cbBypassRouting.isChecked() == true ) {
        				Global.TracerouteInfo.bypass_routing = 1;
        			} else {
        				Global.TracerouteInfo.bypass_routing = 0;
        			}

        			// This point is reached only after GetValue passes; on an empty IP the
        			// activity stays open with the toast shown.
        			setResult( RESULT_OK );
        			finish();
        		}
                break;
        	case R.id.setting_traceroute_cancel_button:
        		setResult( RESULT_CANCELED );
            	finish();
        		break;
        	}
        }
    };

}
