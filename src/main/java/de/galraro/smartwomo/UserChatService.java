/*
 * Connects the device to an XMPP chat account over TLS and reports heating, alarm, voltage and
 * temperature state from MainActivity to one chat buddy. Account data sits in static fields: the
 * constructor fills them from SharedPreferences, SettingsActivity edits them, and the constructor
 * also publishes the instance as Singleton. start() launches a JabberClientThread that connects,
 * logs in and opens a chat; incoming text from that chat is posted to the handler as MESSAGE_READ.
 * Sending and status updates go through that thread object and do nothing until start() has run.
 */
package de.galraro.smartwomo;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.harmony.javax.security.sasl.SaslException;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class UserChatService {

	private static final String TAG = "UserChatService";
	private static final boolean D = false;
	public static UserChatService Singleton;
	
	/**
	 * run() overwrites this with the part after '@' in myChatUser, so this value is used only when
	 * the user name has no domain part; being static, an overwritten value persists.
	 */
	public static String myChatServer = "chat.server.example";
	public static int myChatPort = 5222;
	public static String myChatUser;
	public static String myChatPassword;
	public static String chatBuddy;
	private MainActivity uiController;
	private JabberClientThread jabberClientThread;
	private boolean isConnected=false;
	public static Boolean  useChat=false;
	SharedPreferences settings;
	Handler handler;

	private XMPPTCPConnection connection;
	private ConnectionConfiguration config;
	private ChatManager chatManager;
	private Chat chat;

	private static final int packetReplyTimeout = 500;
	
	public UserChatService(MainActivity ui, SharedPreferences settings, Handler userChatHandler) {
		uiController=ui;
		handler = userChatHandler;
		Singleton=this;
		// The null checks keep values that are already set, e.g. by SettingsActivity, across a new
		// instance, while useChat is reread from settings every time.
		if( chatBuddy == null)
			chatBuddy = settings.getString("chatBuddy", "MeinChatBenutzer@jabber.de");
		if( myChatUser == null)
			myChatUser = settings.getString("chatUser", "camper.device@jabber.de");
		if( myChatPassword == null)
			myChatPassword = settings.getString("chatPassword", "");
		useChat = settings.getBoolean("useChat", true);
	}
	
	public void start() {
		// Repeated calls do nothing while the thread reference is set; the thread's destroy()
		// clears it only after disconnecting an open connection.
		if( jabberClientThread == null)
		{
			jabberClientThread = new JabberClientThread();
			jabberClientThread.start();
		}
		
	}
	
	public boolean isConnected() {
		if (jabberClientThread == null)
			return false;
		return jabberClientThread.isConnected();
		
	}
	
	public void sendMessage(String message) {
		// The message is dropped if chat is off or start() never ran; the thread drops it too when
		// the login flag is false.
		if (jabberClientThread != null && useChat)
			jabberClientThread.sendMessage(message);
	}
	
	public void destroy() {
		if (jabberClientThread != null)
			jabberClientThread.destroy();
	}



	public void sendArduinoStatusToChatUser() {
		// This default covers a null heating status, and any unrecognised status also keeps it.
		// Example: status "night" with temperature 21.5 gives "Die Nachtabsenkung ist aktiv. Die
		// aktuelle Temperatur im Wohnmobil beträgt 21.5."
		String msg = "Keine Verbindung zum Arduino !";
		if (MainActivity.currentHeatingStatus != null) {
			if("off".equals(MainActivity.currentHeatingStatus) )
				msg = "Die Heizung ist ausgeschaltet.";
			else if("frost".equals(MainActivity.currentHeatingStatus) )
				msg = "Die Heizung ist auf Frostschutz geschaltet.";
			else if("night".equals(MainActivity.currentHeatingStatus) )
				msg = "Die Nachtabsenkung ist aktiv.";
			else if("warm".equals(MainActivity.currentHeatingStatus) )
				msg = "Die Heizung ist auf warm geschaltet.";
		}
		if( uiController.currentTemperature != null)
		{
			msg = msg + " Die aktuelle Temperatur im Wohnmobil beträgt " + uiController.currentTemperature + ".";
		}
			sendMessage(msg);
	}

	public void setChatStatus(String status) {
		if( jabberClientThread != null && useChat) {
			String hstatus="";
			// Builds a suffix joined by " + ". Example: status "Online" with heating "frost",
			// alarm on and voltage 12.6 gives "Online + Frostschutz + Alarm an + 12.6V". Once an
			// alert was raised, or when status is null, the alarm notice is sent instead.
			if( !MainActivity.alertWasRaised && status != null) {
				// The heating part is added only while the Arduino connection shows a temperature.
				if( uiController.arduinoConnectionStatusShowsTemperature) {
					if( MainActivity.currentHeatingStatus .equals( "off") )
						hstatus = " + Heizung aus";
		    		else if( MainActivity.currentHeatingStatus .equals( "frost") )
						hstatus = " + Frostschutz";
		    		else if( MainActivity.currentHeatingStatus .equals( "night") )
						hstatus = " + Nachtabsenkung";
					else if( MainActivity.currentHeatingStatus .equals( "warm") )
						hstatus = " + Heizung warm";
				}
				if( uiController.alarmIsSwitchedOn) 
					hstatus = hstatus + (hstatus.equals("")?"":" + ") + "Alarm an";
				else
					hstatus = hstatus + (hstatus.equals("")?"":" + ") + "Alarm aus";
				if( MainActivity.CurrentVoltage != null)
					hstatus = hstatus + (hstatus.equals("")?"":" + ") + MainActivity.CurrentVoltage + "V";
				jabberClientThread.setChatStatus( status +hstatus);
			}
			else
			
			jabberClientThread.setChatStatus("ALARM AUSGELÖST !");
		}
	}
	
	public void clearChatStatus() {
		// This does not check useChat, so SettingsActivity can blank the status right after chat
		// is switched off.
		if( jabberClientThread != null)
			jabberClientThread.setChatStatus("");
	}
	
	/**
	 * Builds the TLS context for the XMPP connection; createContext does not read the stored
	 * config.
	 */
	public class ContextService
    {
        ConnectionConfiguration config;

        /**
         * 
         * @param config The connection configuration to use
         */
        public ContextService(ConnectionConfiguration config)
        {
            this.config = config;
            
        }

        /**
         * Creates an SSL Context
         * 
         * @return An SSL Context
         */
        public SSLContext createContext() throws KeyStoreException,
                NoSuchAlgorithmException, KeyManagementException
        {
            KeyStore trustStore = KeyStore.getInstance("AndroidCAStore");            

            String tmfAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(tmfAlgorithm);
            tmf.init(trustStore);

            SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLS");

            TrustManager[] localTrustManagers = tmf.getTrustManagers();
            // Passing null as the first argument means no client key managers are used; trust
            // comes only from the Android CA store set up above.
            sslContext.init(null, localTrustManagers, new SecureRandom());
            return sslContext;
        }
    }
	/**
	 * run() connects and logs in once, off the UI thread. The other methods are called from
	 * outside and share the enclosing service's connection, chat and isConnected fields.
	 */
	public class JabberClientThread extends Thread {

		public void run() {
	        Log.i("JabberClient", "BEGIN JabberClientThread");

	    	String myChatUserName = UserChatService.myChatUser;
	    	String[] words = UserChatService.myChatUser.split("@");
	    	if( words.length >= 1)
	    		myChatUserName = words[0];
	    	if( words.length >= 2)
	    		myChatServer = words[1];

	        config = new ConnectionConfiguration(myChatServer, myChatPort);
	        // TLS is required. If building the context fails, the exception is only printed and
	        // the connection is created without the custom context.
	        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
	        UserChatService.ContextService cs = new UserChatService.ContextService(config);
	        try {
				config.setCustomSSLContext(cs.createContext());
			} catch (KeyManagementException e1) {
				e1.printStackTrace();
			} catch (KeyStoreException e1) {
				e1.printStackTrace();
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			}
	 	    connection = new XMPPTCPConnection(config);

	        try {
	            connection.connect();

	            System.out.println( "##### Connected: " + connection.isConnected());
	            chatManager = ChatManager.getInstanceFor(connection);
	            performLogin(myChatUserName, myChatPassword);
	            // performLogin swallows some of its own exceptions, so only an authenticated
	            // connection counts as connected.
	            isConnected = connection.isAuthenticated();
	             // The chat is created even when login failed, but messages go out only while
	             // isConnected is true.
	             chat = chatManager.createChat(chatBuddy,
	                        new MessageListener() {

	                            public void processMessage(Chat chat,
	                                    Message message) {
	                                String body = message.getBody();
	                                if( body != null)
	                                {
		                                System.out.println("Received message "
		                                        + body);
		                                // The handler gets the text as the message object.
		                                handler.obtainMessage(MainActivity.MESSAGE_READ, body)
		                                .sendToTarget();
	                                }
	                            }
	                        });  
	        } catch (Exception e) {
	            destroy(); // closes a connection that is open, e.g. after a refused login
	            // destroy() resets the outer jabberClientThread only if the connection was open.
	            // After a failure before connecting, the reference stays set and start() will not
	            // launch a new thread.
	            connection = null;
	            isConnected = false;
	        	chat = null; 
	            System.out.print( e);
	        }	
	    }
		
		
		public void setChatStatus(String status) {
	        // Presence is sent only on an open connection; a send failure is printed, not
	        // rethrown.
	        if (connection != null && connection.isConnected()) {

	     	   Presence presence = new Presence(Presence.Type.available);
	 	       presence.setStatus(status);
				try {
					connection.sendPacket( presence);
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}

	        }			
		}

		/**
		 * Uses the same lock on the thread object as the two-argument sendMessage.
		 */
		public synchronized void performLogin(String username, String password)
			throws org.jivesoftware.smack.XMPPException {

	        if (connection != null && connection.isConnected()) {
	            try {
					connection.login(username, password);
				} catch (SaslException e) {
					e.printStackTrace();
				} catch (SmackException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	            
	       }
	    }

		public void destroy() {
	        // If no connection is open, nothing changes here, including the outer thread reference
	        // and the flag.
	        if (connection != null && connection.isConnected()) {
	            try {
					connection.disconnect();
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
	            jabberClientThread = null;
	            isConnected = false;
	        }	
		}


		public synchronized void sendMessage(String text, String buddyJID)
		throws XMPPException {
			// The text is delivered through chat, opened in run() with chatBuddy as it was at
			// connect time. Exceptions from the send are printed, not rethrown.
			if( isConnected) {
			    System.out.println("Sending message " + text + " to User "
			            + buddyJID);

			    Message msg = new Message(buddyJID, Message.Type.chat);
			    msg.setBody(text);
			    if (connection != null ) {
			        try {
			        	if( chat != null)
			        		chat.sendMessage(text);
			        	        } catch (Exception e) {
			            e.printStackTrace();
			        }
			    }
			}
			else
				System.out.println("!!! isConnected == false in sendMessage  ");
		}

		public void sendMessage(String message)
		{
			try {
				// Reads chatBuddy at call time, so it reflects later edits in SettingsActivity.
				sendMessage(message,chatBuddy);
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
		
		/**
	     * Reports the connection flag set after the login attempt.
	     * @return boolean true if connected
	     */
	    public boolean isConnected() {
	    	// Set by run() after the login attempt; cleared by destroy() on an open connection or
	    	// by the failure path in run().
	    	return isConnected;
	    }

		public void createEntry(String buddyJID, String name) throws Exception {
			System.out.println("Creating entry for buddy " + buddyJID
					+ " and name " + name);
			// Requires the connection created in run(); the entry is added with no groups.
			connection.getRoster().createEntry(buddyJID, name, null);
		}

	
		/**
		 * Handles messages like the anonymous listener in run(): each non-null body goes to the
		 * handler as MESSAGE_READ.
		 */
		class UserChatMessageListener implements MessageListener {
	        public void processMessage(Chat chat, Message message) {
	                // Print out any messages we get back to standard out.
	                String fromName = message.getFrom();
	                String body = message.getBody();
	                if( body != null) {
	                    System.out.println("Received message " + body + " from " + fromName);
	                    handler.obtainMessage(MainActivity.MESSAGE_READ, body)
	                    .sendToTarget();
	                }
	        }
		}
	
	}


}
