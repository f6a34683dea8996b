/*
 * Drives an email round trip and reports every step to an Android Handler. setSmtpMessage builds
 * the SMTP session, recipient and subject, optional addAttachment calls add zero-filled parts, and
 * sendEmail sends the message on a worker thread. getEmail then polls a POP3 inbox for a message
 * whose sender, subject and timestamped body match what was sent, and deleteEmail flags such
 * messages deleted over IMAP. While a send or receive runs, a sampler thread posts this app's
 * cumulative transmitted or received bytes about once a second. Each result rides in a Handler
 * message whose Bundle key "message_read_data" holds an error code, a time in milliseconds or a
 * "bytes/milliseconds" string.
 */
package com.belronia.module;

import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class EmailService {
	
	/**
	 * Error codes put under "message_read_data" in a Global.MESSAGE_EMAIL_ERROR message, so the
	 * handler can tell which stage failed.
	 */
	public static final int SMTP_INIT_FAIL = 0;
	public static final int SMTP_MESSAGE_CREATE_FAIL = 1;
	public static final int SMTP_ADDRESS_FORMAT_ERROR = 2;
	public static final int SMTP_CONNECTION_FAIL = 3;
	public static final int POP3_CONNECTION_FAIL = 4;
	public static final int POP3_CONTENT_READ_FAIL = 5;
	public static final int POP3_SESSION_ERROR = 6;
	
	/**
	 * Receives every status, timing, byte-count and error message; it must be non-null, since each
	 * path posts to it without a check.
	 */
	private Handler mHandler = null;
	
	/**
	 * Points at the process-wide system properties object, so keys set here are shared with
	 * getEmail and deleteEmail and persist between calls.
	 */
	private Properties m_mailProperties = null;
	private Session m_mailSession = null;
	private MimeMessage m_mailMessage = null;
	private MimeMultipart m_mailMultipart = null;
	
	/**
	 * Set while a send or a receive runs; the sampler keeps looping while either is true and uses
	 * m_bIsSmtp to choose transmit over receive bytes.
	 */
	private boolean m_bIsSmtp = false;
	private boolean m_bIsPop3 = false;
	
	/**
	 * Defaults until setSmtpInfo and setSmtpMessage replace them; the id is both the login name
	 * and the From address, and getEmail and deleteEmail match incoming senders against it.
	 */
	private String m_strSmtpEmailHost = "smtp.gmail.com";
	private String m_strSmtpId = "test.account";
    private String m_strSmtpPw = "PASSWORD_PLACEHOLDER";
    private String m_strSmtpEmailPort = "465"; // gmail's smtp port
    private String m_strSmtpStarttls = "true";
    private String m_strSmtpAuth = "true";
    
    /**
     * Subject and body are later compared with received messages, so they must still hold the
     * values of the send being checked.
     */
    private String m_strToEmail = "";
    private String m_strEmailSubject = "";
    private String m_strEmailBody = "";
	
	/**
	 * Only stores the handler; no session or message exists until setSmtpMessage runs.
	 */
	public EmailService(Handler _handler) {
		super();
		
		mHandler = _handler;
	}
	
	/**
	 * Only stores the values; they reach the mail properties the next time setSmtpMessage runs, so
	 * call this first.
	 */
	public void setSmtpInfo(String strEmailHost, String strSmtpEmailPort) {
		m_strSmtpEmailHost = strEmailHost;
		m_strSmtpEmailPort = strSmtpEmailPort;
	}
	
	public void setSmtpMessage(String strSmtpId, 
							   String strSmtpPw, 
							   String strToEmail, 
							   String strEmailSubject, 
							   String strEmailBody,
							   boolean bIsSmtps) {
		m_strSmtpId = strSmtpId;
	    m_strSmtpPw = strSmtpPw;	    
	    m_strToEmail = strToEmail;
	    m_strEmailSubject = strEmailSubject;
	    // The stamp lets getEmail tell this send's message from older ones with the same subject:
	    // a body "ping" becomes "ping_" followed by eight date digits, an underscore and six time
	    // digits.
	    m_strEmailBody = strEmailBody + "_" + (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA)).format(new Date());
		
		// A fresh multipart drops attachments from any earlier message, so addAttachment must come
		// after this call.
		m_mailMultipart = new MimeMultipart();
		
		// Setup mail server
		m_mailProperties = System.getProperties();
	    // mail.host lets the session find the server without a host argument; the port is repeated
	    // for the socket factory so an SSL socket opens on the same port.
	    m_mailProperties.setProperty("mail.transport.protocol", "smtp");     
	    m_mailProperties.setProperty("mail.host", m_strSmtpEmailHost); 
		m_mailProperties.put("mail.smtp.port", m_strSmtpEmailPort);
	    m_mailProperties.put("mail.smtp.socketFactory.port", m_strSmtpEmailPort);
	    m_mailProperties.put("mail.smtp.auth", m_strSmtpAuth);
	    m_mailProperties.put("mail.smtp.starttls.enable", m_strSmtpStarttls);
        // Both values are milliseconds: up to 60 s to connect and 5 s per socket read.
        m_mailProperties.put("mail.smtp.connectiontimeout", "60000");
        m_mailProperties.put("mail.smtp.timeout","5000");
        
        // The smtps keys are added for SSL and removed otherwise, so an earlier SSL call does
        // not carry over to a later non-SSL one.
        if(bIsSmtps) {
        	m_mailProperties.setProperty("mail.transport.protocol", "smtps"); 
		    m_mailProperties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		    m_mailProperties.put("mail.smtp.socketFactory.fallback", "false");
        	m_mailProperties.setProperty("mail.smtp.quitwait", "false");
        } else {
        	m_mailProperties.remove("mail.transport.protocol");
        	m_mailProperties.remove("mail.smtp.socketFactory.class");
        	m_mailProperties.remove("mail.smtp.socketFactory.fallback");
        	m_mailProperties.remove("mail.smtp.quitwait");
        }
		
		ExLog.d("EmailService", "Mail server properties set.");
		
		// Builds the session and message right away, so address errors reach the handler before
		// sendEmail; the return value is not used here.
		createEmailMessage();
	}
	
	/**
     * Create email message
     * @return MimeMessage 
     *  new MimeMessage(from, to, subject)
     */
	private MimeMessage createEmailMessage() {
        // The authenticator reads the id and password fields when the server asks, so it uses
        // whatever values were stored last. After an error the handler is told and the message
        // field is still returned, then only partly built.
        try {      
        	// create the Session object
            m_mailSession = Session.getInstance(m_mailProperties, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(m_strSmtpId, m_strSmtpPw);
                }
            });
        	
        	m_mailMessage = new MimeMessage(m_mailSession);
            // The id serves as both address and display name; that constructor can throw
            // UnsupportedEncodingException for the name, which maps to SMTP_ADDRESS_FORMAT_ERROR.
            m_mailMessage.setFrom(new InternetAddress(m_strSmtpId, m_strSmtpId));  

            // A malformed recipient throws AddressException, a MessagingException subtype, so it
            // lands in the second catch and reports SMTP_MESSAGE_CREATE_FAIL.
            m_mailMessage.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(m_strToEmail));

            m_mailMessage.setSubject(m_strEmailSubject);

            ExLog.d("EmailService", "Email Message created.");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            
            Bundle bundle = new Bundle();
            Message msg_handler = mHandler.obtainMessage(Global.MESSAGE_EMAIL_ERROR);
    		bundle.putInt("message_read_data", SMTP_ADDRESS_FORMAT_ERROR);
    		msg_handler.setData(bundle);
    		mHandler.sendMessage(msg_handler);		
        } catch (MessagingException e) {
            e.printStackTrace();
            
            Bundle bundle = new Bundle();
            Message msg_handler = mHandler.obtainMessage(Global.MESSAGE_EMAIL_ERROR);
    		bundle.putInt("message_read_data", SMTP_MESSAGE_CREATE_FAIL);
    		msg_handler.setData(bundle);
    		mHandler.sendMessage(msg_handler);
        }

        return m_mailMessage;
    }
	
	/** 
     * Add attachment to email message
     * @param int size
     * @return boolean
     *    add body part to Email message
     */
	public boolean addAttachment(int size) {
        // Attaches size zero-valued bytes as a text/plain part named attachfile.dat; size 0 gives
        // an empty part. Any exception, such as a negative size or a null multipart because
        // setSmtpMessage has not run, returns false.
        try {
        	byte[] fileData = new byte[size];

        	BodyPart messageBodyPart = new MimeBodyPart();
        	ByteArrayDataSource source = new ByteArrayDataSource(fileData, "text/plain");
        	messageBodyPart.setDataHandler(new DataHandler(source));
        	messageBodyPart.setFileName("attachfile.dat");
        	m_mailMultipart.addBodyPart(messageBodyPart);
        	
        	return true;
        } catch (Exception mex) {
            return false;
        }
	}
    
    /** 
     * Send email to SMTP server
     */
	public void sendEmail()	{		
		// Flags are set before the worker starts so the sampler it creates reports transmit bytes;
		// START is posted from the caller's thread.
		m_bIsSmtp = true;
		m_bIsPop3 = false;
		mHandler.sendEmptyMessage(Global.MESSAGE_EMAIL_SMTP_START);
		
		new Thread(new Runnable(){
			public void run() {
				try {
					ExLog.d("EmailService", "start sendEmail");		
					
					// Only the connect is timed: a 150 ms login posts 150 as a long with
					// MESSAGE_EMAIL_SMTP_CONNECTED.
					long tStartTime = System.currentTimeMillis();
					
					// The protocol name is fixed to smtp whatever mail.transport.protocol holds;
					// SSL still comes from the mail.smtp socket factory keys set in
					// setSmtpMessage.
					Transport mTransport = m_mailSession.getTransport("smtp");
					mTransport.connect(m_strSmtpEmailHost, m_strSmtpId, m_strSmtpPw);
					
					long tStopTime = System.currentTimeMillis();
					
					Bundle bundle = new Bundle();
					Message msg_handler = mHandler.obtainMessage(Global.MESSAGE_EMAIL_SMTP_CONNECTED);
		    		bundle.putLong("message_read_data", tStopTime - tStartTime);
		    		msg_handler.setData(bundle);
		    		mHandler.sendMessage(msg_handler);
		    		
					// The sampler starts after the connect, so its baseline counters already
					// include the login traffic and its first report is a transmit "0/0".
					mThroughputThread = new Thread(ThroughputThread,"ThroughputThread");
					mThroughputThread.start();
												
					// The text body is appended at send time, after any attachments, so it is the
					// last part; getEmail later compares part contents with m_strEmailBody.
					BodyPart mBodyPart = new MimeBodyPart();
					mBodyPart.setText(m_strEmailBody);
					m_mailMultipart.addBodyPart(mBodyPart);
					
					m_mailMessage.setContent(m_mailMultipart);
					mTransport.sendMessage(m_mailMessage, m_mailMessage.getAllRecipients());
					mTransport.close();
					
		            ExLog.d("EmailService", "Email sent successfully.");
		            
		            // This interrupt alone does not end the sampler while m_bIsSmtp is still true;
		            // it exits once the flag is cleared below.
		            if(mThroughputThread != null)
						mThroughputThread.interrupt();
		            
		            mHandler.sendEmptyMessageDelayed(Global.MESSAGE_EMAIL_SMTP_SENT, 500);
		            
				} catch (NoSuchProviderException nex) {
					// NoSuchProviderException extends MessagingException, so it must be caught
					// first to report SMTP_INIT_FAIL instead of SMTP_CONNECTION_FAIL.
					nex.printStackTrace();
		            
		            Bundle bundle = new Bundle();
		            Message msg_handler = mHandler.obtainMessage(Global.MESSAGE_EMAIL_ERROR);
		    		bundle.putInt("message_read_data", SMTP_INIT_FAIL);
		    		msg_handler.setData(bundle);
		    		mHandler.sendMessage(msg_handler);
				} catch (MessagingException mex) {
					// Any other mail failure, including a rejected login or an error while
					// sending, reports SMTP_CONNECTION_FAIL.
					mex.printStackTrace();

		            Bundle bundle = new Bundle();
		            Message msg_handler = mHandler.obtainMessage(Global.MESSAGE_EMAIL_ERROR);
		    		bundle.putInt("message_read_data", SMTP_CONNECTION_FAIL);
		    		msg_handler.setData(bundle);
		    		mHandler.sendMessage(msg_handler);
				}  
				
				// Runs after success and failure alike; with the interrupt, clearing this flag
				// lets the sampler loop exit and post its final transmit total and SMTP_FINISH.
				m_bIsSmtp = false;
				// a failed send ends the sampler too
				if(mThroughputThread != null)
					mThroughputThread.interrupt();
			}
		}).start();
	}
	
	/** 
     * Receive email from POP3 server
     */
	public void getEmail(String host, int port, String user, String password, boolean isSSL) {
		// The caller's thread sets the flags so the sampler started after the POP3 connect reports
		// received bytes.
		m_bIsPop3 = true;
		m_bIsSmtp = false;
		mHandler.sendEmptyMessage(Global.MESSAGE_EMAIL_POP3_START);

		new Thread(new Runnable(){
			public void run() {
		        try {
		          // These keys go into the same process-wide properties that setSmtpMessage uses;
		          // the SSL keys are removed when isSSL is false so an earlier SSL run does not
		          // linger.
		          Properties properties = System.getProperties();
		          properties.put("mail.pop3.host", host);
		          properties.put("mail.pop3.port", port);
		          properties.put("mail.pop3.socketFactory.port", port);
		          properties.put("mail.pop3.auth", m_strSmtpAuth);
		          properties.put("mail.pop3.starttls.enable", m_strSmtpStarttls);
		          properties.put("mail.pop3.connectiontimeout", "60000");
		          properties.put("mail.pop3.timeout","5000");

		          if(isSSL) {
		        	  properties.put("mail.pop3.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		        	  properties.put("mail.pop3.socketFactory.fallback", "false");
		        	  properties.setProperty("mail.pop3.quitwait", "false");
		          } else {
		        	  properties.remove("mail.pop3.socketFactory.class");
		        	  properties.remove("mail.pop3.socketFactory.fallback");
		        	  properties.remove("mail.pop3.quitwait");
		          }
		          
		          // This session authenticates with the arguments, not with the stored SMTP id and
		          // password.
		          Session mailSession = Session.getInstance(properties, new Authenticator() {
		              @Override
		              protected PasswordAuthentication getPasswordAuthentication() {
		                  return new PasswordAuthentication(user, password);
		              }
		          });
		          
		          long tStartTime = System.currentTimeMillis();
		          
		          /*
		           * A Store object is used to access a particular message store (for e.g, POP3 or
		           * IMAP). The protocol for the desired store must have to be enabled in your
		           * properties. You must also provide the appropriate username and password to the
		           * store for successful authentication.
		           */
		          Store mystore = mailSession.getStore("pop3");		          
		          // As for SMTP, only the connect is timed and its milliseconds are posted with
		          // POP3_CONNECTED.
		          mystore.connect(host, port, user, password);
		          
		          long tStopTime = System.currentTimeMillis();
		          
		          Bundle bundle = new Bundle();
		          Message msg_handler = mHandler.obtainMessage(Global.MESSAGE_EMAIL_POP3_CONNECTED);
		  		  bundle.putLong("message_read_data", tStopTime - tStartTime);
		  		  msg_handler.setData(bundle);
		  		  mHandler.sendMessage(msg_handler);
		          
		          // Each receive starts a new sampler and stores it in the shared field, replacing
		          // any earlier reference.
		          mThroughputThread = new Thread(ThroughputThread,"ThroughputThread");
		          mThroughputThread.start();
		          
		          Folder inbox = mystore.getFolder("Inbox");
		          // open the folder in read-only mode
		          inbox.open(Folder.READ_ONLY);
		          // Every message in the inbox is fetched, logged and checked in turn.
		          javax.mail.Message messages[] = inbox.getMessages();
		          
		          for(int i=0; i<messages.length; i++) {
		        	ExLog.d("EmailService", "Email Number " + (i + 1));
		            ExLog.d("EmailService", "From : " + java.util.Arrays.toString(messages[i].getFrom()));
		            ExLog.d("EmailService", "Subject : " + messages[i].getSubject());
		            ExLog.d("EmailService", "Sent Date : " + messages[i].getSentDate());
		            ExLog.d("EmailService", "Size : " + messages[i].getSize());
		            
		            // A message with no From or no subject does not match.
		            if((messages[i].getFrom() != null && messages[i].getFrom()[0].toString().contains(m_strSmtpId)) && 
		               (m_strEmailSubject.equals(messages[i].getSubject())) &&
		               (messages[i].getContent() instanceof Multipart)){
		            	// A candidate needs a first sender containing the SMTP id, the exact
		            	// subject and a multipart body; its parts are then compared with the
		            	// stamped body, so only the message from this setSmtpMessage call is
		            	// accepted.
		            	Multipart multiPart = (Multipart) messages[i].getContent();
		            	
		            	for(int j=0; j<multiPart.getCount(); j++) {
		            		BodyPart bodyPart = multiPart.getBodyPart(j);	
		            		ExLog.d("EmailService", "Content[" + j + "] : " + bodyPart.getContent().toString());
		            		
		            		// A part matches only if its text equals m_strEmailBody exactly,
		            		// timestamp included.
		            		if(bodyPart.getContent().toString().equals(m_strEmailBody)) {
		            			// Finding the message interrupts the sampler, but the sampler
		            			// keeps running until m_bIsPop3 is cleared after the stores close.
		            			if(mThroughputThread != null)
									mThroughputThread.interrupt();
								
								mHandler.sendEmptyMessageDelayed(Global.MESSAGE_EMAIL_POP3_RECV, 500);
								
								// break leaves only the part loop; later inbox messages are still
								// checked, and each further match posts POP3_RECV again.
								break;
		            		}
		            	}
		            }
		          } 
		                    
		          // false closes without expunging, which suits the read-only open.
		          inbox.close(false);
		          mystore.close();
		        } catch (MessagingException mex) {
		        	// Connect, login and folder errors arrive as MessagingException and report
		        	// POP3_CONNECTION_FAIL; IOException from getContent, and any other exception,
		        	// report POP3_CONTENT_READ_FAIL.
		        	mex.printStackTrace();
		        	
		        	Bundle bundle = new Bundle();
		            Message msg_handler = mHandler.obtainMessage(Global.MESSAGE_EMAIL_ERROR);
		    		bundle.putInt("message_read_data", POP3_CONNECTION_FAIL);
		    		msg_handler.setData(bundle);
		    		mHandler.sendMessage(msg_handler);
		        } catch (IOException ioex) {
		        	ioex.printStackTrace();
		        	
		        	Bundle bundle = new Bundle();
		            Message msg_handler = mHandler.obtainMessage(Global.MESSAGE_EMAIL_ERROR);
		    		bundle.putInt("message_read_data", POP3_CONTENT_READ_FAIL);
		    		msg_handler.setData(bundle);
		    		mHandler.sendMessage(msg_handler);
		        } catch (Exception ex) {
		        	ex.printStackTrace();
		        	
		        	Bundle bundle = new Bundle();
		            Message msg_handler = mHandler.obtainMessage(Global.MESSAGE_EMAIL_ERROR);
		    		bundle.putInt("message_read_data", POP3_CONTENT_READ_FAIL);
		    		msg_handler.setData(bundle);
		    		mHandler.sendMessage(msg_handler);
				}
		        
		        // When no part matched, no POP3_RECV is posted, so the caller sees only the
		        // connect and byte reports.
		        m_bIsPop3 = false;
		        if(mThroughputThread != null)
		        	mThroughputThread.interrupt();
			}
		}).start();
	}
	
	/** 
     * Delete the test emails from the inbox over IMAP
     * @param host, port, user, password, isSSL 
     */
	public void deleteEmail(String host, int port, String user, String password, boolean isSSL) {
		// Unlike send and receive, this leaves both flags alone and starts no sampler; it times
		// the whole flush, from before the session is made until the folder and store are closed.
		new Thread(new Runnable(){
			public void run() {
				mHandler.sendEmptyMessage(Global.MESSAGE_EMAIL_FLUSH_START);
				long tStartTime = System.currentTimeMillis();
				
				try {
					Properties properties = System.getProperties();
					// The host here is overridden by the one passed to connect below; the port stays
					// IMAPS's 993 (the POP3 port passed in belongs to another protocol).
					properties.put("mail.imap.host", "imap.gmail.com");
					properties.put("mail.imap.port", "993");
					properties.setProperty("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
					properties.setProperty("mail.imap.socketFactory.fallback", "false");
					properties.setProperty("mail.imap.socketFactory.port", "993");
					
					Session mailSession = Session.getInstance(properties, new javax.mail.Authenticator() {
						@Override
		                protected PasswordAuthentication getPasswordAuthentication() {
		                    return new PasswordAuthentication(user, password);
		                }
					});
					
					Store mystore = mailSession.getStore("imap");	
					// -1 lets the store fall back to its configured port rather than a port
					// argument.
					mystore.connect(host, -1, user, password);
					
					Folder inbox = mystore.getFolder("Inbox");
					
					// open the folder in read-write mode so messages can be deleted
					inbox.open(Folder.READ_WRITE);
					javax.mail.Message messages[] = inbox.getMessages();
						
					for(int i=0; i<messages.length; i++) {
						// The per-message try keeps one bad message, such as one with no sender or
						// subject, from aborting the flush; it is logged and skipped.
						try {
							if(messages[i].getFrom()[0].toString().contains(m_strSmtpId) && 
						       messages[i].getSubject().equals(m_strEmailSubject)) {
								// Messages only get the DELETED flag here; they are removed when
								// the folder closes.
								messages[i].setFlag(Flags.Flag.DELETED, true);
								ExLog.e("EmailService", "message[" + i + "] : delete");
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}	
					} 		

					// true expunges the flagged messages as the folder closes.
					inbox.close(true);
					mystore.close();
					
					long tStopTime = System.currentTimeMillis();
					
					// FLUSH_OK carries the total elapsed milliseconds.
					Bundle bundle = new Bundle();
					Message msg_handler = mHandler.obtainMessage(Global.MESSAGE_EMAIL_FLUSH_OK);
					bundle.putLong("message_read_data", tStopTime - tStartTime);
					msg_handler.setData(bundle);
					mHandler.sendMessage(msg_handler);
				} catch (NoSuchProviderException nex) {
					// Both catch blocks post FLUSH_FAIL with no code; the first is listed on its
					// own because it is a subtype of the second.
					nex.printStackTrace();
					
					mHandler.sendEmptyMessage(Global.MESSAGE_EMAIL_FLUSH_FAIL);
				} catch (MessagingException mex) {
					mex.printStackTrace();
					
					mHandler.sendEmptyMessage(Global.MESSAGE_EMAIL_FLUSH_FAIL);
				} 
			}
		}).start();
	}
    
    /**
     * Clears both flags and interrupts the sampler so it posts its final report and exits; send,
     * receive or delete threads already running go on and still post their results.
     */
    public void stop() {
    	m_bIsSmtp = false;
    	m_bIsPop3 = false;

    	if(mThroughputThread != null)
			mThroughputThread.interrupt();
    }
    
    /**
     * Latest sampler thread; it is null until the first connect succeeds and is never reset.
     */
    private Thread mThroughputThread;
    /**
     * Sampler body: takes this app's uid traffic counters once as a baseline, then reports growth
     * since that baseline.
     */
    private Runnable ThroughputThread = new Runnable() {
		public void run() {			
			int uid = android.os.Process.myUid();
			
			long tPreviousSentTraffic = 0;
			long tPreviousReceivedTraffic = 0;
			
			// The baselines are never advanced, so each report is cumulative since the sampler
			// started, not a per-second rate.
			tPreviousReceivedTraffic = TrafficStats.getUidRxBytes(uid);
			tPreviousSentTraffic = TrafficStats.getUidTxBytes(uid);

			long tStartTime = System.currentTimeMillis();
			long tPreviousTime = tStartTime;
			long tCurrentTime = tStartTime;
			
			// true for a send run (m_bIsSmtp at the start), cleared once a receive report has
			// been sent; selects the final report
			boolean bIsSending = m_bIsSmtp;
			
			Bundle bundle;
			Message msg_handler;
			
			// An immediate "0/0" report, zero bytes at zero milliseconds, is posted before the
			// first sample.
			if(m_bIsSmtp) {
				bundle = new Bundle();
				msg_handler = mHandler.obtainMessage(Global.MESSAGE_EMAIL_TX_BYTES);
				bundle.putString("message_read_data", "0/0");
				msg_handler.setData(bundle);
				mHandler.sendMessage(msg_handler);
			} else {
				bundle = new Bundle();
				msg_handler = mHandler.obtainMessage(Global.MESSAGE_EMAIL_RX_BYTES);
				bundle.putString("message_read_data", "0/0");
				msg_handler.setData(bundle);
				mHandler.sendMessage(msg_handler);
			}
			
			// The loop ends only when both flags are false and the sampler thread has been
			// interrupted; it polls the clock every millisecond.
			while(m_bIsSmtp || m_bIsPop3 || !mThroughputThread.isInterrupted()) {
				tCurrentTime = System.currentTimeMillis();
				
				// A report goes out once at least 1000 ms have passed since the last, as
				// "bytes/elapsed ms": a counter grown from 1,000,000 to 1,250,000 by 2,003 ms
				// posts "250000/2003".
				if(tCurrentTime - tPreviousTime >= 1000) {
					// Direction is read from m_bIsSmtp on every report, not fixed at start.
					if(m_bIsSmtp) {						
						long tKbps = TrafficStats.getUidTxBytes(uid) - tPreviousSentTraffic;
						
						bundle = new Bundle();
						msg_handler = mHandler.obtainMessage(Global.MESSAGE_EMAIL_TX_BYTES);
						bundle.putString("message_read_data", String.valueOf(tKbps) + "/" + String.valueOf(tCurrentTime - tStartTime));
						msg_handler.setData(bundle);
						mHandler.sendMessage(msg_handler);
					} else {
						long tKbps = TrafficStats.getUidRxBytes(uid) - tPreviousReceivedTraffic;

						bundle = new Bundle();
						msg_handler = mHandler.obtainMessage(Global.MESSAGE_EMAIL_RX_BYTES);
						bundle.putString("message_read_data", String.valueOf(tKbps) + "/" + String.valueOf(tCurrentTime - tStartTime));
						msg_handler.setData(bundle);
						mHandler.sendMessage(msg_handler);
						
						bIsSending = false;
					}
					
					// tPreviousTime moves to the report time, so reports come about a second apart
					// and a slow iteration widens the gap instead of being caught up.
					tPreviousTime = tCurrentTime;
				}

				SystemClock.sleep(1);
			}
			
			// A send run with no receive report in between ends with a transmit total and
			// SMTP_FINISH; otherwise only a receive total is posted.
			if(bIsSending) {
				// Elapsed time uses the last tCurrentTime the loop read.
				long tKbps = TrafficStats.getUidTxBytes(uid) - tPreviousSentTraffic;

				bundle = new Bundle();
				msg_handler = mHandler.obtainMessage(Global.MESSAGE_EMAIL_TX_BYTES);
				bundle.putString("message_read_data", String.valueOf(tKbps) + "/" + String.valueOf(tCurrentTime - tStartTime));
				msg_handler.setData(bundle);
				mHandler.sendMessage(msg_handler);
				
				mHandler.sendEmptyMessage(Global.MESSAGE_EMAIL_SMTP_FINISH);
			} else {
				long tKbps = TrafficStats.getUidRxBytes(uid) - tPreviousReceivedTraffic;
				
				bundle = new Bundle();
				msg_handler = mHandler.obtainMessage(Global.MESSAGE_EMAIL_RX_BYTES);
				bundle.putString("message_read_data", String.valueOf(tKbps) + "/" + String.valueOf(tCurrentTime - tStartTime));
				msg_handler.setData(bundle);
				mHandler.sendMessage(msg_handler);
			}
		}
	};
}
