package de.galraro.smartwomo;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import de.galraro.webserver.GenericRequestHandler;
import de.galraro.webserver.WebServer;

import java.util.Locale;

import org.jivesoftware.smack.SmackAndroid;

/**
 * Main screen of the app: it keeps the Bluetooth link to the Arduino, mirrors its heating, switch
 * and voltage state on toggle buttons and the title, and answers chat commands and location or
 * battery events through the user chat service. Much of the state is static so other classes can
 * read it.
 */
public class MainActivity extends Activity {
    // Debugging
    private static final String TAG = "BluetoothChat";
    private static final boolean D = true;

    // Message types sent from the BluetoothChatService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    // Key names received from the BluetoothChatService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    
	public static final String HEATING_STATUS_OFF = "off";
	public static final String HEATING_STATUS_FROST = "frost";
	public static final String HEATING_STATUS_NIGHT = "night";
	public static final String HEATING_STATUS_WARM = "warm";
	
    public static final String LightWasSwitchedOn = "Das Licht wurde eingeschaltet.";
    public static final String LightWasSwitchedOff = "Das Licht wurde ausgeschaltet.";
    public static final String HeatingWasSwitchedOff = "Die Heizung wurde ausgeschaltet.";
    public static final String HeatingWasSwitchedToFrostProtection = "Die Heizung wurde auf Frostschutz geschaltet.";
    public static final String HeatingWasSwitchedToWarmMode = "Die Heizung wurde auf warm geschaltet.";
    public static final String HeatingWasSwitchedToNightMode = "Die Heizung wurde in die Nachtabsenkung versetzt.";
    public static final String AlarmWasSwitchedOff = "Die Diebstahlwarnung wurde ausgeschaltet.";
    public static final String AlarmWasSwitchedOn = "Die Diebstahlwarnung wurde eingeschaltet.";
    public static final String ConnectionToArduinoEstablished = "Verbindung zum Arduino aufgebaut.";
    public static final String HintNoConnectionToArduino = "Keine Verbindung zum Arduino !";
    public static final String BluetoothNotAvailable = "Bluetooth ist nicht verf\u00fcgbar !";
   
    // User Chat Service
	UserChatService userChatService;
	public static String batteryPercentage = null;
	Intent batteryStatus;
	IntentFilter ifilter;
	
    // GPS values
    public static String lastKnownLatitude = null;
    public static String lastKnownLongitude = null;
    public static LocationManager locationManager = null;
    static Location lastGPSLocation = null;
    static Location lastNetworkLocation = null;
    static long lastGPSUpdate = 0;

    // Layout Views
    public static AssetManager Assets = null;
    public static MainActivity uiController = null;
    
    ToggleButton offButton;
    ToggleButton frostButton;
    ToggleButton nightButton;
    ToggleButton warmButton;
    ToggleButton switchAButton;
    public static String CurrentVoltage = null; // if there is no voltage information, it is null
    public static String currentHeatingStatus = null; // if there is no status information, it is null
    private static int numberOfCallsSinceLastReconnect = 0;
    public static boolean switchAIsOn = false; // when light is on, the internal state is true, when light is off, the state is false
    public static boolean alertWasRaised = false;
    public static String MyIPAddress = null;
    private TextView mTitle;
    public static String connectionStatusOnUi = "smart WoMo";
    
	public static final int CHATCONTROL_DONT_USE_CHAT = 0;
	public static final int CHATCONTROL_DEVICE_IS_PROXY = 1;
	public static final int CHATCONTROL_DEVICE_IS_REMOTE_CONTROL = 2;
	public static final int REMOTE_CONTROL_BY_CHAT = 3;
	public static final int REMOTE_CONTROL_BY_APP = 4;

    // Name of the connected device
    private String mConnectedDeviceName = null;
    // String buffer for outgoing messages
    private StringBuffer mOutStringBuffer;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    private BluetoothChatService mChatService = null;
    String arduinoMacAddress = null;

    // Settings (Chat ID and password etc.)
	private SharedPreferences settings = null;
	public static final String PREFS_USECHAT = "useChat";
	public static final String PREFS_CHATSERVER = "chatServer";
	public static final String PREFS_CHATPORT = "chatPort";
	public static final String PREFS_CHATUSER = "chatUser";
	public static final String PREFS_CHATPASSWORD = "chatPassword";
	public static final String PREFS_CHATBUDDY = "chatBuddy";
    public static final String PREFS_ARDUINO_MACADDRESS = "arduinoMacAddress";
    public static final String OFF = "off";
    public static final String ON = "on";
    
    long lastUIUpdateOfTemperatureInMillis = 0;
    public String previousTemperature = "";
    public String previousHeatingStatus = "";
    public String currentTemperature = null; // if there is no temperature information, it is null
    public long lastStatusUpdate = 0;
    long startTime = 0;
    public boolean arduinoConnectionStatusShowsTemperature = false;
    public boolean alarmIsSwitchedOn = false;
    private boolean bluetoothIsConnected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(D) Log.e(TAG, "+++ ON CREATE +++");
        // Set first so static access from other classes finds this instance and its assets.
        MainActivity.uiController = this;
        MainActivity.Assets = getAssets();
        // userChatHandler is a field initializer, so it already exists here; messages it gets with
        // MESSAGE_READ go through the same command parser as chat messages.
        GenericRequestHandler.handler = userChatHandler;
        SmackAndroid.init(this);
        settings = getPreferences(MODE_PRIVATE);
        arduinoMacAddress = settings.getString(PREFS_ARDUINO_MACADDRESS, null);

        // Set up the window layout
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        // Try to keep the phone alive
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        offButton = findViewById(R.id.heatingOff);
        frostButton = findViewById(R.id.heatingFrost);
        nightButton = findViewById(R.id.heatingNight);
        warmButton = findViewById(R.id.heatingWarm);
        switchAButton = findViewById(R.id.switchA);
        mTitle = findViewById(R.id.title_left_text);
        mTitle.setText(R.string.app_name);
        // From here on mTitle refers to the right title text, which setArduinoConnectionStatus
        // writes to; it must be set before the call below.
        mTitle = findViewById(R.id.title_right_text);
        
        // Try to keep the phone alive
		PowerManager pm = (PowerManager) getBaseContext().getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Smart WoMo");
		// A partial wake lock keeps the CPU running with the screen off, so the timer and
		// listeners keep working.
		wl.acquire();

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
    		// The chat service is not created yet, so this status only reaches the title.
    		setArduinoConnectionStatus("Kein Bluetooth", false);
        }

        // Related to timerHandler:
        // 5000 is the delay in ms to call the runnable once.
        // Afterwards it will be called every 60 seconds.
        timerHandler.postDelayed(timerRunnable, 5000);

        // Get the battery status
        batteryStatus = registerReceiver(this.batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Get IP address
        MainActivity.MyIPAddress = getIPAdressAsString();
        
        // Start the web server in the background
        new WebServerProxy(this, userChatHandler).execute();

        // GPS values
        // Acquire a reference to the system Location Manager
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // A provider is only used when the device has it and it is enabled at creation; one
        // enabled later is not picked up.
        if(locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)&&locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
	        LocationListener locationListenerGPS = new LocationListener() {
	        	@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {}
		        @Override
				public void onProviderEnabled(String provider) {}
		        @Override
				public void onProviderDisabled(String provider) {}
		        @Override
			    public void onLocationChanged(Location location) {
		        	locationChanged(location, true);
		        }
	    	};
	    	// Request location updates at most every 30 seconds; minDistance = 1000 meters.
	    	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
	    			30000, 1000, locationListenerGPS);
        }
        if(locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)&&locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
	        LocationListener locationListenerNetwork = new LocationListener() {
	        	@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {}
		        @Override
				public void onProviderEnabled(String provider) {}
		        @Override
				public void onProviderDisabled(String provider) {}
		        @Override
			    public void onLocationChanged(Location location) {
		        	locationChanged(location, false);
		        }
	    	};
	    	// Request location updates at most every 40 seconds; minDistance = 1000 meters.
	    	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
	    			40000, 1000, locationListenerNetwork);
        }
    }
    
	/**
	 * GPS location has changed. Evaluate it to find out, if an alarm needs to be raised.
	 * 
	 * @param location
	 * @param isGPSProvider
	 */
	private void locationChanged(Location location, boolean isGPSProvider){
        long millis = System.currentTimeMillis();
        String message = "ACHTUNG: DAS WOHNMOBIL WIRD BEWEGT !\n";
        if (isGPSProvider){
        	lastGPSUpdate = millis; // remember the system time of the last update from GPS 
	        // alertWasRaised latches after one alert, so later moves send nothing until the alarm
	        // is switched off with a chat command. Since a null previous location counts as
	        // different, the first fix after arming already raises the alert.
	        if (alarmIsSwitchedOn && !alertWasRaised && userChatService != null && locationIsDifferent(location, lastGPSLocation)){
	        	message = formatLocationMessage(location, message);
				userChatService.sendMessage(message);
				alertWasRaised = true;
				userChatService.setChatStatus(null);
	        }
        	// The previous location is updated on every fix, armed or not, so the next comparison
        	// is against the latest fix.
        	lastGPSLocation = location;
        } else {
        	// Network fixes are only checked for an alarm when GPS has been silent for more than
        	// 60000 ms. Because lastGPSUpdate starts at 0, network fixes count from the start
        	// until the first GPS fix arrives.
        	if (Math.abs(millis - lastGPSUpdate) > 60000) { // was GPS not updated any more since 1 minute ?
    	        if (alarmIsSwitchedOn && !alertWasRaised && userChatService != null && locationIsDifferent(location, lastNetworkLocation)){
    	        	message = formatLocationMessage(location, message);
    				userChatService.sendMessage(message);
    				alertWasRaised = true;
    				userChatService.setChatStatus(null);
    	        }
        	}
        	lastNetworkLocation = location;
        }
	}
	
	/**
	 * @param loc1
	 * @param loc2
	 * @return true when different
	 */
	private boolean locationIsDifferent(Location loc1, Location loc2) {
		// Returns true when either location is null, and compares coordinates exactly, so any
		// change in latitude or longitude counts.
		return loc1==null||loc2==null||loc1.getLatitude() != loc2.getLatitude() || loc1.getLongitude() != loc2.getLongitude();
	}

	/**
	 * Formats the message about the location.
	 * 
	 * @param location
	 * @param message
	 * @return the message, or an empty string if no position is known
	 */
	private String formatLocationMessage(Location location, String message) {
		// A null location falls back to the last coordinates stored by an earlier call. When none
		// are known the whole message, including the passed-in text, is replaced by an empty
		// string.
		message += ("\nDie aktuelle GPS-Position des Wohnmobils ist:\nhttp://maps.google.com/maps?q=");
		if (location != null) {
			// These statics are updated on every call with a non-null location, so chat alerts and
			// status replies both leave the latest position here.
			lastKnownLatitude = String.valueOf(location.getLatitude());
			lastKnownLongitude = String.valueOf(location.getLongitude());					        		}
		if (lastKnownLatitude != null && lastKnownLongitude != null) {
			message += lastKnownLatitude;
			message += ("+");
			message += lastKnownLongitude;
		} else {
			message = "";
		}
		return message;
	}

    /**
     * This method is called when the activity is started
     */
    @Override
    public void onStart() {
        super.onStart();
        if(D) Log.e(TAG, "++ ON START ++");

        // If Bluetooth is not on, request that it be enabled.
        // setupChat() will then be called during onActivityResult
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        // Otherwise, setup the chat session
        } else {
            // The service is created only once; a later onStart keeps the existing one.
            if (mChatService == null) setupChat();
        }
		// With no stored preference the chat stays off.
		boolean useChatByDefault = false; // default to secure
		if (settings != null) {
			useChatByDefault = settings.getBoolean(MainActivity.PREFS_USECHAT, useChatByDefault);
		}
		if (useChatByDefault) {
			// This runs on every onStart, so the chat service is rebuilt each time the activity
			// becomes visible.
			activateUserChatConnection();
		} else {
			cancelUserChatService();
		}
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        if(D) Log.e(TAG, "+ ON RESUME +");

        if (mBluetoothAdapter != null && mChatService != null) {
          // Only if the state is STATE_NONE, do we know that we haven't started already
          if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
              // Start the Bluetooth chat services
              mChatService.start();
          }
        }
    }

	/**
	 * Returns "" for a missing key or missing preferences, never null, so callers can compare with
	 * "".
	 */
	public String getSharedPreference(String option){
		if (settings == null) {
			settings = getPreferences(MODE_PRIVATE);
		}
		if (settings == null) {
			return "";
		}
		return settings.getString(option, "");
	}
	
	/**
	 * Start the chat service if enabled in the shared preferences and update the status.
	 */
	private synchronized void activateUserChatConnection(){
    	Log.d(TAG, "activateUserChatConnection()");
		if (settings == null) {
			settings = getPreferences(MODE_PRIVATE);
		}
		if (settings != null) {
	        // Any existing service is destroyed first, so only one chat service runs at a time.
	        cancelUserChatService();
			// Create the user chat service with the user chat handler
			userChatService = new UserChatService(this, settings, userChatHandler);
			// Start the GUI user chat service
			userChatService.start();
			userChatService.sendArduinoStatusToChatUser();
		}
	}

    /**
     * Stops the UserChatService. Stop everything in the service.
     * Null the variable userChatService afterwards.
     */
	private void cancelUserChatService(){
        // Stop the user chat service
        if (userChatService != null) {
        	userChatService.destroy();
        	userChatService = null;
        }
	}

	/**
	 * Set up the UI and background operations for chat.
	 */
    private void setupChat() {
        Log.d(TAG, "setupChat()");
        mChatService = new BluetoothChatService(this, mHandler);
        // Initialize the StringBuffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if(D) Log.e(TAG, "- ON PAUSE -");
    }

    @Override
    public void onStop() {
        super.onStop();
        if(D) Log.e(TAG, "-- ON STOP --");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mChatService != null) mChatService.stop();
        // Stops the repeating timer; without this it would keep posting after the activity is
        // gone.
        timerHandler.removeCallbacks(timerRunnable);
        unregisterReceiver(batteryInfoReceiver);
        if(D) Log.e(TAG, "--- ON DESTROY ---");
    }

	private void sendMessageToArduino(String message) {
		// Check that we're actually connected before trying anything
		if (mChatService == null || mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			// Do nothing, just return without error message
			return;
		}

		// Check that there's actually something to send
		if (message.length() > 0) {
			// Get the message bytes and tell the BluetoothChatService to write
			byte[] send = message.getBytes();
			mChatService.write(send);

			// Reset out string buffer to zero
			mOutStringBuffer.setLength(0);
		}
	}
  
	public boolean connectedToArduino(){
		if (mBluetoothAdapter == null){
			return false;
		}
		// Connected means the Bluetooth chat service reports STATE_CONNECTED; a missing adapter
		// always counts as not connected.
		return mChatService != null && mChatService.getState() == BluetoothChatService.STATE_CONNECTED;
	}
	
    public void setHeatingButtonToOff() {
    	// The command is sent first; if it is dropped for lack of a connection, the button and
    	// chat message still change.
    	sendMessageToArduino("h off");
		offButton.setChecked(true);
		sendMessageToChatUserOrApp(HeatingWasSwitchedOff);
		frostButton.setChecked(false);
		nightButton.setChecked(false);
		warmButton.setChecked(false);
    }

	private void sendMessageToChatUserOrApp(String message) {
		// Without a chat service the text is silently discarded.
		if (userChatService != null) {
			userChatService.sendMessage(message);
		}
	}
    
    public void onHeatingOffButtonClicked(View v) {
    	setHeatingButtonToOff();
    }
    
    public void setHeatingButtonToFrost() {
    	sendMessageToArduino("h frost");
		frostButton.setChecked(true);
		sendMessageToChatUserOrApp(HeatingWasSwitchedToFrostProtection);
    	offButton.setChecked(false);
		nightButton.setChecked(false);
		warmButton.setChecked(false);
    }
    
    public void onHeatingFrostButtonClicked(View v) {
    	setHeatingButtonToFrost();
    }

    public void setHeatingButtonToNight() {
    	sendMessageToArduino("h night");
    	nightButton.setChecked(true);
		sendMessageToChatUserOrApp(HeatingWasSwitchedToNightMode);
		frostButton.setChecked(false);
    	offButton.setChecked(false);
		warmButton.setChecked(false);
    }
    
    public void onHeatingNightButtonClicked(View v) {
    	setHeatingButtonToNight();
    }
    
    public void setHeatingButtonToWarm() {
    	sendMessageToArduino("h warm");
		warmButton.setChecked(true);
		sendMessageToChatUserOrApp(HeatingWasSwitchedToWarmMode);
		frostButton.setChecked(false);
		nightButton.setChecked(false);
    	offButton.setChecked(false);
    }
    
    public void onHeatingWarmButtonClicked(View v) {
    	setHeatingButtonToWarm();
    }
    
    /**
	 * callback
	 * 
	 * @param v
	 */
    public void onSwitchAButtonClicked(View v) {
		// The state is flipped first and the command follows the new state.
		switchAIsOn = !switchAIsOn;
		if (switchAIsOn) {
	    	sendMessageToArduino("sa on");
		} else {
	    	sendMessageToArduino("sa off");
		}
    }

	public void setArduinoConnectionStatus(String msg, boolean sendToChat) {
		mTitle.setText(msg);
		MainActivity.connectionStatusOnUi = msg;
		if (userChatService != null && sendToChat) {
			// send status message to chat user
			userChatService.setChatStatus(msg);
		}
		// Any plain status text written here marks the title as not showing the temperature;
		// parseMessageFromArduinoAndUpdateUI sets the flag again after writing the temperature.
		arduinoConnectionStatusShowsTemperature = false; // so the next method call can again update the UI with temperature
	}

	public void resetHeatingStatus() {
		currentHeatingStatus = null;
		// A null temperature also keeps the title from showing a temperature until a new "t" word
		// arrives.
		currentTemperature = null; // Setting the current temperature to null will force the next method call to update the UI with temperature.
		arduinoConnectionStatusShowsTemperature = false;
	}
    
	/**
	 * Parse the messages from the Arduino and update the GUI as well as maybe send messages to the chat user.
	 * 
	 * @param readMessage
	 */
	private void parseMessageFromArduinoAndUpdateUI(String readMessage) {
		updateArduinoStatusInfo(readMessage); // updates heating status, temperature and voltage

		if (HEATING_STATUS_OFF.equals(currentHeatingStatus)) {
			offButton.setChecked(true);
			frostButton.setChecked(false);
			nightButton.setChecked(false);
			warmButton.setChecked(false);
		}
		if (HEATING_STATUS_FROST.equals(currentHeatingStatus)) {
			frostButton.setChecked(true);
			offButton.setChecked(false);
			nightButton.setChecked(false);
			warmButton.setChecked(false);
		}
		if (HEATING_STATUS_NIGHT.equals(currentHeatingStatus)) {
			frostButton.setChecked(false);
			offButton.setChecked(false);
			nightButton.setChecked(true);
			warmButton.setChecked(false);
		}
		if (HEATING_STATUS_WARM.equals(currentHeatingStatus)) {
			frostButton.setChecked(false);
			offButton.setChecked(false);
			nightButton.setChecked(false);
			warmButton.setChecked(true);
		}
		if (switchAIsOn) {
			switchAButton.setChecked(true);
		} else {
			switchAButton.setChecked(false);
		}
		// The temperature replaces the title only when both temperature and heating status are
		// known.
		if(currentTemperature != null && currentHeatingStatus != null){
			String status = currentTemperature;
			if(CurrentVoltage != null){
				status += " + " + CurrentVoltage + "V";
			}
			// The title is set before the flag below, because setArduinoConnectionStatus always
			// clears arduinoConnectionStatusShowsTemperature.
			setArduinoConnectionStatus(status, true);
			arduinoConnectionStatusShowsTemperature = true;
		}
	}

	// Timer implementation
    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
  		    // create a Bluetooth socket and connect to the Arduino
	    	connectToArduino();
	        // Sent even when the connect attempt above has only just started; sendMessageToArduino
	        // drops it unless the link is already connected.
	        sendMessageToArduino("s"); // call the status function of the Arduino and get the response
            // The runnable posts itself again, so after the first run 5 s after onCreate it
            // repeats every 60 s until onDestroy removes it.
            timerHandler.postDelayed(this, 60000); // 60000 milliseconds = 1 minute
        }
		private synchronized void connectToArduino() {
	        // create a Bluetooth socket and connect to the Arduino
	        // make sure the Bluetooth is running and it is not already connected
	        if (mBluetoothAdapter != null && mChatService != null){
	        	// A connect is only started when not already connected, so a working link is never
	        	// torn down by the timer.
	        	if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED){
	        		// The address is read from the stored preferences rather than the
	        		// arduinoMacAddress field; getSharedPreference yields "" when none is stored,
	        		// so nothing is tried until a device has been chosen.
	        		if (!getSharedPreference(PREFS_ARDUINO_MACADDRESS).equals("")){
			        	// get the BluetoothDevice object using the MAC address
				        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(getSharedPreference(PREFS_ARDUINO_MACADDRESS));
				        // Attempt to connect to the device
						mChatService.connect(device);
						numberOfCallsSinceLastReconnect = 0; // reset counter
	        		}
	        	}
	        }
		}
    };

    /**
     * The Handler that gets information back from the U S E R Chat service
     */
    public final Handler userChatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (D) Log.i(TAG, "userChatHandler.handleMessage called");
            switch (msg.what) {
            case MESSAGE_READ: // chat message received
                if (D) Log.i(TAG, "userChatHandler.handleMessage message: " + msg.obj);
            	// Detect the command (if any) from the chat message sent by the user on the remote phone
            	detectAndProcessActionForChatMessage((String) msg.obj);
            	break;
        }
       }
    };
    
    /**
     * This receiver gets information about the battery status of the smart phone, especially
     * the current charging level, and warns the chat buddy when it is low.
     */
    private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
            	// Without a chat service the percentage is not computed at all, so
            	// batteryPercentage can stay null in the status reply.
            	if (userChatService != null) {
	                int level = intent.getIntExtra("level", -1);
	                int scale = intent.getIntExtra("scale", -1);
	                // Calculate battery life level of the smart phone in percent
	                int percentage = (level*100/scale);
	                batteryPercentage = String.valueOf(percentage);
	                if (percentage < 20) {
	                    userChatService.sendMessage("ACHTUNG: Der Smartphone Akku ist fast leer !");
	                }
            	}
            }
	};
	
    /**
     * The Handler that gets information back from the other devices
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                if(D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                switch (msg.arg1) {
                case BluetoothChatService.STATE_CONNECTED:
            		bluetoothIsConnected = true;
                	String title = "verbunden mit: " + mConnectedDeviceName;
            		setArduinoConnectionStatus(title, false);
                    break;
                case BluetoothChatService.STATE_CONNECTING:
                	bluetoothIsConnected = false;
            		setArduinoConnectionStatus("verbinde ...", false);
                    break;
                case BluetoothChatService.STATE_LISTEN:
                case BluetoothChatService.STATE_NONE:
                	bluetoothIsConnected = false;
            		setArduinoConnectionStatus("nicht verbunden", false);
                    // Losing the connection clears all heating buttons and the stored status, so
                    // stale values are not shown or reported.
                    setUIToNoArduinoConnection();
                    resetHeatingStatus();
                    break;
                }
                break;
            case MESSAGE_READ:
                byte[] readBuf = (byte[]) msg.obj;
                // construct a string from the valid bytes in the buffer
                String readMessage = new String(readBuf, 0, msg.arg1);
                parseMessageFromArduinoAndUpdateUI(readMessage);
            	bluetoothIsConnected = true;
                break;
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                Toast.makeText(getApplicationContext(), "Verbunden mit "
                               + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                bluetoothIsConnected = true;
                break;
            }
        }
    };
    
    private synchronized void updateArduinoStatusInfo(String readMessage) {
        lastStatusUpdate = System.currentTimeMillis();
        // Words are tested in this order and the first match wins, so a word holding one of the
        // digit codes is taken as a status or switch word even when it starts with "t" or "v". A
        // message can carry several words; a later word of the same kind overwrites the earlier
        // one, and each heating word moves the old status into previousHeatingStatus.
        String[] words = readMessage.split(" ");
        for (String word : words) {
        	if (word.contains("111")) {
        		previousHeatingStatus = currentHeatingStatus;
        		currentHeatingStatus = "off";
        	} else if (word.contains("222")) {
        		previousHeatingStatus = currentHeatingStatus;
        		currentHeatingStatus = "frost";
        	} else if (word.contains("333")) {
        		previousHeatingStatus = currentHeatingStatus;
        		currentHeatingStatus = "night";
        	} else if (word.contains("444")) {
        		previousHeatingStatus = currentHeatingStatus;
        		currentHeatingStatus = "warm";
		    } else if (word.startsWith("t")) {
		    	previousTemperature = (currentTemperature == null ? "" : currentTemperature);
		    	// Everything but digits and dots is stripped before the degree sign is added, e.g.
		    	// "t21.5C" becomes "21.5°". A word of just "t" yields "°", which is not null and
		    	// so counts as a known temperature.
		    	currentTemperature = word.substring(1).replaceAll("[^\\.0123456789]","") + "\u00b0";
			} else if (word.startsWith("v")) {
				// Only digits and dots are kept, e.g. "v12.6V" gives "12.6". An empty result or
				// one like "12.6.1" makes Float.valueOf throw, and the previous voltage stays.
				String tmpCurrentVoltage = word.substring(1).replaceAll("[^\\.0123456789]","");
				Float currentVoltage = null;
				try {
					currentVoltage = Float.valueOf(tmpCurrentVoltage);
				} catch (NumberFormatException e) {
					// incomplete or malformed voltage value, keep the previous one
				}
				// Values outside 0 to 20 inclusive are dropped and the last accepted voltage
				// stays; the stored value is the stripped text, not the parsed float.
				if (currentVoltage != null && currentVoltage >= 0 && currentVoltage <=20) {
					CurrentVoltage = tmpCurrentVoltage;
				}
			} else if (word.contains("999")) {
				// The chat message goes out only on a change from off to on, so repeated status
				// replies with the same state stay silent.
				if (switchAIsOn != true) {
		    		// Only send the message, when the switch changed
    				sendMessageToChatUserOrApp(LightWasSwitchedOn);
				}
				switchAIsOn = true;
			} else if (word.contains("000")) {
				if (switchAIsOn) {
		    		// Only send the message, when the switch changed
    				sendMessageToChatUserOrApp(LightWasSwitchedOff);
				}
				switchAIsOn = false;
			}
		}
	}

	private void setUIToNoArduinoConnection() {
		offButton.setChecked(false);
		frostButton.setChecked(false);
		nightButton.setChecked(false);
		warmButton.setChecked(false);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(D) Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// The chosen address is stored right away, so the timer reconnects to it later.
				arduinoMacAddress = address;
				updateSharedPreferences();
				// Get the BLuetoothDevice object
				BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(address);
				// Attempt to connect to the device
				mChatService.connect(device);
            }
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up a chat session
                setupChat();
            } else {
                // User did not enable Bluetooth or an error occured
                Log.d(TAG, "BT not enabled");
                Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                // Without Bluetooth the activity closes.
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.scan:
            // Launch the DeviceListActivity to see devices and do scan
            startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
            return true;
        case R.id.discoverable:
            // Launch the settings
            startActivity(new Intent(this, SettingsActivity.class));
            updateSharedPreferences();
            return true;
        default:
        	break;
        }
        return false;
    }
    
	/**
	 * Recognizes the commands sent by the chat user to remotely steer the heating, alarm and light.
	 */
	private void detectAndProcessActionForChatMessage(String chatMessage) {
        // Commands are matched after trimming and lowercasing with the default locale, so " H Aus
        // " and "h aus" act the same.
        String chatAction = chatMessage.trim().toLowerCase(Locale.getDefault());
        System.out.println("action:" + chatAction);

        if ("h off".equals(chatAction) || "h aus".equals(chatAction) || "h o".equals(chatAction) || "h a".equals(chatAction) ) {
            if (connectedToArduino()) {
            	uiController.setHeatingButtonToOff();
            } else {
                if (userChatService != null) {
                    userChatService.sendMessage("Keine Verbindung zum Arduino !");
                }
            }
        } else if ("h frost".equals(chatAction) || "h f".equals(chatAction)) {
            if (connectedToArduino()) {
            	uiController.setHeatingButtonToFrost();
            } else {
                if (userChatService != null) {
                    userChatService.sendMessage("Keine Verbindung zum Arduino !");
                }
            }
        } else if ("h night".equals(chatAction) || "h nacht".equals(chatAction) || "h n".equals(chatAction)) {
            if (connectedToArduino()) {
            	uiController.setHeatingButtonToNight();
            } else {
                if (userChatService != null) {
                    userChatService.sendMessage("Keine Verbindung zum Arduino !");
                }
            }
        } else if ("h warm".equals(chatAction) || "h w".equals(chatAction)) {
            if (connectedToArduino()) {
            	uiController.setHeatingButtonToWarm();
            } else {
                if (userChatService != null) {
                    userChatService.sendMessage("Keine Verbindung zum Arduino !");
                }
            }
        } else if ("status".equals(chatAction) || "wie".equals(chatAction)) {
            chatUserRequestsArduinoStatus();
        } else if ("info".equals(chatAction) || "i".equals(chatAction)) {
            chatUserRequestsArduinoStatus();
        } else if ("help".equals(chatAction) || "hilfe".equals(chatAction)) {
        	sendHelp();
        } else if ("a on".equals(chatAction) || "a an".equals(chatAction)) {
			alarmIsSwitchedOn = true;
    		sendMessageToChatUserOrApp(AlarmWasSwitchedOn);
			if (userChatService != null) {
				// The chat status shows the temperature only when the title shows it too;
				// otherwise it is cleared.
				if (arduinoConnectionStatusShowsTemperature) {
					userChatService.setChatStatus(currentTemperature);
				} else {
					userChatService.setChatStatus(""); // just clean up the status of last chat message
				}
			}
        } else if ("a off".equals(chatAction) || "a aus".equals(chatAction)) {
			alarmIsSwitchedOn = false;
    		sendMessageToChatUserOrApp(AlarmWasSwitchedOff);
			// Clearing the latch here is the only place that allows another movement alert once
			// one has been sent.
			alertWasRaised = false; // so a new alert can be raised, when the alarm has been switched on again
			if (userChatService != null) {
				if (arduinoConnectionStatusShowsTemperature) {
					userChatService.setChatStatus(currentTemperature);
				} else {
					userChatService.setChatStatus(""); // just clean up the status of last chat message
				}
			}
        } else if ("l on".equals(chatAction) || "l an".equals(chatAction)) {
            if (connectedToArduino()) {
            	// The switch state and button are set directly here; updateArduinoStatusInfo then
            	// sends no chat message, because the state reported back already matches.
            	switchAIsOn = true;
            	switchAButton.setChecked(true);
            	sendMessageToArduino("sa on");
            } else {
                if (userChatService != null) {
                    userChatService.sendMessage("Keine Verbindung zum Arduino !");
                }
            }
        } else if ("l off".equals(chatAction) || "l aus".equals(chatAction)) {
            if (connectedToArduino()) {
            	switchAIsOn = false;
            	switchAButton.setChecked(false);
            	sendMessageToArduino("sa off");
            } else {
                if (userChatService != null) {
                    userChatService.sendMessage("Keine Verbindung zum Arduino !");
                }
            }
        } else {
            // Unknown commands get a reply and the help list.
            if (userChatService != null) {
                userChatService.sendMessage("Ich habe dein Kommando nicht erkannt.");
            }
            sendHelp();
        }
	}

	private void sendHelp() {
		if (userChatService != null) {
	        userChatService.sendMessage(
	        			"Du kannst folgende Kommandos eingeben:"
	        		+ "\n"
	        		+ "h aus"
	        		+ "\n"
	        		+ "h frost"
	        		+ "\n"
	        		+ "h nacht"
	        		+ "\n"
	        		+ "h warm"
	        		+ "\n"
	        		+ "a an"
	        		+ "\n"
	        		+ "a aus"
	        		+ "\n"
	        		+ "l an"
	        		+ "\n"
	        		+ "l aus"
	        		+ "\n"
	        		+ "info"
	        		+ "\n"
	        		+ "hilfe"
	        );
		}
	}

	private void chatUserRequestsArduinoStatus() {
		String status = "Keine Verbindung zum Arduino !\n\n";
		// lastStatusUpdate stays 0 until the first reply arrives, so the "no connection" text is
		// kept until then.
		if (lastStatusUpdate != 0) {
			long consumedMillis = System.currentTimeMillis() - lastStatusUpdate;
			// Truncating division, e.g. 61999 ms shows as 61 seconds.
			long consumedSeconds = consumedMillis / 1000;
			status = "Die letzte Verbindung zum Arduino war vor " + String.valueOf(consumedSeconds) + " Sekunden.\n\n";
		}
		if (currentTemperature != null) {
			status += "Die aktuelle Temperatur im Wohnmobil betr\u00e4gt " + currentTemperature + ".\n";
		}
        if (currentHeatingStatus != null) {
    		if (HEATING_STATUS_OFF.equals(currentHeatingStatus)) {
    			status += "Die Heizung ist ausgeschaltet.\n";
    		}
    		if (HEATING_STATUS_FROST.equals(currentHeatingStatus)) {
    			status += "Die Heizung ist auf Frostschutz geschaltet.\n";
    		}
    		if (HEATING_STATUS_NIGHT.equals(currentHeatingStatus)) {
    			status += "Die Nachtabsenkung ist aktiv.\n";
    		}
    		if (HEATING_STATUS_WARM.equals(currentHeatingStatus)) {
    			status += "Die Heizung ist auf warm geschaltet.\n";
    		}
        }
    	if (alarmIsSwitchedOn) {
    		status += "Der Diebstahlalarm ist eingeschaltet.\n";
    	} else {
    		status += "Der Diebstahlalarm ist ausgeschaltet.\n";
    	}
    	if (switchAIsOn) {
    		status += "Das Licht ist eingeschaltet.\n";
    	} else {
    		status += "Das Licht ist ausgeschaltet.\n";
    	}
    	if (batteryPercentage != null) {
			status += "Der Smartphone Akku ist bei " + batteryPercentage + " %.\n";
		}
        if (CurrentVoltage != null) {
			status += "Die Bordbatterie hat eine Spannung von " + CurrentVoltage + " Volt.\n";
		}
        String ip = getIPAdressAsString();
        if (ip != null) {
			status += "Die interne IP-Adresse des Smartphones ist: " + ip + ":8080" + "\n";
		}
        // The status goes out first and the position follows as a second chat message.
        status += "\nDie GPS-Position wird ermittelt ...\n";
        if (userChatService != null) {
			userChatService.sendMessage(status);
        }
		// The last known GPS position is preferred; the network position is used only when GPS has
		// none.
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) { // try to get last known position via WiFi/GMS network
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location == null) {
			status = "Die GPS-Position konnte nicht ermittelt werden !";
		} else {
			// formatLocationMessage returns "" when no coordinates were ever stored, so an empty
			// message can be sent here.
			status = "";
			status = formatLocationMessage(location, status);
		}
        if (userChatService != null) {
			userChatService.sendMessage(status);
        }
	}
	
	private String getIPAdressAsString() {
        // Get IP address
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        String ip = null;
        if(wm != null){
	        int ipAddress = wm.getConnectionInfo().getIpAddress();
	        if(ipAddress != 0) {
		        // The int holds the address with its first octet in the lowest byte, e.g.
		        // 0x0101A8C0 prints as 192.168.1.1. Zero means no address, and the method then
		        // returns null.
		        ip = String.format("%d.%d.%d.%d",
		          (ipAddress & 0xff),
		          (ipAddress >> 8 & 0xff),
		          (ipAddress >> 16 & 0xff),
		          (ipAddress >> 24 & 0xff));
	        }
        }
        return ip;
	}



	public synchronized void updateSharedPreferences() {
		if (settings == null) {
			settings = getPreferences(MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = settings.edit();
		// All values are written as strings except the chat flag, so the port must be parsed when
		// read back.
		editor.putString(MainActivity.PREFS_ARDUINO_MACADDRESS, arduinoMacAddress);
		editor.putString(MainActivity.PREFS_CHATBUDDY, UserChatService.chatBuddy);
		editor.putString(MainActivity.PREFS_CHATPASSWORD, UserChatService.myChatPassword);
		String port = String.valueOf(UserChatService.myChatPort);
		editor.putString(MainActivity.PREFS_CHATPORT, port);
		editor.putString(MainActivity.PREFS_CHATSERVER, UserChatService.myChatServer);
		editor.putString(MainActivity.PREFS_CHATUSER, UserChatService.myChatUser);
		editor.putBoolean(MainActivity.PREFS_USECHAT, UserChatService.useChat);
        // commit writes synchronously, so the values are stored when this returns.
        editor.commit();
	}

    public class WebServerProxy extends AsyncTask<String, Void, String> {

        WebServerProxy(Context context, Handler handler){
            Log.i(TAG, "+++++ WebServerProxy constructor ++++");
            this.context = context;
            this.handler = handler;
        }
        Handler handler;
        Context context;

        @Override
		protected String doInBackground(String... strings) {
            Log.i(TAG, "+++++ doInBackground to WebServer ++++");
            WebServer webServer = new WebServer(context);
            webServer.startServer();
            return "";
        }

    }


}
